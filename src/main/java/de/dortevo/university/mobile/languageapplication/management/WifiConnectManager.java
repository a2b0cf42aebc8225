/*
 * Connects the device to a Wi-Fi network from an SSID and passphrase and reports the outcome
 * through the wifiConnected subject. On Android Q and later it adds network suggestions and waits
 * for the post-connection broadcast. On older versions it adds a WifiConfiguration, WPA first and
 * then WEP, and publishes the result at once. Each attempt starts a 45-second timer that publishes
 * false if no result arrives first. onDestroy cancels that timer and unregisters the receiver.
 */
package de.dortevo.university.mobile.languageapplication.management;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;

import de.dortevo.university.mobile.languageapplication.rafter.Rafter;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jalvavo.instancefactory.Fi;

public class WifiConnectManager {
    public static final long POST_CONNECTED_TO_WIFI_DELAY = 15;

    /**
     * Seconds to wait for a result before publishing false.
     */
    private static final long AUTO_RESET_WIFI_CONNECTED_TIMEOUT = 45;

    /**
     * Held weakly so this manager does not keep the context alive; every use calls get() and
     * assumes the context is still present.
     */
    private final WeakReference<Context> context;
    /**
     * Emits the outcome of each attempt; a PublishSubject only delivers values emitted after
     * subscription, so subscribe before calling connectToWifi.
     */
    public final PublishSubject<Boolean> wifiConnected;

    /**
     * Matches the action that BroadcastReceiverListener checks again in onReceive.
     */
    private final IntentFilter wifiSuggestIntentFilter = new IntentFilter("android.net.wifi.action.WIFI_NETWORK_SUGGESTION_POST_CONNECTION");
    private final BroadcastReceiver wifiConnectionReceiver = new BroadcastReceiverListener();
    private Disposable autoResetWifiConnected;
    /**
     * Lets onDestroy unregister only a receiver that was actually registered.
     */
    private boolean receiverRegistered;

    public WifiConnectManager() {
        this(Fi.get(ApplicationContext.class));
    }

    public WifiConnectManager(final Context context) {
        this.context = new WeakReference<>(context);
        this.wifiConnected = PublishSubject.create();
    }

    /**
     * The SDK check mirrors the only path that registers the receiver.
     */
    public void onDestroy() {
        if (autoResetWifiConnected != null) {
            autoResetWifiConnected.dispose();
            autoResetWifiConnected = null;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && receiverRegistered) {
            context.get().unregisterReceiver(wifiConnectionReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Starts the timeout before trying, so a Q+ attempt that never gets the broadcast still ends
     * with false after 45 s. On older versions WPA is tried first and WEP only if WPA returned
     * false.
     */
    public void connectToWifi(
            final String networkSSID,
            final String networkPass) {
        willPublishWifiConnected(
                networkSSID,
                networkPass
        );
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            connectToWifiQ(
                    networkSSID,
                    networkPass
            );
            connectToWiFiQUndocumented(
                    networkSSID,
                    networkPass
            );
        } else {
            boolean connectedAsWPA = connectToWifiWPA(
                    networkSSID,
                    networkPass
            );
            if (connectedAsWPA) {
                publishWifiConnected(true);
            } else {
                boolean connectedAsWEB = connectToWifiWEP(
                        networkSSID,
                        networkPass
                );
                publishWifiConnected(connectedAsWEB);
            }
        }
    }


    private void connectToWiFiQUndocumented(final String networkSSID, final String networkPass){
        WifiManager wifiManager = (WifiManager) context.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Suggests the SSID three ways, open, WPA2 and WPA3 with the same passphrase, so the platform
     * can match whichever security the network uses. Success here only means the suggestions were
     * accepted; true is published later by the broadcast.
     */
    private void connectToWifiQ(final String networkSSID, final String networkPass) {
        List<WifiNetworkSuggestion> suggestionList = new ArrayList<WifiNetworkSuggestion>();

        WifiNetworkSuggestion suggestion = new WifiNetworkSuggestion.Builder()
                .setSsid(networkSSID)
                .setIsAppInteractionRequired(true)
                .build();
        suggestionList.add(suggestion);
        suggestion = new WifiNetworkSuggestion.Builder()
                .setSsid(networkSSID)
                .setWpa2Passphrase(networkPass)
                .setIsAppInteractionRequired(true)
                .build();
        suggestionList.add(suggestion);
        suggestion = new WifiNetworkSuggestion.Builder()
                .setSsid(networkSSID)
                .setWpa3Passphrase(networkPass)
                .setIsAppInteractionRequired(true)
                .build();
        suggestionList.add(suggestion);

        WifiManager wifiManager = (WifiManager) context.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Removing the same suggestions first clears any left by an earlier call before they are
        // added again.
        wifiManager.removeNetworkSuggestions(suggestionList);

        int status = wifiManager.addNetworkSuggestions(suggestionList);
        // On failure the status is logged and no receiver is registered, so only the 45-second
        // timeout publishes false.
        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            Rafter.E("WifiConnectManager", "connectToWifiQ", "WifiManager Suggestion Error " + status);
            return;
        }
        // Registered only after the suggestions were accepted; onReceive publishes true.
        context.get().registerReceiver(wifiConnectionReceiver, wifiSuggestIntentFilter);
        receiverRegistered = true;
    }

    private boolean connectToWifiWEP(final String networkSSID, final String networkPass){
        try {
            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = "\"" + networkSSID + "\"";   // Please note the quotes. String should contain SSID in quotes
            conf.wepKeys[0] = "\"" + networkPass + "\""; //Try it with quotes first
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

            WifiManager wifiManager = (WifiManager) context.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager.addNetwork(conf) == -1) {
                conf.wepKeys[0] = networkPass; //Try again without quotes
                wifiManager.addNetwork(conf);
            }

            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            // Configured networks keep the SSID in quotes, so Lab is matched as "\"Lab\""; the
            // first match is enabled with disableOthers set to true and then reconnected.
            for (WifiConfiguration i : list) {
                if (i.SSID != null && i.SSID.equals("\"" + networkSSID + "\"")) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(i.networkId, true);
                    wifiManager.reconnect();

                    break;
                }
            }
            // True means only that no exception was thrown; a rejected addNetwork or no matching
            // entry still returns true.
            return true;
        } catch (Exception e) {
            Rafter.E("WifiConnectManager", "connectToWifiWEP", e.getMessage());
            return false;
        }
    }

