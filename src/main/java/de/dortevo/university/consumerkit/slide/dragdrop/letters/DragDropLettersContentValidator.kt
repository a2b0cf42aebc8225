/*
 * Marks letters content as broken when there are at least as many fixed indexes as
 * correct-combination entries.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.letters

import de.dortevo.university.consumerkit.validation.ContentValidation

class DragDropLettersContentValidator(private val content: DragDropLettersContent) : ContentValidation {
    /**
     * For example, 4 entries with 4 fixed indexes is broken, while 3 fixed indexes passes.
     */
    override fun isValidationBroken(): Boolean = content.properties.fixedIndexes.size >= content.correctCombination.size
}
