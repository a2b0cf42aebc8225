/*
 * Shows one group's filter options as checkable rows and applies that group's selection rules when
 * a row is tapped. showItems must run first: it stores the group's position in the parent list and
 * the single-selection and empty-selection flags, and it replaces the item list. A tap flips
 * isChecked on the items in the shared list, refreshes all rows and then reports the whole list,
 * with the stored position, through AdapterCallbacks.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.list

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.FilterListData
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class FiltersListAdapter(
    private val callback: AdapterCallbacks,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val _list = mutableListOf<FilterListData>()
    /**
     * Index of this group in the parent adapter, sent back with every callback; it stays -1 until
     * showItems runs.
     */
    private var parentPosition = -1
    private var singleSelection: Boolean = true
    private var allowEmptySelection: Boolean = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        return FilterViewHolder(parent.inflate(R.layout.filter_list_item))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = _list[position]

        (holder as FilterViewHolder).apply {

            checkBox.isChecked = item.isChecked
            title.text = item.title.message

            // the whole row toggles the selection
            rootView.setOnClickListener { onCheckBoxToggle(this, position) }
        }
    }

    override fun getItemCount() = _list.size

    fun showItems(
        position: Int,
        items: List<FilterListData>,
        singleSelection: Boolean,
        allowEmptySelection: Boolean,
    ) {
        this.parentPosition = position
        this.singleSelection = singleSelection
        this.allowEmptySelection = allowEmptySelection
        _list.clear()

        _list.addAll(items)
        notifyDataSetChanged()
    }

    //region Helpers

    private fun onCheckBoxToggle(holder: FilterViewHolder, position: Int) {
        // Starts as the flipped state and is reset to the current state when unchecking is
        // refused.
        var newValueForCheckBox = !holder.checkBox.isChecked
        if (holder.checkBox.isChecked) {
            // Unchecking is refused only for the last checked item when empty selection is
            // disallowed. For example, if one of three items is checked and is tapped, the count
            // is 1, so it stays checked.
            if (allowEmptySelection || moreThanOneSelected()) {
                uncheckFilterAtPosition(position)
            } else {
                newValueForCheckBox = holder.checkBox.isChecked
            }
        } else {
            // In single-selection mode, checking a row clears every other row, so at most one row
            // stays checked.
            if (singleSelection) {
                uncheckAllFilters()
            }
            checkFilterAtPosition(position)
            notifyDataSetChanged()
        }

        holder.checkBox.isChecked = newValueForCheckBox
        notifyDataSetChanged()

        // Reports the same mutable list the adapter keeps, after its isChecked flags are updated.
        callback.onSelectionChanged(_list, parentPosition)
    }

    private fun uncheckAllFilters() {
        _list.forEach { it.isChecked = false }
    }

    private fun checkFilterAtPosition(position: Int) {
        _list[position].isChecked = true

        if (singleSelection) {
            for (index in _list.indices) {
                if (index != position) {
                    _list[index].isChecked = false
                }
            }
        }
    }

    private fun moreThanOneSelected(): Boolean = _list.count { it.isChecked } > 1

    private fun uncheckFilterAtPosition(position: Int) {
        _list[position].isChecked = false
    }

    interface AdapterCallbacks {
        fun onSelectionChanged(list: MutableList<FilterListData>, position: Int)
    }
    //endregion
}
