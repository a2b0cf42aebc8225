package de.dortevo.university.mobile.languageapplication.ui

import android.content.Context

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

class SpotWifiMessageRunnable(private val message: Any, private val activity: BaseActivity) : Runnable {
    /**
     * message must be a String, otherwise the cast throws ClassCastException.
     */
    override fun run() {
        (message as String).also { connectedWifiSSID ->
            if (activity.isFinishing || activity.isDestroyed)
                return
            // An empty SSID means the Wi-Fi link was lost; a non-empty one names the network
            // reconnected to.
            if (connectedWifiSSID.isNotEmpty()) {
                // Check if there is a dialog opened and dismiss it if any
                activity.spotWifiLostDialog?.dismiss()

                // Now it is connected again, so tell the user
                activity.messages.top.success.onNext(ParameterizedMessage(activity.getString(R.string.spot_server_wifi_connected_back, connectedWifiSSID)))
            } else {
                activity.showAlertDialogSpotWifiLost(
                    activity as Context, (activity.viewModel as BaseViewModel).spotClient.getWifiSSID()
                )
            }
        }
    }
}
