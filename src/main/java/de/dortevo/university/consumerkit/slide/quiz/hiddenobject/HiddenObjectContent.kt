/*
 * Value data for a hidden-object quiz slide: image, sentence, the object's shape and bounds, slide
 * properties and audio groups.
 */
package de.dortevo.university.consumerkit.slide.quiz.hiddenobject

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent

/**
 * The data class gives value equality and copy, and HiddenObjectContentValidation checks
 * objectProperties.
 */
data class HiddenObjectContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    val image: SimpleImage,
    val sentence: String,
    val objectProperties: ObjectProperties,
    val properties: SlideProperties
) : BaseContent, ConsumerAudioContent
