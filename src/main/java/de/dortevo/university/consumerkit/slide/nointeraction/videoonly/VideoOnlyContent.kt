/*
 * Holds the data for a slide that shows only a video: the shared slide fields and audio groups
 * required by BaseContent and ConsumerAudioContent, plus the video itself.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.videoonly

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleVideo
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent

data class VideoOnlyContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    val video: SimpleVideo
) : BaseContent, ConsumerAudioContent
