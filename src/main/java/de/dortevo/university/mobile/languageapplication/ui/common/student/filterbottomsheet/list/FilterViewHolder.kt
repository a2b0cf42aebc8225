/*
 * Holds the views of one selectable filter row, looked up once when the holder is created so that
 * binding can reuse them.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.list

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R

class FilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val checkBox: CheckBox = view.findViewById(R.id.checkBox)
    val title: TextView = view.findViewById(R.id.title)
    /**
     * Row container, to which FiltersListAdapter attaches the toggle click.
     */
    val rootView: ConstraintLayout = view.findViewById(R.id.root_view)
}
