/*
 * Base row holder: each subclass fills its own views from a single DisplayableData item in bind.
 */
package de.dortevo.university.mobile.languageapplication.ui.tutorial

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class DisplayableViewHolder(view: View) : RecyclerView.ViewHolder(view) {

  abstract fun bind(data: DisplayableData)
}
