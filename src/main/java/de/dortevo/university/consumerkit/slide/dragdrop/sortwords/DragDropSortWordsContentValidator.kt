/*
 * Reports sort-words content broken only when both word groups are empty.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.sortwords

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken when neither group has words.
 */
internal class DragDropSortWordsContentValidator(private val content: DragDropSortWordsContent) : ContentValidation {
    /**
     * One empty group alone still passes.
     */
    override fun isValidationBroken(): Boolean = content.startGroup.words.isEmpty() && content.endGroup.words.isEmpty()
}
