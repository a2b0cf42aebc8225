/*
 * Holds the whitelist entries and supplies them to a RecyclerView. setWhitelistItems replaces the
 * whole list. setChanged merges entries by MAC address: it uses payload notifications when nothing
 * new was added and a full refresh otherwise. Each new holder gets click, long-click and swipe
 * listeners, which report bindingAdapterPosition to the optional listener properties, and a fully
 * opened swipe is reported to onItemDeleteListener.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshwhitelist

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.daimajia.swipe.SwipeLayout

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener

class WhitelistItemsListAdapter : RecyclerView.Adapter<WhitelistItemViewHolder>() {

    companion object {
        /**
         * Payload keys are passed through notifyItemChanged and matched in the three-argument
         * onBindViewHolder.
         */
        private const val POPULATE_CHANGED: String = "populateChanged"
        private const val UPDATE_TO_CLOSE: String = "updateToClose"
    }

    var onItemClickListener: OnItemListener? = null
    var onItemLongClickListener: OnItemListener? = null
    var onItemDeleteListener: OnItemListener? = null
    /**
     * The list index is the adapter position.
     */
    private var whitelistItems = ArrayList<WhitelistItem>()

    fun swipeClose(position: Int) {
        this.notifyItemChanged(position, UPDATE_TO_CLOSE)
    }

    fun setWhitelistItems(it: List<WhitelistItem>) {
        // The list is copied, so later changes to the caller's list do not reach the adapter.
        whitelistItems = ArrayList(it)
        this.notifyDataSetChanged()
    }

    /**
     * setChanged never removes entries. An entry whose MAC matches replaces the existing one in
     * place, and an entry with an unknown MAC is appended.
     */
    fun setChanged(it: List<WhitelistItem>) {
        var addedItem = false

        it.forEach {
            val position = findPositionByMacAddress(it.macAddress)

            if (position != RecyclerView.NO_POSITION) {
                whitelistItems[position] = it
            } else {
                whitelistItems.add(it)
                addedItem = true
            }
        }
        // For example, with [A, B] and input [B', C], B' replaces index 1 and C is appended at
        // index 2, so a full refresh runs. An input of only [B'] would instead send a
        // POPULATE_CHANGED payload to position 1.
        if (!addedItem) {
            notifyItems(it, POPULATE_CHANGED)
        } else {
            this.notifyDataSetChanged()
        }
    }

    fun getItem(it: Int): WhitelistItem? {
        // An index at or past the end returns null.
        return if (whitelistItems.size > it) whitelistItems[it] else null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WhitelistItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.listview_item_mesh_whitelist, parent, false)
        val viewHolder = WhitelistItemViewHolder(view)
        // Listeners are attached once per created holder and read bindingAdapterPosition when an
        // event fires, so recycled holders report their current row.
        initializeEventHandlers(viewHolder)
        return viewHolder
    }

    override fun onBindViewHolder(holder: WhitelistItemViewHolder, position: Int) {
        val whitelistItem = whitelistItems[position]
        holder.bind(whitelistItem, position)
    }

    override fun onBindViewHolder(
        holder: WhitelistItemViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // With no payloads, super falls through to the two-argument onBindViewHolder, which calls
        // bind.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // Keep only the last occurrence of each payload, in order
            payloads.reversed().distinct().reversed().forEach {
                val whitelistItem = whitelistItems[position]
                when (it) {
                    UPDATE_TO_CLOSE -> holder.swipeLayout.close(false, true)
                    POPULATE_CHANGED -> {
                        // update is used instead of bind, so this refresh does not turn swiping
                        // off or reset the row.
                        holder.update(whitelistItem, position)
                    }
                }
            }
        }
    }

    override fun getItemCount() = whitelistItems.size

    private fun findPositionByMacAddress(macAddress: String): Int {
        // indexOfFirst returns -1, which equals RecyclerView.NO_POSITION, when no entry matches.
        // If MACs are duplicated, the first match wins.
        return whitelistItems.indexOfFirst {
            it.macAddress == macAddress
        }
    }

    private fun notifyItems(whitelistItems: List<WhitelistItem>, key: String) {
        whitelistItems.forEach {
            val position = findPositionByMacAddress(it.macAddress)
            // This runs only after the merge in setChanged, so every MAC passed here is already in
            // the list.
            notifyItemChanged(position, key)
        }
    }

    private fun initializeEventHandlers(viewHolder: WhitelistItemViewHolder) {
        // Clicks are ignored while the item is being swiped
        var swiped = false
        viewHolder.itemView.setOnClickListener {
            if (!swiped) {
                onItemClickListener?.onItem(viewHolder.bindingAdapterPosition)
            }
        }
        viewHolder.itemView.setOnLongClickListener {
            if (!swiped) {
                onItemLongClickListener?.onItem(viewHolder.bindingAdapterPosition)
            }
            // Returning true consumes the long click even when it is ignored during a swipe.
            true
        }
        viewHolder.swipeLayout.addSwipeListener(object : SwipeLayout.SwipeListener {
            override fun onClose(layout: SwipeLayout) {
                swiped = false
            }

            override fun onUpdate(layout: SwipeLayout, leftOffset: Int, topOffset: Int) {
                swiped = true
            }

            override fun onStartClose(layout: SwipeLayout) {
            }

            override fun onStartOpen(layout: SwipeLayout) {
            }

            override fun onOpen(layout: SwipeLayout) {
                // The adapter does not remove the item itself; the delete listener receives the
                // position.
                onItemDeleteListener?.onItem(viewHolder.bindingAdapterPosition)
            }

            override fun onHandRelease(layout: SwipeLayout, xvel: Float, yvel: Float) {
            }
        })
    }
}
