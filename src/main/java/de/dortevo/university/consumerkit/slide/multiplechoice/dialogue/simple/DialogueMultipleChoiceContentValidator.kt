package de.dortevo.university.consumerkit.slide.multiplechoice.dialogue.simple

import de.dortevo.university.consumerkit.validation.ContentValidation

class DialogueMultipleChoiceContentValidator(
    private val content: DialogueMultipleChoiceContent
) : ContentValidation {

    // Broken when there are not 1 to 3 additional terms, or two images are expected but the end image is missing.
    override fun isValidationBroken(): Boolean {
        // && binds tighter than ||, so the end-image check stands alone; any imagesCount other
        // than 2 never requires endImage.
        return 1 > content.additionalTerms.size || 3 < content.additionalTerms.size || content.imagesCount == 2 && content.endImage == null
    }
}
