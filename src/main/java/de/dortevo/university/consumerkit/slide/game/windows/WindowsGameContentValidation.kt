/*
 * Decides whether a WindowsGameContent is unusable: the round count and opening time must be among
 * the WindowsProperties constants, the item count must equal the round count, and every item needs
 * non-blank text or an image.
 */
package de.dortevo.university.consumerkit.slide.game.windows

import de.dortevo.university.consumerkit.validation.ContentValidation

class WindowsGameContentValidation(private val content: WindowsGameContent) : ContentValidation {

    /**
     * Returns true when the content is broken, so false means the content passed every check.
     */
    override fun isValidationBroken(): Boolean {
        val numberOfRounds = content.gameProperties.numberOfRounds
        val openingTime = content.gameProperties.openingTime
        val acceptableRounds = listOf(WindowsProperties.ROUND_5, WindowsProperties.ROUND_10, WindowsProperties.ROUND_15, WindowsProperties.ROUND_20)
        val acceptableTimes = listOf(WindowsProperties.TIME_OPEN_5, WindowsProperties.TIME_OPEN_8, WindowsProperties.TIME_OPEN_10)

        val areRoundsAndTimesFine = numberOfRounds in acceptableRounds && openingTime in acceptableTimes

        // For example, 10 rounds with 9 items makes this false, and the whole content is reported
        // broken before any item is checked.
        val areRoundsAndItemsFine = content.items.size == numberOfRounds
        return if (areRoundsAndTimesFine && areRoundsAndItemsFine) {
            for (item in content.items) {  // check for null or blank items
                if ((item.text == null || item.text.isNullOrBlank()) && item.image == null) return true
            }
            false
        } else true
    }
}
