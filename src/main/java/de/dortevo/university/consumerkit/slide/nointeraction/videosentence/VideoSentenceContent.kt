/*
 * Holds the data for a slide that pairs a video with a sentence and slide properties, along with
 * the id, answer flag, order and audio groups required by BaseContent and ConsumerAudioContent.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.videosentence

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleVideo
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.SlideProperties

data class VideoSentenceContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    val video: SimpleVideo,
    val sentence: String,
    val properties: SlideProperties
) : BaseContent, ConsumerAudioContent
