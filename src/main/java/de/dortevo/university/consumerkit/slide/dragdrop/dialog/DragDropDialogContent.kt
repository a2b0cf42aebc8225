/*
 * Immutable data for a drag-and-drop dialog slide. It carries the slide id, answer flag, order and
 * both audio group lists required by the three implemented interfaces. It adds the dialog entries
 * and the images.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.dialog

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ConsumerFeedbackAudioContent
import de.dortevo.university.consumerkit.slide.common.audio.ViewHolderAudioContent

/**
 * As a data class, equals, hashCode and copy cover all seven properties, including both lists. An
 * empty dialogs list is the one case DragDropDialogContentValidator reports as broken.
 */
data class DragDropDialogContent(override val slideId: Long,
                                 override val requiresAnswer: Boolean,
                                 override val order: Int,
                                 override val audioGroups: List<AudioGroup>,
                                 override val feedbackAudioGroups: List<AudioGroup>,
                                 val dialogs: List<InteractiveDialog>,
                                 val images: List<SimpleImage>) : BaseContent, ViewHolderAudioContent, ConsumerFeedbackAudioContent
