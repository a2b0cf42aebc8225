package de.dortevo.university.mobile.languageapplication.spot;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.data.entity.LocalIpAddress;
import de.dortevo.university.mobile.languageapplication.management.NetworkManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.PrivacyPreferenceManager;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.List;
import org.jalvavo.instancefactory.Fi;
import org.jalvavo.instancefactory.InstanceFactory;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device as the tests see it: on the Wi-Fi of the given name (none for null; the Wi-Fi reaches
 * the backend stand-in, so it counts as online), where its only
 * address is 127.0.0.1, so that the app's servers and their students meet there and nowhere else.
 * The app is rebuilt from Fi around that network.
 */
public final class ClassroomWifi {
    private ClassroomWifi() {}

    public static void join(String ssid) throws IOException {
        Application app = ApplicationProvider.getApplicationContext();
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID("\"" + ssid + "\"");
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        LocalIpAddress address = new LocalIpAddress(NetworkInterface.getByInetAddress(loopback), loopback);
        // the Application's consent store stays open past clear(), and a second one on its file fails every read
        Fi.get(PrivacyPreferenceManager.class).close();
        InstanceFactory.clear();
        InstanceFactory.set(new NetworkManager(app) {
            @Override
            public List<LocalIpAddress> getLocalIp4Addresses() {
                return List.of(address);
            }
        }, NetworkManager.class);
    }
}
