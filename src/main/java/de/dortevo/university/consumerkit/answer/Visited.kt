package de.dortevo.university.consumerkit.answer

/**
 * Answer of a slide that only has to be seen.
 */
class Visited