    /**
     * Same steps as the WEP path, but with a quoted pre-shared key and WPA-PSK using TKIP and
     * CCMP; only an exception makes it return false, and then connectToWifi falls back to WEP.
     */
    private boolean connectToWifiWPA(final String networkSSID, final String networkPass){
        try {
            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = "\"" + networkSSID + "\"";   // Please note the quotes. String should contain SSID in quotes
            conf.preSharedKey = "\"" + networkPass + "\"";
            conf.status = WifiConfiguration.Status.ENABLED;
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

            WifiManager wifiManager = (WifiManager) context.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            wifiManager.addNetwork(conf);

            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration i : list) {
                if (i.SSID != null && i.SSID.equals("\"" + networkSSID + "\"")) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(i.networkId, true);
                    wifiManager.reconnect();

                    break;
                }
            }
            return true;
        } catch (Exception e) {
            Rafter.E("WifiConnectManager", "connectToWifiWPA", e.getMessage());
            return false;
        }
    }



    /**
     * Replaces any earlier timer so only the latest attempt can time out. After 45 s the delayed
     * Maybe emits on RxJava's computation scheduler and the success consumer publishes false, so
     * subscribers may receive it off the main thread.
     */
    private void willPublishWifiConnected(final String networkSSID, final String networkPass){
        if(autoResetWifiConnected != null){
            autoResetWifiConnected.dispose();
        }
        Rafter.I("WifiConnectManager", "willPublishWifiConnected", "setting auto reset in 45 seconds");
        autoResetWifiConnected = Maybe.just(true).delay(AUTO_RESET_WIFI_CONNECTED_TIMEOUT, TimeUnit.SECONDS).subscribe(new TimeoutOnSuccessConsumer(), new TimeoutOnErrorConsumer());
    }

    /**
     * Disposing the timer first keeps a timeout from following a real result: a broadcast at 10 s
     * publishes true and nothing more, while no broadcast leads to false at 45 s.
     */
    private void publishWifiConnected(final boolean success){
        if(autoResetWifiConnected != null){
            Rafter.I("WifiConnectManager", "publishWifiConnected", "resetting auto timeout");
            autoResetWifiConnected.dispose();
            autoResetWifiConnected = null;
        }
        wifiConnected.onNext(success);
    }

    private class TimeoutOnSuccessConsumer implements Consumer<Boolean> {

        @Override
        public void accept(Boolean aBoolean) {
            Rafter.I("WifiConnectManager", "willPublishWifiConnected", "timeout in 45 seconds");
            publishWifiConnected(false);
        }
    }

    /**
     * Any error from the timer is handled like a timeout.
     */
    private class TimeoutOnErrorConsumer implements Consumer<Throwable> {

        @Override
        public void accept(Throwable throwable) {
            Rafter.I("WifiConnectManager", "willPublishWifiConnected", "timeout in 45 seconds; " + throwable.getMessage());
            publishWifiConnected(false);
        }
    }

    private class BroadcastReceiverListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored; the receiver stays registered, so a later post-connection
            // broadcast publishes true again.
            if (!intent.getAction().equals(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)) {
                return;
            }

            publishWifiConnected(true);
        }

    }
}
