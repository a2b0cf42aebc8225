/*
 * One entry of a dialog slide, holding its text, image id, optional audio id, chat side and fixed
 * flag.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.dialog

import de.dortevo.university.consumerkit.slide.common.dialog.ChatSide

data class InteractiveDialog(val text: String,
                             val imageId: Long,
                             val audioId: Long?,
                             val gravity: ChatSide,
                             val isFixed: Boolean)
