/*
 * Maps each DisplayableData to a view type, inflates the layout and holder that match that type,
 * and lets the holder bind its item. getItemViewType and onCreateViewHolder must agree on the type
 * constants.
 */
package de.dortevo.university.mobile.languageapplication.ui.tutorial

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class TutorialAdapter(private val list: List<DisplayableData>) :
    RecyclerView.Adapter<DisplayableViewHolder>() {

  companion object {
    private const val VIEW_TYPE_TEXT = 0
    private const val VIEW_TYPE_GIF = 1
  }

  override fun getItemCount(): Int = list.size

  /**
   * Example: TextData at position 0 gives 0 and GifData gives 1. Any other subtype gives -1.
   */
  override fun getItemViewType(position: Int): Int {
    val item = list[position]
    return when (item) {
      is TextData -> VIEW_TYPE_TEXT
      is GifData -> VIEW_TYPE_GIF
      else -> -1
    }
  }

  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int
  ): DisplayableViewHolder {
    // A -1 for an unknown item type falls into the else branch and throws.
    return when (viewType) {
      VIEW_TYPE_TEXT -> TextViewHolder(parent.inflate(R.layout.item_tutorial_text))
      VIEW_TYPE_GIF -> GifViewHolder(parent.inflate(R.layout.item_tutorial_gif))
      else -> throw IllegalArgumentException()
    }
  }

  override fun onBindViewHolder(holder: DisplayableViewHolder, position: Int) {
    holder.bind(list[position])
  }
}
