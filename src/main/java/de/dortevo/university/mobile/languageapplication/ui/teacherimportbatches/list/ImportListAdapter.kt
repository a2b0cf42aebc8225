/*
 * Shows a flat list where each ImportItem becomes a group row if it has a group, or otherwise a
 * user row if it has a user. setItems replaces the rows and clears the different-group keys.
 * setDifferentGroups replaces those keys. Both calls force a full rebind. Because setItems wipes
 * the marks, setDifferentGroups must be called after it.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherimportbatches.list

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R

class ImportListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<ImportItem> = emptyList()
    /**
     * Group keys marked as different; each group bind checks membership with contains, so
     * duplicate keys change nothing.
     */
    private val itemsDifferent = mutableListOf<String>()

    fun setItems(it: List<ImportItem>) {
        // Copies the list, so later edits to a mutable list the caller passed in do not change the
        // rows.
        items = it.toMutableList().toList()
        itemsDifferent.clear()
        notifyDataSetChanged()
    }

    fun setDifferentGroups(it: List<String>) {
        itemsDifferent.clear()
        itemsDifferent.addAll(it)
        notifyDataSetChanged()
    }

    /**
     * Any view type other than TYPE_GROUP gets a user row. This includes the default type 0 for an
     * item with neither a group nor a user.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_GROUP) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.listview_item_import_group, parent, false)
            GroupViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.listview_item_import_user, parent, false)
            UserViewHolder(view)
        }
    }

    /**
     * An item with neither a group nor a user matches no branch. Its holder stays unbound and
     * shows what it last displayed.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position < items.size) {
            val group = items.getOrNull(position)?.group
            val user = items.getOrNull(position)?.user
            if (holder is GroupViewHolder && group != null) {
                holder.bind(group.label, group.color, group.icon, group.createdAt, itemsDifferent.contains(group.key))
            } else if (holder is UserViewHolder && user != null) {
                // No avatar is passed, so user rows always show the default avatar drawable.
                holder.bind(user.name, user.color, null, user.createdAt)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position < items.size) {
            if (items.getOrNull(position)?.group != null) {
                TYPE_GROUP
            } else if (items.getOrNull(position)?.user != null) {
                TYPE_USER
            } else {
                super.getItemViewType(position)
            }
        } else {
            super.getItemViewType(position)
        }
    }

    override fun getItemCount(): Int = items.size

    companion object {
        private const val TYPE_GROUP = 1
        private const val TYPE_USER = 2
    }

}
