/*
 * Callback a view model uses to ask its screen to refresh data.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices

interface DeviceViewModelCallbacks {
    fun refreshData()
}
