/*
 * Holds the data for a drag-and-drop dialogue slide: the shared slide and audio fields, a start
 * and an end image, and the dialogue sentences, of which the view holder uses exactly four.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.dialogue

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.ConsumerPlayerAudioContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage

data class DragDropDialogueContent(
    override val slideId : Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    val startImage: SimpleImage,
    val endImage: SimpleImage,
    val sentences: List<String>) : BaseContent, ConsumerPlayerAudioContent
