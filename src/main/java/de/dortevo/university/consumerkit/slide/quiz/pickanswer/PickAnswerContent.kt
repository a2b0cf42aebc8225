package de.dortevo.university.consumerkit.slide.quiz.pickanswer

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SelectableAnswerData
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent

/**
 * This represents a slide of "Pick Answer" type.
 *
 * A "Pick Answer" slide is a question slide that displays a sentence and multiple alternative answers.
 * An image is displayed on top of the slide.
 *
 * @property requiresAnswer defines whether the slide waits for the user input to be marked as completed.
 * If `requiresAnswer` is false the slide is automatically considered completed.
 * @property order defines the order of the slide in the consumer.
 * @property audioGroups defines multiple audio groups, each audio group might contain multiple audios.
 * Audio groups are used to query the available languages of the slide. Each audio group contains the same audios but
 * with different languages.
 * The language used to play audio is defined by the consumer.
 * @property sentence the sentence that defines the question the learner should answer.
 * @property image the image that is displayed on top of the slide.
 * @property alternatives a list of alternative answers that are randomly shown on screen.
 * @property properties a set of properties that allow changing the way of how the slide is being displayed.
 */
data class PickAnswerContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    val sentence: String,
    val image: SimpleImage,
    val alternatives: List<SelectableAnswerData>,
    val properties: SlideProperties
) : BaseContent, ConsumerAudioContent
