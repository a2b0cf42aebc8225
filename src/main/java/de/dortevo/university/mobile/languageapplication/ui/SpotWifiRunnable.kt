/*
 * Reacts on the UI thread to a wifi status string: a non-empty value reports that the connection
 * is back, an empty one shows the wifi-lost dialog.
 */
package de.dortevo.university.mobile.languageapplication.ui

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

class SpotWifiRunnable(
        private val item: Any,
        private val baseActivity: BaseComposeActivity): Runnable {
    override fun run() {
        item as String
        // Does nothing while the activity is finishing or destroyed, so no dialog is shown or
        // dismissed on a window that is going away.
        if(!baseActivity.isFinishing && !baseActivity.isDestroyed) {
            if (item.isNotEmpty()) {
                // The safe call skips dismissal when no lost dialog exists; the item string then
                // fills the format argument of the reconnect text published on the success
                // channel.
                baseActivity.spotWifiLostDialog?.dismiss()
                baseActivity.messages.top.success.onNext(ParameterizedMessage(baseActivity.getString(R.string.spot_server_wifi_connected_back, item)))
            }
            else {
                // The lost dialog is given the spot client's current wifiSSID, since the item
                // itself is empty here.
                baseActivity.showAlertDialogSpotWifiLost(baseActivity, baseActivity.viewModel.spotClient.wifiSSID)
            }
        }
    }
}
