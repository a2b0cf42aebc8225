package de.dortevo.university.consumerkit.slide.multiplechoice.dialog.simple

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken without 1 to 3 additional terms, without sentences, or when two images are expected but
 * the end image is missing.
 */
internal class DialogMultipleChoiceContentValidator(private val content: DialogMultipleChoiceContent) : ContentValidation {
    override fun isValidationBroken(): Boolean =
        content.additionalTerms.size !in 1..3 || content.dialogSentences.isEmpty() ||
                content.imagesCount == 2 && content.endImage == null
}
