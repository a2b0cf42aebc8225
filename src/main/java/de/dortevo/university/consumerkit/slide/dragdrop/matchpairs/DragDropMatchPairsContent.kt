/*
 * Holds the data for a drag-and-drop slide whose answer is built from a list of SentencePair
 * values. It combines the shared slide fields from BaseContent with spoken and feedback audio
 * groups, plus a shuffle flag and a layout string. As a data class, two instances with equal
 * fields compare equal.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.matchpairs

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

data class DragDropMatchPairsContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val sentences: List<SentencePair>,
    val shuffleSentences: Boolean,
    val layoutFixedPosition: String,
) :
    BaseContent,
    ConsumerAudioContent,
    ConsumerFeedbackAudioContent {

    /**
     * Each constant's text is the same as its own name; nothing in this class reads either one.
     */
    companion object {
        const val SENTENCE_END: String = "SENTENCE_END"

        const val SENTENCE_START: String = "SENTENCE_START"
    }
}
