/*
 * Holds one dialogue slide with audio: sentences, audio groups, the answer, extra terms, and the
 * images for the start and optional end speaker.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.dialogue.audio

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.DialogProperty
import de.dortevo.university.consumerkit.slide.common.SimpleImage

/**
 * endImage may be null; ListAdapter passes it unchanged to every end-side bubble.
 */
data class DialogueAudioMultipleChoiceContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    val startImage: SimpleImage,
    val endImage: SimpleImage?,
    val audioGroups: List<AudioGroup>,
    val dialogueSentences: List<String>,
    val additionalTerms: List<String>,
    val answer: String,
    val property: DialogProperty
) : BaseContent
