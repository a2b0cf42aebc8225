/*
 * Flags content as broken when it has fewer than two or more than four alternatives, or a layout
 * other than "NARROW" or "WIDE"; for example, five alternatives fail.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.imagesentence

import de.dortevo.university.consumerkit.validation.ContentValidation

internal class MultipleChoiceImageSentenceContentValidator(
    private val content: MultipleChoiceImageSentenceContent
) : ContentValidation {
    override fun isValidationBroken(): Boolean {
        val size = content.alternatives.size
        val isInvalidLayout = content.properties.layout != "NARROW"
                && content.properties.layout != "WIDE"
        return size !in 2..4 || isInvalidLayout
    }
}
