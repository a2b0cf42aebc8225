package de.dortevo.university.consumerkit.answer

/**
 * Answer of a slide that takes no answer; it is left out of the output.
 */
class NotAnswerable
