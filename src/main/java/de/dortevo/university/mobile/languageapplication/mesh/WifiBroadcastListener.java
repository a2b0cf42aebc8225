/*
 * Callbacks for Wi-Fi P2P broadcasts, with each intent already reduced to a boolean or device.
 */
package de.dortevo.university.mobile.languageapplication.mesh;

import android.net.wifi.p2p.WifiP2pDevice;

public interface WifiBroadcastListener {
    void p2pStateChanged(boolean enabled);
    void p2pPeersChanged();
    void p2pConnectionChanged(boolean connected);
    void p2pThisDeviceChanged(WifiP2pDevice device);
}
