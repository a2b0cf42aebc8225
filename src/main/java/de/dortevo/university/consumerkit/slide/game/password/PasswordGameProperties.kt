package de.dortevo.university.consumerkit.slide.game.password

/**
 * numberOfTries: how many wrong letters pop a balloon before the game is lost (at most 10).
 */
data class PasswordGameProperties(val numberOfTries: Int)
