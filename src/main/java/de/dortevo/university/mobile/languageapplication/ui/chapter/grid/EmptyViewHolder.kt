/*
 * Holds a blank grid cell and binds no data.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter.grid

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)
