/*
 * Declares the Wi-Fi Direct screen's view contract and, in ControllerListener, the callbacks the
 * view uses to ask its controller to discover peers, connect to a device, handle toolbar back, or
 * learn whether it is sending.
 */
package de.dortevo.university.mobile.languageapplication.ui.wifidirect

import android.net.wifi.p2p.WifiP2pDevice

interface WifiDirectViewMvc {

  interface ControllerListener {
    fun onToolbarBackPress()
    fun onDiscoverPeers()
    fun onRequestConnectionToDevice(device: WifiP2pDevice)
    fun isSendAction(): Boolean
  }

  fun registerListeners()
  fun p2pStatusConnected()
  fun p2pStatusDisconnected(safeDisconnect: Boolean)
  fun error(reason: String)
  fun onDestroy()
  fun updateAvailableDevices(peerList: List<WifiP2pDevice>)
  fun isConnected(): Boolean
  fun updateTransferStatus(status: String)
  fun updateTransferPercentage(value: Double)
  fun updateThisDevice(device: WifiP2pDevice)
  fun updateWiFiP2pStatus(enabled: Boolean)
}
