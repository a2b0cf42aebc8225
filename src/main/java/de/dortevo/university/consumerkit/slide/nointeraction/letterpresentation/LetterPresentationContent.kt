package de.dortevo.university.consumerkit.slide.nointeraction.letterpresentation

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ViewHolderAudioContent

/**
 * Slide content for letters introduction
 *
 * @property slideId which is used to identify the answer and slide itself
 * @property text showed to the learner
 * @property backgroundColor as hexadecimal value
 * @property isAnimated should the text animated on slide change
 * @property requiresAnswer if the slide needs a user input to complete
 * @property order the slide is in course
 * @property audioGroups for main audio and secondary audio used during slide
 */
data class LetterPresentationContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    val text: String,
    val backgroundColor: String,
    val isAnimated: Boolean
) : BaseContent, ViewHolderAudioContent
