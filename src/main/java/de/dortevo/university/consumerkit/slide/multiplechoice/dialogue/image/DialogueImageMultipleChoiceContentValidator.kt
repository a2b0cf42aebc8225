/*
 * Flags an image dialogue slide as broken unless it has 1 to 3 extra terms and exactly two
 * sentences. Audio groups are not checked.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.dialogue.image

import de.dortevo.university.consumerkit.validation.ContentValidation

internal class DialogueImageMultipleChoiceContentValidator(
    private val content: DialogueImageMultipleChoiceContent
) : ContentValidation {

    override fun isValidationBroken(): Boolean = with(content) {
        1 > additionalTerms.size
                || 3 < additionalTerms.size
                || dialogueSentences.size != 2
    }
}
