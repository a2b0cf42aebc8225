/*
 * Describes one chat row: text, side, optional avatar and audio, and a bubble tint resource
 * defaulting to the dark colour.
 */
package de.dortevo.university.consumerkit.slide.common.dialog

import de.dortevo.university.consumerkit.R
import de.dortevo.university.consumerkit.slide.common.SimpleImage
import de.dortevo.university.consumerkit.slide.common.audio.AudioGroup

data class ListItemData (val text: String, val side: ChatSide, val image: SimpleImage?, val audioGroup: AudioGroup? = null, val bubbleTint: Int = R.color.consumer_kit_dark_color)
