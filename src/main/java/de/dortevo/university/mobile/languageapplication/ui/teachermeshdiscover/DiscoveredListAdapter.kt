/*
 * Keeps an ordered list of WifiP2pDevice rows, matched by deviceAddress, and feeds it to a
 * RecyclerView. setDiscoveredItems replaces the list and redraws everything. setChanged merges a
 * batch: known addresses are replaced in place and unknown ones are appended. If nothing was
 * appended, it sends a POPULATE_CHANGED payload per device, which the payload overload of
 * onBindViewHolder turns into holder.update instead of a full bind. swipeClose uses the
 * UPDATE_TO_CLOSE payload the same way, and row clicks are passed to the listeners as adapter
 * positions.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshdiscover

import android.annotation.SuppressLint
import android.net.wifi.p2p.WifiP2pDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener

import kotlin.jvm.internal.Ref

internal class DiscoveredListAdapter: RecyclerView.Adapter<DiscoveredItemViewHolder>() {
    /**
     * Row order is position order; a replaced device keeps its slot, and a new one goes to the
     * end.
     */
    private var discoveredItems: ArrayList<WifiP2pDevice> = ArrayList()

    var onItemClickListener: OnItemListener<Int>? = null
    var onItemLongClickListener: OnItemListener<Int>? = null
    var onItemDeleteListener: OnItemListener<Int>? = null

    fun swipeClose(position: Int) {
        // Send an update event to perform a swipe-close action
        notifyItemChanged(position, UPDATE_TO_CLOSE)
    }

    fun setDiscoveredItems(it: Collection<WifiP2pDevice>) {
        this.discoveredItems = ArrayList(it)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setChanged(it: Collection<WifiP2pDevice>) {
        var addedANewItem = false

        it.forEach { device ->
            val macAddress = device.deviceAddress
            val existingPosition = findPositionByMacAddress(macAddress)
            // A device with an address already listed overwrites that slot, so each address keeps
            // a single row.
            if (existingPosition != -1) {
                discoveredItems[existingPosition] = device
            } else {
                discoveredItems.add(device)
                addedANewItem = true
            }
        }

        // Position payloads are only valid while every row stays where it was; any append shifts
        // the item count, so a full refresh is used instead.
        if (!addedANewItem) {
            notifyItems(it, POPULATE_CHANGED)
        } else {
            notifyDataSetChanged()
        }
    }

    fun getItem(it: Int): WifiP2pDevice? {
        // Avoid IndexOutOfBoundsException
        return when {
            // An index at or past the end gives null instead of throwing.
            discoveredItems.size > it -> discoveredItems[it]
            else -> null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscoveredItemViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.listview_item_mesh_discover, parent, false)
        val vh = DiscoveredItemViewHolder(v)
        initializeEventHandlers(vh)
        return vh
    }

    override fun onBindViewHolder(holder: DiscoveredItemViewHolder, position: Int) {
        val discoveredItem = discoveredItems[position]
        holder.bind(discoveredItem, position)
    }

    // Only update the content of the views that have changed instead of the entire item view
    override fun onBindViewHolder(holder: DiscoveredItemViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            // With no payload, the base class falls through to the two-argument overload, which
            // does a full bind.
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        // Keeps the last occurrence of each key, ordered by last occurrence: [A, B, A] reversed is
        // [A, B, A], distinct gives [A, B], and reversed again gives [B, A], so each action runs
        // once.
        payloads.reversed().distinct().reversed().forEach {
            val discoveredItem = discoveredItems[position]

            if (it == UPDATE_TO_CLOSE) {
                holder.swipeLayout.close(false, true)
            }

            if (it == POPULATE_CHANGED) {
                // Calls update rather than bind, so a row's swipe-enabled state survives a content
                // refresh.
                holder.update(discoveredItem, position)
            }
        }
    }

    override fun getItemCount():Int {
        return discoveredItems.size
    }

    private fun findPositionByMacAddress(macAddress: String): Int {
        val existingItem = discoveredItems.find { it.deviceAddress == macAddress }
        // Returns -1 when no row has that address.
        return if (existingItem != null) discoveredItems.indexOf(existingItem) else -1
    }

    private fun notifyItems(itemsWantToBeNotified: Collection<WifiP2pDevice>, key: String) {
        itemsWantToBeNotified.forEach {
            val existingPosition = findPositionByMacAddress(it.deviceAddress)
            // Only called after the merge in setChanged, by which point every device in the batch
            // has a row.
            notifyItemChanged(existingPosition, key)
        }
    }

    private fun initializeEventHandlers(viewHolder: DiscoveredItemViewHolder) {
        // Both handlers check this flag first; while it is true, clicks are ignored and long
        // clicks are still consumed.
        val cancel = Ref.BooleanRef()

        // Handle click event on view element
        viewHolder.itemView.setOnClickListener {
            if (cancel.element) return@setOnClickListener
            onItemClickListener?.onItem(viewHolder.bindingAdapterPosition)
        }

        // Handle long-click event on view element
        viewHolder.itemView.setOnLongClickListener {
            if (cancel.element) return@setOnLongClickListener true
            onItemLongClickListener?.onItem(viewHolder.bindingAdapterPosition)
            // Returning true consumes the long click, so no ordinary click follows it.
            true
        }
    }

    /**
     * Payloads are compared with == against these strings, so each key must be unique.
     */
    companion object  {
        // Payload keys telling which update to perform
        private const val POPULATE_CHANGED = "populateChanged"
        private const val UPDATE_TO_CLOSE = "updateToClose"
    }
}
