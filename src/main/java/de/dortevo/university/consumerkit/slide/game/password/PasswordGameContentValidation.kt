package de.dortevo.university.consumerkit.slide.game.password

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken without a word, or with a number of tries the ten balloons cannot show.
 */
class PasswordGameContentValidation(private val content: PasswordGameContent) : ContentValidation {
    override fun isValidationBroken(): Boolean =
        content.word.isBlank() || content.gameProperties.numberOfTries !in 1..10
}
