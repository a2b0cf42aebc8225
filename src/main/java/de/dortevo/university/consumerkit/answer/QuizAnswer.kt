package de.dortevo.university.consumerkit.answer

/**
 * Answer of a quiz slide: whether the right answer was picked.
 */
data class QuizAnswer(val isRight: Boolean)
