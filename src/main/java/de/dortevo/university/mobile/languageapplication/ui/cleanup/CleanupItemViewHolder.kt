/*
 * Looks up one cleanup row's views once, when the holder is created, then fills them with the
 * title, size text and icon tint on each bind.
 */
package de.dortevo.university.mobile.languageapplication.ui.cleanup

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R

class CleanupItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val iconImageView: ImageView = view.findViewById(R.id.iconImageView)
    private val titleTextView: TextView = view.findViewById(R.id.titleTextView)
    private val sizeTextView: TextView = view.findViewById(R.id.sizeTextView)

    fun bindContent(title: String, size: String, @ColorInt color: Int) {
        titleTextView.text = title
        sizeTextView.text = size

        // SRC_ATOP paints the color only over the icon's opaque pixels, which keeps its shape
        // while replacing its color.
        iconImageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)

    }

}
