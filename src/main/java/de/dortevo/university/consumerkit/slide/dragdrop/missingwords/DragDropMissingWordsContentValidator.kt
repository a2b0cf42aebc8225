/*
 * Reports a missing-words slide as broken when it has no correct combinations or no real sentence.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.missingwords

import de.dortevo.university.consumerkit.validation.ContentValidation

class DragDropMissingWordsContentValidator(private val content: DragDropMissingWordsContent) :
    ContentValidation {
    /**
     * A sentence made only of whitespace trims to empty, so it also counts as broken.
     */
    override fun isValidationBroken() =
        content.correctCombinations.isEmpty() ||
            content.fullSentence.trim()
                .isEmpty()
}
