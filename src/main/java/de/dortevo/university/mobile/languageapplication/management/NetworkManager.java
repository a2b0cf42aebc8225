/*
 * Tracks whether the device can reach the internet and publishes that state and the current Wi-Fi
 * SSID to subscribers. A system network callback is registered in the constructor. On each network
 * change it clears forced offline mode and pushes a fresh NetworkStatus, and usually the SSID,
 * onto the two subjects. Separately, requestFailed and requestToExecute can start a socket probe
 * on an IO thread, and the probe's result switches forced offline mode on or off. isConnected
 * combines both sources: the system must report an internet-capable transport and forced offline
 * mode must be off.
 */
package de.dortevo.university.mobile.languageapplication.management;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.dortevo.university.mobile.languageapplication.data.entity.LocalIpAddress;
import de.dortevo.university.mobile.languageapplication.data.entity.NetworkStatus;
import de.dortevo.university.mobile.languageapplication.data.entity.Ping;
import de.dortevo.university.mobile.languageapplication.rafter.Rafter;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class NetworkManager
{
    /**
     * Receives one NetworkStatus per updateStatus call; as a PublishSubject it gives subscribers
     * only the values emitted after they subscribe.
     */
    public final PublishSubject<NetworkStatus> status;
    /**
     * Emits an SSID only when it differs from the last emitted value; see updateWifiSSID.
     */
    public final PublishSubject<String> wifiSSID;
    /**
     * Last SSID pushed to wifiSSID; it starts as null, so the first updateWifiSSID call always
     * emits.
     */
    private String currentWifiSSID;

    /**
     * Set when a probe fails; it can only be true while forcedOfflineModeEnabled is true, because
     * both setters AND it with that flag.
     */
    private volatile boolean forcedOfflineMode;
    private volatile boolean forcedOfflineModeEnabled;
    /**
     * Counts requestToExecute calls made while forced offline; it is read and written only inside
     * synchronized methods.
     */
    private int requestsToExecute;

    /**
     * Stops requestFailed from starting a second probe while one is still running; the probe's
     * completion callback clears it.
     */
    private volatile boolean connectionCheckInProgress;

    private final Context context;
    private final CompositeDisposable compositeDisposable;

    public NetworkManager()
    {
        this(Fi.get(ApplicationContext.class));
    }

    public NetworkManager(final Context context)
    {
        this.status = PublishSubject.create();
        this.wifiSSID = PublishSubject.create();

        this.context = context;
        this.compositeDisposable = new CompositeDisposable();

        // Forced offline mode is allowed by default, so a failed probe can switch the manager
        // offline until a network change or a successful probe clears it.
        this.forcedOfflineModeEnabled = true;

        this.registerNetworkChangeCallback(new ConnectivityManager.NetworkCallback()
        {
            @Override
            public void onAvailable(Network network)
            {
                super.onAvailable(network);

                // Any network change clears forced offline, giving the new network a fresh chance
                // instead of waiting for the next probe. The flag is cleared before updateStatus,
                // so the emitted NetworkStatus carries the cleared value.
                NetworkManager.this.setForcedOfflineMode(false);
                NetworkManager.this.updateStatus();
                NetworkManager.this.updateWifiSSID();
            }

            @Override
            public void onLost(Network network)
            {
                super.onLost(network);

                NetworkManager.this.setForcedOfflineMode(false);
                NetworkManager.this.updateStatus();
                NetworkManager.this.updateWifiSSID();
            }

            // Unlike the other two callbacks, this one does not refresh the SSID.
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities)
            {
                super.onCapabilitiesChanged(network, networkCapabilities);

                NetworkManager.this.setForcedOfflineMode(false);
                NetworkManager.this.updateStatus();
            }
        });
    }

    /**
     * Returns false while forced offline even if the system reports a usable network, so a failed
     * probe overrides the system's view.
     */
    public boolean isConnected()
    {
        return this.forcedOfflineMode == false && isOnline();
    }

    /**
     * True if at least one network with Wi-Fi, cellular or Ethernet transport reports the internet
     * capability.
     */
    public boolean isOnline()
    {
        return isWifi() ||
               isMobile() ||
               isEthernet();
    }

    public boolean isWifi()
    {
        return hasInternetForTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public boolean isMobile()
    {
        return hasInternetForTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    public boolean isEthernet()
    {
        return hasInternetForTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    /**
     * Only networks that declare the internet capability trigger the callback; when the system
     * service is unavailable, nothing is registered and no error is raised.
     */
    public void registerNetworkChangeCallback(ConnectivityManager.NetworkCallback networkCallback)
    {
        ConnectivityManager connectivityManager = getConnectivityManager();

        if (connectivityManager != null)
        {
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        }
    }

    public void unregisterNetworkChangeCallback(ConnectivityManager.NetworkCallback networkCallback)
    {
        ConnectivityManager connectivityManager = getConnectivityManager();

        if (connectivityManager != null)
        {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    /**
     * Each flag is queried from the system at call time, so the emitted status is a snapshot;
     * forced offline mode is taken as currently stored.
     */
    public void updateStatus()
    {
        NetworkStatus status = new NetworkStatus(this.forcedOfflineMode,
                                                 isOnline(),
                                                 isWifi(),
                                                 isMobile(),
                                                 isEthernet());

        this.status.onNext(status);
    }

    /**
     * Returns the value actually stored: with the feature disabled, a request for true stores and
     * returns false.
     */
    public synchronized boolean setForcedOfflineMode(boolean forcedOfflineMode)
    {
        this.forcedOfflineMode = this.forcedOfflineModeEnabled && forcedOfflineMode;
        return this.forcedOfflineMode;
    }

    /**
     * Disabling also clears an active forced offline state in the same step; re-enabling does not
     * restore it, and a later failed probe must set it again.
     */
    public synchronized boolean setForcedOfflineModeEnabled(boolean forcedOfflineModeEnabled)
    {
        this.forcedOfflineModeEnabled = forcedOfflineModeEnabled;
        this.forcedOfflineMode = this.forcedOfflineModeEnabled && this.forcedOfflineMode;
        return this.forcedOfflineModeEnabled;
    }

    public boolean getForcedOfflineMode()
    {
        return this.forcedOfflineMode;
    }

    public boolean getForcedOfflineModeEnabled()
    {
        return this.forcedOfflineModeEnabled;
    }

    /**
     * Starts an asynchronous probe whose subscription is kept in compositeDisposable. The status
     * subject is not notified here, so the outcome shows through isConnected and the next
     * updateStatus call.
     */
    public void checkConnectionToServers()
    {
        this.connectionCheckInProgress = true;

        this.compositeDisposable.add(
            Maybe.fromCallable(new Callable<Ping>()
            {
                @Override
                public Ping call() throws Exception
                {
                    return ping(new URL("https://www.google.com:443/"));
                }
            })
            .subscribeOn(Schedulers.io())
            .doOnEvent(new BiConsumer<Ping, Throwable>()
            {
                @Override
                public void accept(Ping ping, Throwable throwable)
                {
                    // ping returns null when no transport is up or the socket fails, and a thrown
                    // exception also arrives here with ping null, so all three cases count as
                    // offline.
                    if (ping != null)
                    {
                        setForcedOfflineMode(false);
                    }
                    else
                    {
                        setForcedOfflineMode(true);
                    }

                    // Cleared after the flag is stored, so requestFailed cannot start a new probe
                    // before the previous result is in place.
                    connectionCheckInProgress = false;
                }
            })
            .subscribe()
        );
    }

    /**
     * Called for each outgoing request. While online it only resets the counter. While forced
     * offline it counts, and on the 151st such call it resets to 0 and probes again, so an offline
     * manager re-checks reachability every 151 requests.
     */
    public synchronized void requestToExecute()
    {
        if (this.forcedOfflineMode == false)
        {
            this.requestsToExecute = 0;
            return;
        }

        this.requestsToExecute++;

        if (this.requestsToExecute > 150)
        {
            this.requestsToExecute = 0;

            if (this.forcedOfflineModeEnabled == true)
            {
                checkConnectionToServers();
            }
        }
    }

    /**
     * Probes only when a switch to offline is possible: the feature is enabled, the manager is not
     * already forced offline, and no probe is running. Failures while already offline are left to
     * the requestToExecute counter.
     */
    public synchronized void requestFailed()
    {
        if (this.forcedOfflineModeEnabled == true &&
            this.forcedOfflineMode == false &&
            this.connectionCheckInProgress == false)
        {
            checkConnectionToServers();
        }
    }

    /**
     * Returns "" when Wi-Fi association is not complete, or on any exception, which is logged; a
     * null SSID from the system is returned as null.
     */
    public String getWifiSSID()
    {
        String ssid = "";

        try
        {
            WifiManager manager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();

            if (info.getSupplicantState() == SupplicantState.COMPLETED)
            {
                ssid = info.getSSID();

                // The system reports this placeholder when the SSID cannot be read, and it is
                // mapped to the same empty value as no Wi-Fi.
                if (ssid != null && ssid.equals("<unknown ssid>"))
                {
                    ssid = "";
                }

                // Strips the double quotes the system puts around UTF-8 SSIDs, so a name reported
                // in quotes comes back bare.
                if (ssid != null)
                {
                    ssid = ssid.replace("\"", "");
                }
            }
        }
        catch (Exception e)
        {
            Rafter.E("NetworkManager", "getWifiSSID", e.getMessage());
        }

        return ssid;
    }

    /**
     * Uses the context passed in, not the stored one. On little-endian devices the bytes are
     * reversed so that the first octet lands in the high byte, the order that toByteArray and
     * getByAddress read.
     */
    public String wifiIpAddress(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        // Convert little-endian to big endianness if needed
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
        {
            ipAddress = Integer.reverseBytes(ipAddress);
        }

        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

        String ipAddressString;
        try
        {
            ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
        }
        catch (UnknownHostException ex)
        {
            ipAddressString = null;
        }

        return ipAddressString;
    }

    public PublishSubject<String> getWifiSSIDStream()
    {
        return this.wifiSSID;
    }

    public List<LocalIpAddress> getLocalIp4Addresses()
    {
        return getLocalIpAddresses(Inet4Address.class);
    }

    public List<LocalIpAddress> getLocalIp6Addresses()
    {
        return getLocalIpAddresses(Inet6Address.class);
    }

    public List<LocalIpAddress> getLocalIpAddresses()
    {
        return getLocalIpAddresses(null);
    }

    /**
     * Emits only when the device is on a named network and that name differs from the last one
     * emitted, since updateWifiSSID drops duplicates.
     */
    public void repeatWifiSSID()
    {
        if (getWifiSSID().isEmpty() == false)
        {
            updateWifiSSID();
        }
    }

    /**
     * A null class accepts both IPv4 and IPv6 addresses, and loopback addresses are always
     * skipped. An exception during enumeration ends the walk and returns what was collected so
     * far, possibly an empty list.
     */
    private List<LocalIpAddress> getLocalIpAddresses(Class<? extends InetAddress> inetAddressSpaceClass)
    {
        List<LocalIpAddress> localIpAddresses = new ArrayList<>();

        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddress = intf.getInetAddresses(); enumIpAddress.hasMoreElements();)
                {
                    InetAddress inetAddress = enumIpAddress.nextElement();

                    if (inetAddress.isLoopbackAddress() == false &&
                        (inetAddressSpaceClass == null || inetAddressSpaceClass.isInstance(inetAddress)))
                    {
                        localIpAddresses.add(new LocalIpAddress(intf, inetAddress));
                    }
                }
            }
        }
        catch (Exception ignored)
        {
        }

        return localIpAddresses;
    }

    /**
     * Returns true as soon as any known network has both the given transport and the internet
     * capability; networks whose capabilities are null are skipped.
     */
    private boolean hasInternetForTransport(int transport)
    {
        ConnectivityManager connectivityManager = getConnectivityManager();

        if (connectivityManager != null)
        {
            Network[] allNetworks = connectivityManager.getAllNetworks();

            for (Network network : allNetworks)
            {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

                if (networkCapabilities != null &&
                    networkCapabilities.hasTransport(transport) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private ConnectivityManager getConnectivityManager()
    {
        return (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Times reachability of the URL's host in two steps: the DNS lookup, then opening and closing
     * a TCP connection on the port written in the URL. It returns null without trying when no
     * transport is up, and on any I/O failure.
     */
    private Ping ping(URL url)
    {
        if (isWifi() ||
            isMobile() ||
            isEthernet())
        {
            try
            {
                long start = System.currentTimeMillis();

                InetAddress inetAddress = InetAddress.getByName(url.getHost());
                String address = inetAddress.getHostAddress();
                int port = url.getPort();

                long endDNS = System.currentTimeMillis();

                Socket socket = new Socket(address, port);
                socket.close();

                long endTCP = System.currentTimeMillis();

                // Both values are wall-clock milliseconds; for example, start 1000, endDNS 1030
                // and endTCP 1080 give 30 and 50.
                int timeDNS = (int) (0 + (endDNS - start));
                int timeTCP = (int) (endTCP - endDNS);

                return new Ping(url.getHost(), address, timeDNS, timeTCP);
            }
            catch (IOException e)
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Emits the SSID only when it differs from the last emitted one, so repeated network callbacks
     * on the same Wi-Fi do not flood subscribers.
     */
    private void updateWifiSSID()
    {
        String wifiSSID = getWifiSSID();

        if (wifiSSID.equals(this.currentWifiSSID) == false)
        {
            this.currentWifiSSID = wifiSSID;

            this.wifiSSID.onNext(wifiSSID);
        }
    }
}
