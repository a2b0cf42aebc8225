/*
 * Marks content as broken unless it has one to three additional terms and at least one dialog
 * sentence, so four terms fail.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.dialog.image

import de.dortevo.university.consumerkit.validation.ContentValidation

class DialogImageMultipleChoiceContentValidator(private val content: DialogImageMultipleChoiceContent) : ContentValidation {
    override fun isValidationBroken(): Boolean {
        return content.additionalTerms.size !in 1..3 || content.dialogSentences.isEmpty()
    }
}
