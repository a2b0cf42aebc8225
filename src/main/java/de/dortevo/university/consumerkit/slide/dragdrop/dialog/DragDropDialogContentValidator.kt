/*
 * Reports dialog drag-and-drop content as broken exactly when its dialogs list is empty; no other
 * field is checked.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.dialog

import de.dortevo.university.consumerkit.validation.ContentValidation

class DragDropDialogContentValidator(private val content: DragDropDialogContent) : ContentValidation {
    override fun isValidationBroken() = content.dialogs.isEmpty()
}
