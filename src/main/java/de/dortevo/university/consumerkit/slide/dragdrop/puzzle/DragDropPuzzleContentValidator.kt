/*
 * Marks puzzle content as broken exactly when its image's imageSource is empty; nothing else is
 * checked.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.puzzle

import de.dortevo.university.consumerkit.validation.ContentValidation

class DragDropPuzzleContentValidator(private val content: DragDropPuzzleContent) : ContentValidation {

    override fun isValidationBroken() = content.image.imageSource.isEmpty()
}
