/*
 * Holds the data for one dialog slide with an image and a choice question. dialogSentences may
 * contain "$1", "$2" and so on as gaps, answer lists the expected parts separated by "|", and
 * additionalTerms are the other choices offered beside it. The validator and view holder below
 * read these fields.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.dialog.image

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent
import de.dortevo.university.consumerkit.slide.common.dialog.ChatSide

data class DialogImageMultipleChoiceContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val dialogImage: SimpleImage,
    val dialogSentences: List<String>,
    val answer: String,
    val additionalTerms: List<String>,
    val chatStartSide: ChatSide,
) : BaseContent, ConsumerAudioContent, ConsumerFeedbackAudioContent
