package de.dortevo.university.consumerkit.slide.dragdrop.sortwords

/**
 * A category of the sort-words slide and the words that belong to it.
 */
data class WordsGroup(
    val title: String,
    val words: List<String>,
)
