package de.dortevo.university.mobile.languageapplication.ui.wifidirect

import android.net.wifi.p2p.WifiP2pDevice

import de.dortevo.university.mobile.languageapplication.R

// Maps a WifiP2pDevice status to the string resource describing it
fun getDeviceStatus(deviceStatus: Int): Int {
  // Unrecognised status values map to R.string.unknown instead of failing.
  return when (deviceStatus) {
    WifiP2pDevice.CONNECTED -> R.string.wifi_direct_device_connected
    WifiP2pDevice.INVITED -> R.string.wifi_direct_device_invited
    WifiP2pDevice.FAILED -> R.string.wifi_direct_device_failed
    WifiP2pDevice.AVAILABLE -> R.string.wifi_direct_device_available
    WifiP2pDevice.UNAVAILABLE -> R.string.wifi_direct_device_unavailable
    else -> R.string.unknown
  }
}
