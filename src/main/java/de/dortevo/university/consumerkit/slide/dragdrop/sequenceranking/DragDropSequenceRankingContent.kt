/*
 * Holds the data for a sentence-ordering slide: slide identity, audio and feedback audio groups, a
 * title, the sentences in their stored order, the indexes that stay in place, and a layout type
 * string. The view holder compares layoutType with RANKING to choose its view.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.sequenceranking

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

data class DragDropSequenceRankingContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val title: String,
    val sentences: List<String>,
    val fixedIndexes: List<Int>,
    val layoutType: String
) : BaseContent, ConsumerAudioContent, ConsumerFeedbackAudioContent {
    companion object {
        /**
         * Matched exactly and case-sensitively; any other layoutType value, SEQUENCE included,
         * gives the sequence view.
         */
        const val RANKING = "RANKING"
        const val SEQUENCE = "SEQUENCE"
    }

}
