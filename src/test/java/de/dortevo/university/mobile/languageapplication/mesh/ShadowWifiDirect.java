package de.dortevo.university.mobile.languageapplication.mesh;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Handler;
import android.os.Looper;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Test stand-in for the Wi-Fi Direct radio, for {@code @Config(shadows = ShadowWifiDirect.class)}. Each channel is a
 * device (address 02:00:00:00:00:0N, name "device N", numbered anew in each test). Action listeners get onSuccess on
 * the main looper. discoverPeers broadcasts WIFI_P2P_PEERS_CHANGED and requestPeers lists the other devices; a
 * channel's DNS-SD services reach the TXT listeners (with a service request added) of the others on discoverServices.
 * connect() forms a group of caller (owner, unless peerOwnsGroups()) and peer at 127.0.0.1: THIS_DEVICE_CHANGED (the
 * peer, now connected) and CONNECTION_CHANGED are broadcast and requestConnectionInfo answers each side; removeGroup
 * dissolves it. All devices share one app, so every registered receiver hears every broadcast. Tests may add devices
 * outside the app (addPeer) and read what the app advertises (advertised()).
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiDirect extends ShadowWifiP2pManager {
    private static final List<Device> devices = new CopyOnWriteArrayList<>();
    private static boolean peerOwnsGroups;
    private static Application app;

    private static class Device {
        final WifiP2pManager.Channel channel; // null for a device outside the app (addPeer)
        final WifiP2pDevice device;
        final List<WifiP2pServiceInfo> services = new CopyOnWriteArrayList<>();
        Map<String, String> txt; // the TXT record an outside device answers with
        volatile WifiP2pManager.DnsSdTxtRecordListener txtListener;
        volatile boolean serviceRequested;
        volatile Device peer;

        Device(WifiP2pManager.Channel channel, WifiP2pDevice device) {
            this.channel = channel;
            this.device = device;
        }

        Device(WifiP2pManager.Channel channel, int number) {
            this(channel, new WifiP2pDevice());
            device.deviceAddress = String.format("02:00:00:00:00:%02x", number);
            device.deviceName = "device " + number;
            device.status = WifiP2pDevice.AVAILABLE;
        }
    }

    /** The devices of the running test: each test has a new app, and the radio starts empty. */
    private static List<Device> devices() {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            devices.clear();
            peerOwnsGroups = false;
        }
        return devices;
    }

    /** From now on the invited device becomes the group owner (negotiation may go either way on devices). */
    public static void peerOwnsGroups() {
        devices();
        peerOwnsGroups = true;
    }

    /** A device outside the app: it shows in peer lists and, with a TXT record, answers service discoveries. */
    public static void addPeer(WifiP2pDevice device, Map<String, String> txt) {
        Device outside = new Device(null, device);
        outside.txt = txt;
        devices().add(outside);
    }

    /** The TXT records of the services the app's channels advertise. */
    public static List<Map<String, String>> advertised() {
        List<Map<String, String>> records = new ArrayList<>();
        for (Device d : devices()) {
            for (WifiP2pServiceInfo info : d.services) records.addAll(txtRecords(info).values());
        }
        return records;
    }

    private static Device of(WifiP2pManager.Channel channel) {
        for (Device d : devices()) if (d.channel == channel) return d;
        return new Device(channel, 0); // a channel of an earlier test: heard by nobody
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void success(WifiP2pManager.ActionListener listener) {
        if (listener != null) post(listener::onSuccess);
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Implementation
    @Override
    protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        WifiP2pManager.Channel channel = super.initialize(context, looper, listener);
        devices().add(new Device(channel, (int) devices().stream().filter(d -> d.channel != null).count() + 1));
        return channel;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        success(listener);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
        post(() -> {
            ArrayList<WifiP2pDevice> others = new ArrayList<>();
            for (Device d : devices()) if (d.channel != c) others.add(new WifiP2pDevice(d.device));
            listener.onPeersAvailable(new WifiP2pDeviceList(others));
        });
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        success(listener);
    }

    @Implementation
    protected void addLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo info, WifiP2pManager.ActionListener listener) {
        of(c).services.add(info);
        success(listener);
    }

    @Implementation
    protected void removeLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo info, WifiP2pManager.ActionListener listener) {
        of(c).services.remove(info);
        success(listener);
    }

    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        of(c).services.clear();
        success(listener);
    }

    @Implementation
    protected void setDnsSdResponseListeners(WifiP2pManager.Channel c, WifiP2pManager.DnsSdServiceResponseListener services,
                                             WifiP2pManager.DnsSdTxtRecordListener txt) {
        of(c).txtListener = txt;
    }

    @Implementation
    protected void addServiceRequest(WifiP2pManager.Channel c, WifiP2pServiceRequest request, WifiP2pManager.ActionListener listener) {
        of(c).serviceRequested = true;
        success(listener);
    }

    @Implementation
    protected void removeServiceRequest(WifiP2pManager.Channel c, WifiP2pServiceRequest request, WifiP2pManager.ActionListener listener) {
        of(c).serviceRequested = false;
        success(listener);
    }

    @Implementation
    protected void clearServiceRequests(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        of(c).serviceRequested = false;
        success(listener);
    }

    @Implementation
    protected void discoverServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        success(listener);
        Device me = of(c);
        WifiP2pManager.DnsSdTxtRecordListener txt = me.txtListener;
        if (txt == null || !me.serviceRequested) return;
        for (Device d : devices()) {
            if (d == me) continue;
            WifiP2pDevice from = new WifiP2pDevice(d.device);
            if (d.txt != null) post(() -> txt.onDnsSdTxtRecordAvailable(from.deviceName + "._mesh._tcp.local.", d.txt, from));
            for (WifiP2pServiceInfo info : d.services) {
                txtRecords(info).forEach((domain, record) -> post(() -> txt.onDnsSdTxtRecordAvailable(domain, record, from)));
            }
        }
    }

    /** The TXT records of a DNS-SD service by full domain, from its queries "bonjour <name, type TXT> <key=value strings>". */
    private static Map<String, Map<String, String>> txtRecords(WifiP2pServiceInfo info) {
        Map<String, Map<String, String>> records = new HashMap<>();
        for (String query : info.getSupplicantQueryList()) {
            String[] parts = query.split(" ");
            if (parts[1].endsWith("001001")) records.put(labels(hex(parts[1])) + "_tcp.local.", strings(hex(parts[2]))); // type 0x0010, version 1
        }
        return records;
    }

    @Implementation
    @Override
    protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        super.connect(c, config, listener);
        Device caller = of(c);
        for (Device peer : devices()) {
            if (peer == caller || !peer.device.deviceAddress.equals(config.deviceAddress)) continue;
            caller.peer = peer;
            peer.peer = caller;
            caller.device.status = WifiP2pDevice.CONNECTED;
            peer.device.status = WifiP2pDevice.CONNECTED;
            setConnectionInfo(caller.channel, group(!peerOwnsGroups));
            if (peer.channel != null) setConnectionInfo(peer.channel, group(peerOwnsGroups));
            broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                    .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, new WifiP2pDevice(peer.device)));
            broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                    .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, group(false))
                    .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED)));
        }
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        success(listener);
    }

    @Implementation
    @Override
    protected void removeGroup(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        super.removeGroup(c, listener);
        Device me = of(c);
        for (Device d : new Device[]{me, me.peer}) {
            if (d == null) continue;
            d.device.status = WifiP2pDevice.AVAILABLE;
            d.peer = null;
            if (d.channel != null) setConnectionInfo(d.channel, new WifiP2pInfo());
        }
    }

    private static WifiP2pInfo group(boolean isOwner) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = isOwner;
        try {
            info.groupOwnerAddress = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        } catch (UnknownHostException e) {
            throw new AssertionError(e);
        }
        return info;
    }

    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** The labels of a DNS name up to its compression pointer (the app's services are all "…_tcp.local."). */
    private static String labels(byte[] name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length && (name[i] & 0xc0) == 0 && name[i] != 0; i += name[i] + 1) {
            sb.append(new String(name, i + 1, name[i])).append('.');
        }
        return sb.toString();
    }

    private static Map<String, String> strings(byte[] txt) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < txt.length && txt[i] != 0; i += (txt[i] & 0xff) + 1) {
            String entry = new String(txt, i + 1, txt[i] & 0xff);
            int eq = entry.indexOf('=');
            if (eq > 0) map.put(entry.substring(0, eq), entry.substring(eq + 1));
        }
        return map;
    }
}
