/*
 * Shows a TextData row by setting its title and description text views from string resource IDs.
 */
package de.dortevo.university.mobile.languageapplication.ui.tutorial

import android.view.View
import android.widget.TextView

import de.dortevo.university.mobile.languageapplication.R

class TextViewHolder(view: View) : DisplayableViewHolder(view) {

  private val title: TextView = view.findViewById(R.id.title)
  private val description: TextView = view.findViewById(R.id.description)

  override fun bind(data: DisplayableData) {
    // This cast holds because the adapter builds this holder only for TextData items.
    val textData = data as TextData

    title.setText(textData.title)
    description.setText(textData.description)
  }
}
