/*
 * Holds the data for one image-and-sentence multiple-choice slide as the view holder reads it. The
 * sentence becomes the title and the image the picture. The alternatives become the buttons, and
 * those with isSelected count as correct answers. properties.layout picks the width split.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.imagesentence

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SelectableAnswerData
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

@Deprecated(
    replaceWith = ReplaceWith("MultipleAnswersContent"),
    message = "Deprecated in favor of MultipleAnswersContent",
    level = DeprecationLevel.WARNING
)
data class MultipleChoiceImageSentenceContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val sentence: String,
    val image: SimpleImage,
    val alternatives: List<SelectableAnswerData>,
    val properties: SlideProperties
) : BaseContent,
    ConsumerAudioContent, ConsumerFeedbackAudioContent
