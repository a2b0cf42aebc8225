/*
 * Holds the data for a dialogue multiple-choice slide: start image, optional end image, dialogue
 * sentences, answer, additional terms and audio groups.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.dialogue.simple

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.ConsumerPlayerAudioContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage

/**
 * endImage defaults to null, but the validator rejects that when imagesCount is 2; additionalTerms
 * must hold 1 to 3 entries.
 */
data class DialogueMultipleChoiceContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    val startImage:SimpleImage,
    val imagesCount: Int,
    val dialogueSentences: List<String>,
    val answer: String,
    val additionalTerms: List<String>,
    val endImage: SimpleImage? = null
) : BaseContent, ConsumerPlayerAudioContent
