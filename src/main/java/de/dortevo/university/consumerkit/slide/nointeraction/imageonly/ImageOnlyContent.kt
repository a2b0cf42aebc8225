package de.dortevo.university.consumerkit.slide.nointeraction.imageonly

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.AudioGroup
import de.dortevo.university.consumerkit.slide.common.ConsumerPlayerAudioContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage

/**
 * Slide content holding one image and its audio groups, with no text or sentence.
 */
data class ImageOnlyContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    val image: SimpleImage
) : BaseContent, ConsumerPlayerAudioContent
