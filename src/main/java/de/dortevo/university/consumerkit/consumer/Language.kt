package de.dortevo.university.consumerkit.consumer

/**
 * Language of the slideshow, by its lowercase English name (e.g. "english").
 */
data class Language(val name: String)
