/*
 * Shows DeviceData rows in a RecyclerView, keeping only those that match the tab type fixed at
 * construction. showItems replaces the full list and filters it again, while refreshItems filters
 * the same list again. toFilteredList does the filtering against the current clock. A tap on a row
 * looks up the device in the filtered list and passes it to clickListener.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices.list

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.ConnectedDevicesBottomSheet
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class DeviceListAdapter(
    private val tabType: ConnectedDevicesBottomSheet.TabTypes
) : RecyclerView.Adapter<DevicesViewHolder>() {

    /**
     * The unfiltered rows from the last showItems call; refreshItems filters this list again.
     */
    private val devicesList = mutableListOf<DeviceData>()

    /**
     * The rows actually bound; RecyclerView positions index into this list, not into devicesList.
     */
    private var filteredList = listOf<DeviceData>()

    var clickListener: ((DeviceData) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DevicesViewHolder {
        val viewHolder =
            DevicesViewHolder(parent.inflate(R.layout.single_item_device))
        viewHolder.itemView.setOnClickListener {
            // Taps on a row being removed have no position and are ignored.
            if (viewHolder.bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // getOrNull covers a position that lies past the end after a list swap.
            filteredList.getOrNull(viewHolder.bindingAdapterPosition)?.let {
                clickListener?.invoke(it)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: DevicesViewHolder, position: Int) {
        holder.bind(filteredList[position])
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }

    fun showItems(items: List<DeviceData>) {
        // Read before filteredList is replaced, so it is the count of rows currently shown.
        val size = filteredList.size
        devicesList.clear()
        devicesList.addAll(items)
        filteredList = devicesList.toFilteredList(tabType)

        // Example: 3 rows shown and 5 new items of which 2 pass the filter give a removal at
        // positions 0–2 and an insertion at positions 0–1.
        notifyItemRangeRemoved(0, size)
        notifyItemRangeInserted(0, filteredList.size)
    }

    /**
     * Filters the rows again, since a device's status follows the clock, and rebinds them all.
     */
    fun refreshItems() {
        filteredList = devicesList.toFilteredList(tabType)
        notifyDataSetChanged()
    }
}

/**
 * Status is read at call time, so the same list can filter differently a few minutes later; the
 * result is a fresh mutable copy.
 */
fun List<DeviceData>.toFilteredList(tabTypes: ConnectedDevicesBottomSheet.TabTypes) =
    filter { deviceData ->
        when (tabTypes) {
            ConnectedDevicesBottomSheet.TabTypes.ALL -> true
            ConnectedDevicesBottomSheet.TabTypes.CONNECTED ->
                deviceData.getConnectionStatus() == DeviceData.DeviceStatus.CONNECTED

            ConnectedDevicesBottomSheet.TabTypes.DISCONNECTED ->
                deviceData.getConnectionStatus() == DeviceData.DeviceStatus.DISCONNECTED
        }
    }.toMutableList()
