package de.dortevo.university.consumerkit.slide.multiplechoice.text

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken without alternatives or without a right one among them.
 */
internal class MultipleChoiceTextContentValidator(private val content: MultipleChoiceTextContent) : ContentValidation {
    override fun isValidationBroken(): Boolean =
        content.alternatives.isEmpty() || content.alternatives.none { it.isSelected }
}
