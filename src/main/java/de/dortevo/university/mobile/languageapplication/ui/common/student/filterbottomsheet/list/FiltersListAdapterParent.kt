/*
 * Shows a list of filter groups, and each row hosts its own FiltersListAdapter built from that
 * group's child list and flags. The parent is the callback for every child adapter. When a child
 * reports a changed selection with its group position, the parent stores a copy of that list in
 * the matching group and passes all groups on to the registered callback.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.list

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.FilterDataParent
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.FilterListData
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class FiltersListAdapterParent : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    FiltersListAdapter.AdapterCallbacks {

    private val _list = mutableListOf<FilterDataParent>()

    interface AdapterCallbacks {
        fun onSelectionChanged(list: MutableList<FilterDataParent>)
    }

    /**
     * Optional listener; while it is null, selection changes still update _list but are not
     * reported.
     */
    private var callback: AdapterCallbacks? = null

    fun setCallback(callback: AdapterCallbacks?) {
        this.callback = callback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FilterViewParentHolder(parent.inflate(R.layout.filter_list_item_parent))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = _list[position]
        (holder as FilterViewParentHolder).apply {
            // A new child adapter is made on each bind. The bound position becomes its
            // parentPosition, which routes its changes back to this row.
            val childAdapter = FiltersListAdapter(this@FiltersListAdapterParent)
            recyclerView.adapter = childAdapter

            childAdapter.showItems(position,
                item.childList,
                item.singleSelection,
                item.allowEmptySelection)
        }
    }

    override fun onSelectionChanged(
        list: MutableList<FilterListData>,
        position: Int,
    ) {
        _list[position].childList = list.toMutableList()

        // executes after changes to _list done
        callback?.onSelectionChanged(_list)
    }

    override fun getItemCount() = _list.size

    fun showItems(items: List<FilterDataParent>) {
        _list.clear()
        _list.addAll(items)
        notifyDataSetChanged()
    }
}
