/*
 * Fills one grid cell with a content group: the title goes into the text view and also becomes the
 * image's accessibility description, and the image comes from a bitmap map looked up by the
 * group's method.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter.grid

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.publishable.ContentUnitGroup

class ContentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

  private val title: TextView = view.findViewById(R.id.title)
  private val image: ImageView = view.findViewById(R.id.image)

  fun bind(content: ContentUnitGroup, bitmaps: Map<String, Bitmap>) {
    // An empty map means images are not loaded yet, so the image is hidden with INVISIBLE, which
    // keeps its space, and any drawable left from a recycled cell is cleared.
    if (bitmaps.isEmpty()) {
      image.visibility = View.INVISIBLE
      image.setImageDrawable(null)
    } else {
      image.visibility = View.VISIBLE
      val bitmap = when (bitmaps.containsKey(content.method)) {
        true -> bitmaps[content.method]
        false -> null
      }

      if (bitmap != null) {
        image.setImageBitmap(bitmap)
        image.alpha = 1f
      } else {
        // A loaded map that has no entry for this method shows the undefined placeholder at 60%
        // opacity.
        image.setImageResource(R.drawable.ic_method_undefined)
        image.alpha = 0.6f
      }
    }
    image.contentDescription = content.title.message
    title.text = content.title.message
  }
}
