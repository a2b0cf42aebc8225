package de.dortevo.university.consumerkit.slide.dragdrop.sequenceranking

import de.dortevo.university.consumerkit.validation.ContentValidation

/**
 * Broken with fewer than two sentences, or a fixed index outside the sentences.
 */
internal class DragDropSequenceRankingContentValidator(private val content: DragDropSequenceRankingContent) : ContentValidation {
    override fun isValidationBroken(): Boolean = content.sentences.size < 2 || content.fixedIndexes.any { it !in content.sentences.indices }
}
