/*
 * Checks a dialogue slide's content before it is shown.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.dialogue

import de.dortevo.university.consumerkit.validation.ContentValidation

internal class DragDropDialogueContentValidator(private val content: DragDropDialogueContent) : ContentValidation {
    /**
     * Broken unless there are exactly four sentences, so three or five fail.
     */
    override fun isValidationBroken(): Boolean = content.sentences.size != 4
}
