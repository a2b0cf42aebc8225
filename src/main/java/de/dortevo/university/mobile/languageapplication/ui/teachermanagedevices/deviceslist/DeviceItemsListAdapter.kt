/*
 * Backs the device list with its own copy of the devices, matched by MAC address. setDeviceItems
 * replaces the whole list, and setChanged merges updates into it. When a merge only replaced
 * existing entries, rows are refreshed with a payload that makes them call update only; otherwise
 * the whole list is rebound through bind. Click handlers are attached once per created holder and
 * report the row's current position to whichever of the four optional listeners is set.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.deviceslist

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener

/** Adapts a scrollable view that provides the data of the managed devices.
 */
class DeviceItemsListAdapter: RecyclerView.Adapter<DeviceItemViewHolder>() {
    companion object {
        /**
         * Payload key that limits a rebind to DeviceItemViewHolder.update.
         */
        private const val POPULATE_CHANGED = "populateChanged"
    }

    private var deviceItems: ArrayList<DeviceItem> = ArrayList()
    var onItemClickListener: OnItemListener<Int>? = null
    var onItemLongClickListener: OnItemListener<Int>? = null
    var onItemDeleteListener: OnItemListener<Int>? = null
    var onItemSkipListener: OnItemListener<Int>? = null

    /**
     * Setting the data for the [androidx.recyclerview.widget.RecyclerView].
     */
    fun setDeviceItems(items: List<DeviceItem>) {
        // Copies the list so later edits by the caller do not change what the adapter holds.
        deviceItems = ArrayList(items)
        notifyDataSetChanged()
    }

    /**
     * Notifying the [androidx.recyclerview.widget.RecyclerView] a change happened on a specific advertised device.
     */
    fun setChanged(item: DeviceItem?) {
        // A null item changes nothing.
        if (item != null) {
            setChanged(listOf(item))
        }
    }

    /**
     * Notifying the [androidx.recyclerview.widget.RecyclerView] a change happened on some specific advertised devices.
     */
    fun setChanged(items: List<DeviceItem>) {
        // Becomes true if any item's MAC address was not yet in the list.
        var added = false
        for (item in items) {
            val index = findPositionByMacAddress(item.macAddress)
            // If the same MAC address appears twice in items, the later entry wins. A new address
            // seen twice is added once and then replaced.
            if (index != -1) {
                // update existing advertising device at index position
                deviceItems[index] = item
            } else {
                deviceItems.add(item)
                added = true
            }
        }
        // An addition changes the item count, so it needs a full refresh. For example, with 3
        // rows, updating one existing device and adding a new one triggers notifyDataSetChanged.
        if (!added) {
            notifyItems(items, POPULATE_CHANGED)
        } else {
            notifyDataSetChanged()
        }
    }

    /**
     * Getting a specific advertised device.
     */
    fun getItem(position: Int) : DeviceItem? {
        // Return null if out of range.
        if(deviceItems.size > position)
            return deviceItems[position]
        return null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceItemViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.listview_item_manage_devices, parent, false)
        val viewHolder = DeviceItemViewHolder(view)
        // Handlers are attached once per holder and look up the position at click time, so
        // rebinding does not need to reattach them.
        initializeEventHandlers(viewHolder)
        return viewHolder
    }

    override fun onBindViewHolder(holder: DeviceItemViewHolder, position: Int) {
        holder.bind(deviceItems[position])
    }

    override fun onBindViewHolder(holder: DeviceItemViewHolder, position: Int, payloads: List<Any>) {

        if(payloads.isEmpty()) {
            // With no payloads, the base class calls the two-argument onBindViewHolder, which runs
            // the full bind.
            super.onBindViewHolder(holder, position, payloads)
        } else {

            // Each distinct payload is handled once, keeping its last occurrence.
            for (payload in payloads.asReversed().distinct().asReversed()) {
                // We always get the latest update.
                val item = deviceItems[position]
                // Payloads other than POPULATE_CHANGED are ignored.
                when(payload) {
                    POPULATE_CHANGED -> {
                        holder.update(item)
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return deviceItems.size
    }

    /**
     * Gets the index in [DeviceItemsListAdapter] ArrayList [deviceItems] for the device with a specific MacAddress,
     * or -1 if there is none.
     */
    private fun findPositionByMacAddress(macAddress: String) : Int {
        // Linear scan that returns the first match.
        return deviceItems.indexOfFirst{ it.macAddress == macAddress }
    }

    /**
     * Notifies the [androidx.recyclerview.widget.RecyclerView] an item has changed.
     */
    private fun notifyItems(items: List<DeviceItem>, key: String) {
        for (item in items) {
            // Every item here was found earlier, because this path runs only when nothing was
            // added.
            notifyItemChanged(findPositionByMacAddress(item.macAddress), key)
        }
    }

    private fun initializeEventHandlers(viewHolder: DeviceItemViewHolder) {
        viewHolder.view.setOnClickListener {
            // The position can be NO_POSITION (-1) while a layout is pending. getOrNull then
            // returns null and the click is dropped.
            val position = viewHolder.bindingAdapterPosition
            val item = deviceItems.getOrNull(position)
            item?.let { _ ->
                if (this.onItemClickListener != null) {
                    this.onItemClickListener?.onItem(position)
                }
            }
        }

        viewHolder.view.setOnLongClickListener {
            val position = viewHolder.bindingAdapterPosition
            val item = deviceItems.getOrNull(position)
            item?.let { _ ->
                if (this.onItemLongClickListener != null) {
                    this.onItemLongClickListener?.onItem(position)
                }
            }
            // Returning true consumes the long press, so no normal click follows it.
            true
        }

        viewHolder.removeButton.setOnClickListener {
            // Same position check as the row click, so a stale or pending row cannot report a
            // removal.
            val position = viewHolder.bindingAdapterPosition
            val item = deviceItems.getOrNull(position)
            item?.let { _ ->
                if (this.onItemDeleteListener != null) {
                    this.onItemDeleteListener?.onItem(position)
                }
            }
        }

        viewHolder.skipButton.setOnClickListener {
            // Skip follows the same pattern and reports to onItemSkipListener.
            val position = viewHolder.bindingAdapterPosition
            val item = deviceItems.getOrNull(position)
            item?.let { _ ->
                if (this.onItemSkipListener != null) {
                    this.onItemSkipListener?.onItem(position)
                }
            }
        }
    }
}
