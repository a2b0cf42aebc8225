/*
 * Holds the views of one race row, its end guideline and a fixed percentage value, so they can be
 * passed around together.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline

data class RaceViewHolder(
    val layout: ConstraintLayout,
    val imageView: ImageView,
    val userView: TextView,
    val scoreView: TextView,
    val endHorizontalGuideline: Guideline,
    val fixedPercentage: Float
)
