package de.dortevo.university.consumerkit.slide.game.flashcards

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Validates the content of a flashcard slide; flashcard content is never considered broken
 */
class FlashCardContentValidation(private val content: FlashCardContent) : ContentValidation {

    /**
     * This always returns false, so no combination of image, text or audio marks a flashcard as
     * broken.
     */
    override fun isValidationBroken(): Boolean {
        return false
    }
}
