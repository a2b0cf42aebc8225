/*
 * Holds the data for a slide with no interaction, which shows a video followed by a sentence and
 * plays audio groups. The data serves both as base slide content and as audio content for the view
 * holder.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.speechbubble

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleVideo
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ViewHolderAudioContent

data class SpeechBubbleContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    val sentence: String,
    val video: SimpleVideo,
) : BaseContent, ViewHolderAudioContent
