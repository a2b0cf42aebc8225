package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices.list

import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.ConnectedDevicesBottomSheet

/**
 * Returns a new mutable list and leaves the receiver unchanged. ALL keeps every device; the other
 * tabs keep only devices with that status.
 */
fun List<DeviceData>.toFilteredList(tabTypes: ConnectedDevicesBottomSheet.TabTypes) =
    filter { deviceData ->
        when (tabTypes) {
            ConnectedDevicesBottomSheet.TabTypes.ALL -> true
            ConnectedDevicesBottomSheet.TabTypes.CONNECTED ->
                deviceData.connectionStatus == DeviceData.DeviceStatus.CONNECTED

            ConnectedDevicesBottomSheet.TabTypes.DISCONNECTED ->
                deviceData.connectionStatus == DeviceData.DeviceStatus.DISCONNECTED
        }
    }.toMutableList()
