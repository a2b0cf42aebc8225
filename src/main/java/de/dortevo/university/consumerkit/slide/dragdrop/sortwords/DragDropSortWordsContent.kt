package de.dortevo.university.consumerkit.slide.dragdrop.sortwords

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

/**
 * The user sorts the words of both groups, mixed, into their two groups.
 */
data class DragDropSortWordsContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val startGroup: WordsGroup,
    val endGroup: WordsGroup,
) : BaseContent, ConsumerAudioContent, ConsumerFeedbackAudioContent
