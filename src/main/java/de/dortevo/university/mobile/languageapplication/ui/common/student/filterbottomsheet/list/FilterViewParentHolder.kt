/*
 * Holds the nested RecyclerView of one filter group row, where FiltersListAdapterParent places a
 * child filter list.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.list

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R

class FilterViewParentHolder(view: View) : RecyclerView.ViewHolder(view) {
    val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
}
