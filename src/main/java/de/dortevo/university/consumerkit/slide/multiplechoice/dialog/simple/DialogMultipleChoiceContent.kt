package de.dortevo.university.consumerkit.slide.multiplechoice.dialog.simple

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent
import de.dortevo.university.consumerkit.slide.common.dialog.ChatSide

/**
 * A dialog with a blank; answer fills it ("|" between the parts), additionalTerms are the other
 * choices. endImage is needed when imagesCount is 2.
 */
data class DialogMultipleChoiceContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val startImage: SimpleImage,
    val imagesCount: Int,
    val dialogSentences: List<String>,
    val answer: String,
    val additionalTerms: List<String>,
    val endImage: SimpleImage?,
    val chatStartSide: ChatSide,
) : BaseContent, ConsumerAudioContent, ConsumerFeedbackAudioContent
