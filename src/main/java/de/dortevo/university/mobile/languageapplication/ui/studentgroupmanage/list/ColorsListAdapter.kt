/*
 * Lists colour swatches and tracks one selected index into the adapter's own copy of the colours.
 * Callers supply colours with setColors, can preselect one with setColorPositionById, and read the
 * choice back with getColor. A click moves the selection, refreshes only the old and new rows
 * through a payload, and reports the position to onItemClickListener.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage.list

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener

class ColorsListAdapter : RecyclerView.Adapter<ColorsViewHolder>() {

    companion object {
        private const val POPULATE_CHANGED = "populateChanged"
    }

    private var colors = arrayListOf<Int>()
    private var selected = 0
    var onItemClickListener: OnItemListener<Int>? = null
    var onItemLongClickListener: OnItemListener<Int>? = null

    fun setColors(it: List<Int>) {
        // Copies the input, so later changes to the caller's list do not alter what the adapter
        // shows.
        colors = ArrayList(it)
        notifyDataSetChanged()
    }

    fun setColor(position: Int) {
        selected = position
    }

    /**
     * Selects the last index holding colorResId, or 0 when none matches. It does not notify, so
     * rows show the new selection only on their next bind.
     */
    fun setColorPositionById(colorResId: Int) {
        var position = 0
        colors.forEachIndexed { index, entityColor ->
            if (entityColor == colorResId) {
                position = index
            }
        }
        setColor(position)
    }

    /**
     * Reads colors at the selected index, so colors must not be empty and selected must lie within
     * it.
     */
    fun getColor(): Int {
        return colors[selected]
    }

    fun getItem(position: Int): Int? {
        return if (colors.size > position) {
            colors[position]
        } else {
            null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorsViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val v = inflater.inflate(R.layout.listview_item_color, parent, false)
        val viewHolder = ColorsViewHolder(v)

        initializeEventHandlers(viewHolder)

        return viewHolder
    }

    override fun onBindViewHolder(holder: ColorsViewHolder, position: Int) {
        val item = colors[position]

        holder.bind(item, selected == position)
    }

    override fun onBindViewHolder(holder: ColorsViewHolder, position: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // Keep only the last occurrence of each payload
            payloads.asReversed().distinct().asReversed().forEach { payload ->
                val entity = colors[position]
                when (payload) {
                    POPULATE_CHANGED -> holder.update(entity, selected == position)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return colors.size
    }

    private fun initializeEventHandlers(viewHolder: ColorsViewHolder) {
        viewHolder.view.setOnClickListener {
            val position = viewHolder.bindingAdapterPosition

            if (colors.getOrNull(position) != null) {
                // The old row is refreshed before setColor and the new row after it, so both
                // selection markers change. A NO_POSITION tap fails the getOrNull check and does
                // nothing.
                notifyItemChanged(selected, POPULATE_CHANGED)
                setColor(position)
                notifyItemChanged(selected, POPULATE_CHANGED)
                onItemClickListener?.onItem(position)
            }
        }
    }
}
