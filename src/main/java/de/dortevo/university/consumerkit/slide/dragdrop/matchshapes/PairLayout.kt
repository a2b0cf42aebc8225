/*
 * Bundles the views for one pair under an integer id: a container, source and destination layouts,
 * drag and background images, and a text view.
 */
package de.dortevo.university.consumerkit.slide.dragdrop.matchshapes

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * As a data class, two instances are equal only when the id and every view field match.
 */
data class PairLayout(
    val pairId: Int,
    val containerLayout: ConstraintLayout,
    val sourceLayout: LinearLayout,
    val dragImage: ImageView,
    val backgroundImage: ImageView,
    val destinationLayout: LinearLayout,
    val shapeTextView: TextView,
)
