/*
 * Adapter for whitelist entries, with each entry identified by its MAC address. setWhitelistItems
 * replaces the whole list. setChanged merges entries in: a known MAC replaces the entry at its
 * current position and an unknown MAC is appended. When nothing was appended, each changed row
 * gets a payload, so the partial onBindViewHolder calls holder.update instead of doing a full
 * bind. Clicks on a row or its buttons are passed to the listeners as adapter positions.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshwhitelist.list

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener

class WhitelistItemsListAdapter : RecyclerView.Adapter<WhitelistItemViewHolder>() {

    var onItemClickListener: OnItemListener<Int>? = null
    var onItemLongClickListener: OnItemListener<Int>? = null
    var onItemDeleteListener: OnItemListener<Int>? = null

    private var whitelistItems = ArrayList<WhitelistItem>()

    fun setWhitelistItems(it: List<WhitelistItem>) {
        // Copies the list, so later changes to the caller's list do not reach the adapter.
        this.whitelistItems = ArrayList(it)

        this.notifyDataSetChanged()
    }

    /**
     * Example: with [A, B], setChanged([B', C]) overwrites index 1 with B', appends C, and
     * triggers a full refresh. setChanged([B']) alone only calls notifyItemChanged(1,
     * POPULATE_CHANGED).
     */
    fun setChanged(it: List<WhitelistItem>) {
        var structureChanged = false

        it.forEach { item ->
            val macAddress = item.macAddress
            val position = findPositionByMacAddress(macAddress)

            if (position != RecyclerView.NO_POSITION) {
                whitelistItems[position] = item
            } else {
                whitelistItems.add(item)
                structureChanged = true
            }
        }

        // Appended rows are not reported one by one, so any append falls back to a full refresh.
        if (structureChanged) {
            notifyDataSetChanged()
        } else {
            notifyItems(it, POPULATE_CHANGED)
        }
    }

    fun getItem(position: Int): WhitelistItem? {
        // Returns null when the position is at or past the end of the list.
        return if (this.whitelistItems.size > position) this.whitelistItems[position] else null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WhitelistItemViewHolder {
        val itemLayoutView = LayoutInflater.from(parent.context)
            .inflate(R.layout.listview_item_mesh_whitelist, parent, false)

        val viewHolder = WhitelistItemViewHolder(itemLayoutView)

        initializeEventHandlers(viewHolder)

        return viewHolder
    }

    override fun onBindViewHolder(holder: WhitelistItemViewHolder, position: Int) {
        holder.bind(whitelistItems[position])
    }

    override fun onBindViewHolder(
        holder: WhitelistItemViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // With no payloads, the call falls back to a full bind through onBindViewHolder(holder,
        // position).
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // Keep only the last occurrence of each payload, in order.
            val updatedPayloads = payloads.reversed().distinct().reversed()

            // Only the POPULATE_CHANGED payload triggers work, and any other payload is ignored.
            updatedPayloads.forEach {
                val pubSubMessage = whitelistItems[position]

                if (it == POPULATE_CHANGED) {
                    holder.update(pubSubMessage)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return this.whitelistItems.size
    }

    /**
     * Returns -1 (equal to NO_POSITION) when no entry matches, and the first match when a MAC
     * address appears more than once.
     */
    private fun findPositionByMacAddress(macAddress: String): Int {
        return this.whitelistItems.indexOfFirst {
            it.macAddress == macAddress
        }
    }

    /**
     * Runs after setChanged has merged the items, so every MAC address here is already in the
     * list.
     */
    private fun notifyItems(whitelistItems: List<WhitelistItem>, key: String) {
        whitelistItems.forEach {
            val macAddress = it.macAddress
            val position = findPositionByMacAddress(macAddress)

            this.notifyItemChanged(position, key)
        }
    }

    /**
     * The position is read at click time because the row may have moved since it was bound.
     * getOrNull skips clicks while the position is NO_POSITION or out of range.
     */
    private fun initializeEventHandlers(viewHolder: WhitelistItemViewHolder) {
        viewHolder.itemView.setOnClickListener {
            val position = viewHolder.bindingAdapterPosition
            if (this.whitelistItems.getOrNull(position) != null) {
                this.onItemClickListener?.onItem(position)
            }
        }

        viewHolder.itemView.setOnLongClickListener {
            val position = viewHolder.bindingAdapterPosition
            if (whitelistItems.getOrNull(position) != null) {
                this.onItemLongClickListener?.onItem(position)
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return@setOnLongClickListener true
        }

        // The add button reports to the same listener as a click on the row.
        viewHolder.addButton.setOnClickListener {
            val position = viewHolder.bindingAdapterPosition
            if (this.whitelistItems.getOrNull(position) != null) {
                this.onItemClickListener?.onItem(position)
            }
        }

        viewHolder.removeButton.setOnClickListener {
            val position = viewHolder.bindingAdapterPosition
            if (this.whitelistItems.getOrNull(position) != null) {
                this.onItemDeleteListener?.onItem(position)
            }
        }
    }

    companion object {
        /**
         * Payload key that onBindViewHolder compares with == to choose a partial update.
         */
        private const val POPULATE_CHANGED = "populateChanged"
    }
}
