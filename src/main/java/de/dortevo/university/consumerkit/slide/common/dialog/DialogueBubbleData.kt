/*
 * Describes one dialogue bubble: its text, whether it shows an image (true by default) and a
 * color-resource tint.
 */
package de.dortevo.university.consumerkit.slide.common.dialog

import de.dortevo.university.consumerkit.R

data class DialogueBubbleData(
    val text: String,
    val hasImage: Boolean = true,
    val bubbleTint: Int = R.color.consumer_kit_dark_color
)
