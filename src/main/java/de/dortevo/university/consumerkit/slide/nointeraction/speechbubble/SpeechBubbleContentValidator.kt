/*
 * Reports speech bubble content as broken when its sentence is empty or only whitespace. The video
 * and audio groups are not checked.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.speechbubble

import de.dortevo.university.consumerkit.validation.ContentValidation

class SpeechBubbleContentValidator(
    private val content: SpeechBubbleContent
) : ContentValidation {

    override fun isValidationBroken(): Boolean {
        return content.sentence.isBlank()
    }
}
