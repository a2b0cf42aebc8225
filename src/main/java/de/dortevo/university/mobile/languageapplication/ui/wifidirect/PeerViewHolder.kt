/*
 * Holds one peer row's title view, looked up once per holder, and writes the given text into it on
 * bindData.
 */
package de.dortevo.university.mobile.languageapplication.ui.wifidirect

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R

class PeerViewHolder(
  view: View
) : RecyclerView.ViewHolder(view) {

  private val titleTextView: TextView = view.findViewById(R.id.titleTextView)

  fun bindData(
    title: String
  ) {
    titleTextView.text = title
  }
}
