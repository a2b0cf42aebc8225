/*
 * Slide data for a group dialog: the ordered dialog lines, plus the image and audio-group pools
 * they point to by id. The view holder resolves those ids into list items when it binds the slide.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.groupdialog

import de.dortevo.university.consumerkit.BaseContent
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup
import de.dortevo.university.consumerkit.slide.common.audio.ViewHolderAudioContent

data class GroupDialogContent(
    override val slideId: Long,
    override val requiresAnswer: Boolean,
    override val order: Int,
    override val audioGroups: List<AudioGroup>,
    val dialogs: List<Dialog>,
    val images: List<SimpleImage>
) : BaseContent, ViewHolderAudioContent
