package de.dortevo.university.consumerkit.answer

/**
 * Answer of a game slide: whether the game was won.
 */
data class GameAnswer(val isWon: Boolean)
