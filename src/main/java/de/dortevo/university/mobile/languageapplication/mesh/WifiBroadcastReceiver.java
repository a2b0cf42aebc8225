/*
 * Receives Wi-Fi P2P broadcasts and forwards each of four actions to a WifiBroadcastListener as a
 * simple value.
 */
package de.dortevo.university.mobile.languageapplication.mesh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

public class WifiBroadcastReceiver extends BroadcastReceiver {

    protected final WifiBroadcastListener wifiBroadcastListener;
    public WifiBroadcastReceiver(final WifiBroadcastListener wifiBroadcastListener) {
        this.wifiBroadcastListener = wifiBroadcastListener;
    }


    /**
     * Checks the action against the four P2P actions in turn; any other action is ignored. A
     * missing state extra defaults to -1 and is reported as disabled, and connection changes pass
     * only NetworkInfo.isConnected.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)) {
            final int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            wifiBroadcastListener.p2pStateChanged(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        } else if (intent.getAction().equals(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)) {
            wifiBroadcastListener.p2pPeersChanged();
        } else if (intent.getAction().equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
            final NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            wifiBroadcastListener.p2pConnectionChanged(networkInfo.isConnected());
        } else if (intent.getAction().equals(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)) {
            final WifiP2pDevice wifiP2pDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            wifiBroadcastListener.p2pThisDeviceChanged(wifiP2pDevice);
        }
    }

}
