package de.dortevo.university.consumerkit.slide.multiplechoice.dialog.audio

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ViewHolderAudioContent
import de.dortevo.university.consumerkit.slide.common.dialog.ChatSide
import de.dortevo.university.consumerkit.slide.common.dialog.DialogProperty

/**
 * A spoken dialog with a blank: the slide plays one audio group per dialog line itself.
 */
data class DialogAudioMultipleChoiceContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val startImage: SimpleImage,
    val endImage: SimpleImage?,
    val dialogSentences: List<String>,
    val additionalTerms: List<String>,
    val answer: String,
    val property: DialogProperty,
    val chatStartSide: ChatSide,
) : BaseContent, ViewHolderAudioContent, ConsumerFeedbackAudioContent
