/*
 * Mutable holder pairing a chat side with a background drawable and a text string.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.dialog

import android.graphics.drawable.Drawable

import de.dortevo.university.consumerkit.slide.common.dialog.ChatSide

class ContainerTag(var chatSide: ChatSide, var lastBackground: Drawable, var lastText: String)
