/*
 * Holds the data for a multiple choice slide whose options are images: base slide fields, audio
 * and feedback audio groups, an optional title and the image options. The view holder treats an
 * image as correct when its isSelected flag is set.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.images

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.InteractionImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

data class MultipleChoiceImagesContent(

        // BASE
        override val slideId: Long,
        override val requiresAnswer: Boolean,
        override val order: Int,

        // AUDIO
        override val audioGroups: List<AudioGroup>,
        override val feedbackAudioGroups: List<AudioGroup>,

        val title: String?,
        val images: List<InteractionImage>

) : BaseContent, ConsumerAudioContent, ConsumerFeedbackAudioContent
