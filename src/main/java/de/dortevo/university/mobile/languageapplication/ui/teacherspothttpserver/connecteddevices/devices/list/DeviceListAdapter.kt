package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices.list

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.ConnectedDevicesBottomSheet
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class DeviceListAdapter(
    private val tabType: ConnectedDevicesBottomSheet.TabTypes
) : RecyclerView.Adapter<DevicesViewHolder>() {

    private val devicesList = mutableListOf<DeviceData>()

    var clickListener: ((DeviceData) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DevicesViewHolder {
        val viewHolder =
            DevicesViewHolder(parent.inflate(R.layout.single_item_device))
        viewHolder.itemView.setOnClickListener {
            // Taps on a row being removed have no position and are ignored.
            if (viewHolder.bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // The position indexes the filtered list for this tab, not devicesList.
            clickListener?.invoke(
                devicesList
                    .toFilteredList(tabType)[viewHolder.bindingAdapterPosition]
            )
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: DevicesViewHolder, position: Int) {
        holder.bind(devicesList.toFilteredList(tabType)[position])
    }

    override fun getItemCount(): Int {
        return devicesList.toFilteredList(tabType).size
    }

    fun showItems(items: List<DeviceData>) {
        // Read before clear(), which would make the size 0.
        val size = devicesList.size
        devicesList.clear()
        devicesList.addAll(items)

        // Every old row is removed and every new row inserted, so all visible rows are rebound.
        notifyItemRangeRemoved(0, size)
        notifyItemRangeInserted(0, devicesList.size)
    }
}

/**
 * Returns a new mutable list and leaves the receiver unchanged. ALL keeps every device; the other
 * tabs keep only devices with that status.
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
