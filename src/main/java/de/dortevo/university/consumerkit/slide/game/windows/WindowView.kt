package de.dortevo.university.consumerkit.slide.game.windows

import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * The views of one window: its two shutters, its content and its frame.
 */
class WindowView(
    val leftShutter: ImageView,
    val rightShutter: ImageView,
    val textView: TextView,
    val imageView: ImageView,
    val windowBackground: View,
)
