/*
 * Holds the data for a slide of images that carry either per-image captions or one shared
 * sentence. ImageSentenceViewHolder creates imagesCount image views and reads imageList by those
 * positions. It shows sentence only when singleSentence is set and there is not exactly one image,
 * and it reads properties.layout only when imagesCount is one.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.imagesentence

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.common.TextImageData
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

data class ImageSentenceContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val imageList: List<TextImageData>,
    val imagesCount: Int,
    val sentence: String?,
    val singleSentence: Boolean,
    val properties: SlideProperties
) : BaseContent, ConsumerAudioContent, ConsumerFeedbackAudioContent
