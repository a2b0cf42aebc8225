/*
 * Holds one dialogue slide built around a single image, with its sentences, answer and extra
 * terms. It also exposes its audio groups through ConsumerPlayerAudioContent.
 */
package de.dortevo.university.consumerkit.slide.multiplechoice.dialogue.image

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.ConsumerPlayerAudioContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage

data class DialogueImageMultipleChoiceContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    val dialogueImage: SimpleImage,
    val dialogueSentences: List<String>,
    val answer: String,
    val additionalTerms: List<String>
) : BaseContent, ConsumerPlayerAudioContent
