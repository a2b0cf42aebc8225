/*
 * Checks shape-matching slide content before it is used.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.matchshapes

import de.dortevo.university.consumerkit.validation.ContentValidation

class DragDropMatchShapesContentValidator(private val content: DragDropMatchShapesContent) :
    ContentValidation {

    /**
     * Returns true, meaning broken, only when shapePairs is empty; a single pair is enough to
     * pass.
     */
    override fun isValidationBroken(): Boolean {
        return with(content) { shapePairs.isEmpty() }
    }

}
