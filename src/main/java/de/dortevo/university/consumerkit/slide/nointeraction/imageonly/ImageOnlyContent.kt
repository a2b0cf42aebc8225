/*
 * Holds the data for a slide that shows one image: its id, its order, whether it needs an answer
 * and its audio groups, plus the image that ImageOnlyViewHolder loads.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.imageonly

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent

data class ImageOnlyContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    val image: SimpleImage
) : BaseContent, ConsumerAudioContent
