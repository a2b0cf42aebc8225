/*
 * Marks a dialogue-only slide as broken when it has no dialogue sentences; no other field is
 * checked.
 */
package de.dortevo.university.consumerkit.slide.dialogueonly

import de.dortevo.university.consumerkit.validation.ContentValidation

class DialogueOnlyContentValidator(private val content: DialogueOnlyContent) : ContentValidation {
    /**
     * True means broken, so an empty sentence list yields true.
     */
    override fun isValidationBroken(): Boolean {
        return content.dialogueSentences.isEmpty()
    }
}
