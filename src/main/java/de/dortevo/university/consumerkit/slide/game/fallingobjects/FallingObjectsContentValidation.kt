/*
 * Reports falling objects content as broken unless its difficulty is 3, 5 or 7, its move time lies
 * within the inclusive min–max range, it has exactly OBJECTS_COUNT items, and each item has
 * non-blank text or an image.
 */
package de.dortevo.university.consumerkit.slide.game.fallingobjects

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Validates the content of a falling objects slide
 */
class FallingObjectsContentValidation(private val content: FallingObjectsContent) : ContentValidation {

    companion object {
        const val OBJECTS_COUNT = 10
    }

    override fun isValidationBroken(): Boolean {
        val gameProperties = content.gameProperties.let {
            (it.gameDifficulty == FallingObjectsProperties.DIFFICULTY_3
                || it.gameDifficulty == FallingObjectsProperties.DIFFICULTY_5
                || it.gameDifficulty == FallingObjectsProperties.DIFFICULTY_7)
                && it.moveTimeMilliseconds in FallingObjectsProperties.Time_MIN..FallingObjectsProperties.TIME_MAX
        }
        // Ten items, difficulty 5 and 6000 ms give false; 9 items or 4000 ms give true.
        return if (
            OBJECTS_COUNT == content.items.size &&
            gameProperties &&
            content.items.isNotEmpty() &&
            content.items.find { it.text.isBlank() && it.image == null } == null
        ) false else true
    }
}
