/*
 * Shows the group icons as a list, draws each one as a bitmap in a single colour, and tracks which
 * icon is selected. groupIcons holds the icon entries, and icons holds their drawn drawables at
 * the same indices. The item count and binding read icons, so changes to groupIcons show only
 * after setBackgroundColor rebuilds icons and notifies. A click moves the selected index, redraws
 * only the old and new rows through a payload, and reports the position to onItemClickListener.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage.icons

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatches
import de.dortevo.university.mobile.languageapplication.data.tools.GroupIcons
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener
import de.dortevo.university.mobile.qrcode.BitmapUtil

class GroupIconAdapter : RecyclerView.Adapter<GroupIconViewHolder>() {

    companion object {
        /**
         * Passed with notifyItemChanged so that a selection change takes the partial update path
         * instead of a full rebind.
         */
        private const val POPULATE_CHANGED = "populateChanged"
    }

    private val groupIcons = mutableListOf<GroupIcons>()
    private val icons = mutableListOf<Drawable>()
    private var selected = 0
    var onItemClickListener: OnItemListener<Int>? = null
    var onItemLongClickListener: OnItemListener<Int>? = null

    /**
     * Keeps, in filter order, each icon whose GroupIcons.getIcon result equals an entry of
     * CreationBatches.getIcons(). Unmatched filters are dropped and repeated filters add repeats.
     * It neither rebuilds icons nor notifies, so setBackgroundColor must follow.
     */
    fun setFilter(filters: List<String>) {
        groupIcons.clear()

        for (filter in filters) {
            val icon = GroupIcons.getIcon(filter)
            CreationBatches.getIcons().firstOrNull { it == icon }?.let {
                groupIcons.add(it)
            }
        }
    }

    fun setBackgroundColor(context: Context, color: Int) {
        // Without a filter all available icons are shown
        if (groupIcons.isEmpty()) {
            groupIcons.addAll(CreationBatches.getIcons())
        }

        icons.clear()

        for (icon in groupIcons) {
            icons.add(
                BitmapDrawable(
                    context.resources,
                    BitmapUtil.getBitmapFromVectorDrawable(context, icon.value, color)
                )
            )
        }

        notifyDataSetChanged()
    }

    fun setSelectedIcon(position: Int) {
        selected = position
    }

    /**
     * Selects the last index whose value equals iconResId, falls back to 0 when none matches, and
     * returns that index.
     */
    fun setIconPositionById(iconResId: Int): Int {
        var position = 0
        groupIcons.forEachIndexed { index, icon ->
            if (icon.value == iconResId) {
                position = index
            }
        }
        setSelectedIcon(position)
        notifyDataSetChanged()
        return position
    }

    fun getIcon(): GroupIcons {
        return groupIcons[selected]
    }

    fun getItem(position: Int): GroupIcons? {
        return if (groupIcons.size > position) {
            groupIcons[position]
        } else {
            null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupIconViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val v = inflater.inflate(R.layout.listview_item_group_icon, parent, false)
        val viewHolder = GroupIconViewHolder(v)

        initializeEventHandlers(viewHolder)

        return viewHolder
    }

    override fun onBindViewHolder(holder: GroupIconViewHolder, position: Int) {
        if (position < icons.size) {
            val item = icons[position]

            holder.bind(item, selected == position)
        }
    }

    override fun onBindViewHolder(holder: GroupIconViewHolder, position: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // Keep only the last occurrence of each payload
            payloads.asReversed().distinct().asReversed().forEach { payload ->
                val entity = icons[position]
                when (payload) {
                    POPULATE_CHANGED -> holder.update(entity, selected == position)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return icons.size
    }

    private fun initializeEventHandlers(viewHolder: GroupIconViewHolder) {
        viewHolder.view.setOnClickListener {
            // This is NO_POSITION (-1) while the holder is being removed; getOrNull then yields
            // null and the click is ignored.
            val position = viewHolder.bindingAdapterPosition

            if (icons.getOrNull(position) != null) {
                // The old row is redrawn before the index moves and the new row after it. With 2
                // selected, tapping 5 hides the marker on row 2 and shows it on row 5 without a
                // full rebind.
                notifyItemChanged(selected, POPULATE_CHANGED)
                setSelectedIcon(position)
                notifyItemChanged(selected, POPULATE_CHANGED)
                onItemClickListener?.onItem(position)
            }
        }
    }
}
