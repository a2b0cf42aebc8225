/*
 * Shows a GifData row. Glide plays the GIF into the image view, and the two text views take their
 * strings from resource IDs.
 */
package de.dortevo.university.mobile.languageapplication.ui.tutorial

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import de.dortevo.university.mobile.languageapplication.R

class GifViewHolder(view: View) : DisplayableViewHolder(view) {

  private val image: ImageView = view.findViewById(R.id.imageView)
  private val title: TextView = view.findViewById(R.id.title)
  private val description: TextView = view.findViewById(R.id.description)

  override fun bind(data: DisplayableData) {
    // This unchecked cast holds because the adapter builds this holder only for GifData items; any
    // other type would throw ClassCastException.
    val gifData = data as GifData

    Glide.with(image)
      .asGif()
      .load(gifData.gifResource)
      .into(image)

    title.setText(gifData.title)
    description.setText(gifData.description)
  }
}
