/*
 * Holds the data for one crossword slide: the Crossword with its grid, fixed cells and words, the
 * display properties, optional images and text hints, and the regular and feedback audio groups.
 * The shared content interfaces supply the slide id, answer requirement, order and audio fields,
 * so it can be handled like other slide content.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.crossword

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.SlideProperties
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent

data class DragDropCrosswordContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    override val feedbackAudioGroups: List<AudioGroup>,
    val crossword: Crossword,
    val properties: SlideProperties,
    val imageList: List<SimpleImage>?,
    val textHintList: List<String>?,
) : BaseContent, ConsumerAudioContent, ConsumerFeedbackAudioContent
