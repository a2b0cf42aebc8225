/*
 * Models a slide of dialogue sentences with a start image, an optional end image, audio groups and
 * a layout property, on top of the shared BaseContent fields.
 */
package de.dortevo.university.consumerkit.slide.dialogueonly

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.DialogProperty
import de.dortevo.university.consumerkit.slide.common.SimpleImage

/**
 * endImage is the only nullable field; an empty dialogueSentences list is what
 * DialogueOnlyContentValidator reports as broken.
 */
data class DialogueOnlyContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    val audioGroups: List<AudioGroup>,
    val startImage: SimpleImage,
    val endImage: SimpleImage?,
    val dialogueSentences: List<String>,
    val property: DialogProperty
): BaseContent
