/*
 * Translates a Wi-Fi Direct peer status code into the string resource id used to show that status
 * to the user.
 */
package de.dortevo.university.mobile.languageapplication.mesh.tools;

import android.net.wifi.p2p.WifiP2pDevice;

import de.dortevo.university.mobile.languageapplication.R;

public final class Status {

    private Status() {

    }

    public static int getPeerStatusTextId(final int deviceStatus) {
        if (deviceStatus == WifiP2pDevice.AVAILABLE) {
            return R.string.wifi_direct_device_available;
        } else if (deviceStatus == WifiP2pDevice.INVITED) {
            return R.string.wifi_direct_device_invited;
        } else if (deviceStatus == WifiP2pDevice.CONNECTED) {
            return R.string.wifi_direct_device_connected;
        } else if (deviceStatus == WifiP2pDevice.FAILED) {
            return R.string.wifi_direct_device_failed;
        } else if (deviceStatus == WifiP2pDevice.UNAVAILABLE) {
            return R.string.wifi_direct_device_unavailable;
        } else {
            // Any code other than the five WifiP2pDevice states above falls back to the generic
            // unknown text rather than throwing.
            return R.string.unknown;
        }
    }
}
