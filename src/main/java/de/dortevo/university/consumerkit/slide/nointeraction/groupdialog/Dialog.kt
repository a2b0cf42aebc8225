/*
 * One scripted chat line: text, image and optional audio ids, and side.
 */
package de.dortevo.university.consumerkit.slide.nointeraction.groupdialog

import de.dortevo.university.consumerkit.slide.common.dialog.ChatSide

data class Dialog(
    val text: String,
    val imageId: Long,
    val audioId: Long?,
    val gravity: ChatSide
)
