/*
 * Runs a Wi-Fi Direct (P2P) peer mesh for an Android component and leaves the mesh-specific
 * reactions to subclasses through abstract handlers. The lifecycle methods must run in order:
 * onCreate gets the Wi-Fi and P2P managers, opens a channel, builds the listeners, creates a group
 * and starts two five-second rediscovery loops. onResume registers the broadcast receiver, may
 * switch Wi-Fi on and checks permissions, and onPause unregisters the receiver. onDestroy tears
 * all of this down. Peer lists, connection info and validated DNS-SD TXT records reach
 * handlePeers, handleConnectionInfo and handleService. Events from subscribed subjects go to an
 * optional lifecycle handler, and status and errors are published on the info subject.
 */
package de.dortevo.university.mobile.languageapplication.mesh;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Build;

import androidx.core.content.ContextCompat;

import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.LocationManager;
import de.dortevo.university.mobile.languageapplication.mesh.info.Details;
import de.dortevo.university.mobile.languageapplication.mesh.info.Info;
import de.dortevo.university.mobile.languageapplication.mesh.lifecycle.LifecycleHandler;
import de.dortevo.university.mobile.languageapplication.mesh.tools.ServiceTxtMap;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.jalvavo.instancefactory.Fi;

public abstract class Connection {

    /**
     * Request code handed to handleLocationPermission when a permission is missing. It is 0 when
     * everything is granted.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 10090;

    // runtime data
    protected final WeakReference<Context> context;
    protected final LocationManager locationManager;
    /**
     * Replaced wholesale by setConfiguration.
     */
    protected       Configuration configuration;
    protected final IntentFilter                       intentFilter;
    protected       WifiBroadcastListener              wifiBroadcastListener;
    protected       WifiBroadcastReceiver              wifiBroadcastReceiver;
    /**
     * Guards register and unregister, so repeated onResume or onPause calls don't register twice
     * or unregister an unregistered receiver.
     */
    protected       boolean                            registeredReceiver;
    protected       WifiManager                        wifiManager;
    /**
     * Makes the Wi-Fi on/off decision only once per instance, at the first resume.
     */
    protected       boolean                            wifiStateInitialized;
    /**
     * True only if this instance found Wi-Fi off and switched it on itself. onDestroy uses it to
     * switch Wi-Fi off again.
     */
    protected       boolean                            forceWifiEnabled;
    /**
     * A non-null value means a five-second discovery timer is pending. The start method uses this
     * to avoid scheduling a second one.
     */
    protected       Disposable                         disposableDiscoverPeersLoop;
    protected       Disposable                         disposableDiscoverServicesLoop;
    /**
     * Null-checked at each use. When set, it receives forwarded events and the destroy call.
     */
    protected       LifecycleHandler                   lifecycleHandler;
    protected       Disposable                         eventListener;
    protected       Disposable                         reversedEventListener;
    /**
     * Pending five-second check that Wi-Fi came back on after restartWifi. It is non-null while
     * scheduled.
     */
    protected       Disposable                         restartWifiCheckBackOn;
    protected       WifiP2pManager                     wifiP2pManager;
    protected       WifiP2pManager.Channel             wifiP2pManagerChannel;
    protected       WifiP2pManager.ActionListener      wifiP2pManagerActionListener;
    protected       WifiP2pManager.PeerListListener    wifiP2pManagerPeerListListener;
    protected       WifiP2pManager.ConnectionInfoListener wifiP2pManagerConnectionInfoListener;
    protected       WifiP2pDnsSdServiceInfo            wifiP2pDnsSdServiceInfo;
    protected       WifiP2pManager.DnsSdServiceResponseListener  dnsSdServiceResponseListener;
    protected       WifiP2pManager.DnsSdTxtRecordListener        dnsSdTxtRecordListener;
    protected       WifiP2pDnsSdServiceRequest         wifiP2pDnsSdServiceRequest;
    /**
     * True between a successful _addLocalService and removeLocalService. It prevents registering
     * the service twice.
     */
    protected       boolean                            addedLocalService;
    /**
     * Latest description of this device, taken from the this-device-changed broadcast.
     */
    protected       WifiP2pDevice                      deviceInfo;

    // observers
    public final PublishSubject<Info> info;

    // CONSTRUCTOR //////////////////////////////////////////////////////

    public Connection(
            final Context context,
            final LocationManager locationManager
    ) {
        super();

        // The Context is held weakly, and every context.get() below is dereferenced without a
        // check. The caller must keep the Context alive while this object is in use.
        this.context = new WeakReference<>(context);
        this.locationManager = locationManager;
        // One action per WifiBroadcastListener callback: state, peers, connection and this-device
        // changes.
        this.intentFilter = new IntentFilter();
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        this.intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        // A PublishSubject delivers only items emitted after a subscriber joins. Earlier info is
        // not replayed.
        this.info = PublishSubject.create();
    }

    public Connection() {
        // Takes its dependencies from Fi.get for the application context and location manager
        // classes.
        this(
                Fi.get(ApplicationContext.class),
                Fi.get(LocationManager.class)
        );
    }

    // PUBLIC METHODS ///////////////////////////////////////////////////

    public void onCreate() {
        // The public lifecycle methods forward to protected underscore variants. Subclasses can
        // override those and call super.
        _onCreate();
    }

    public void onResume() {
        _onResume();
    }

    public void onPause() {
        _onPause();
    }

    public void onDestroy() {
        _onDestroy();
    }

    public void discoverPeers() {
        // Copies the fields to locals so the null check and the call use the same references, even
        // if onDestroy clears the fields between them. The loop timers fire off the main thread.
        final WifiP2pManager.Channel channel = wifiP2pManagerChannel;
        final WifiP2pManager manager = wifiP2pManager;
        if (manager == null || channel == null) {
            return;
        }
        try {
            // The outcome goes to the shared action listener, which ignores both results. A
            // missing runtime permission surfaces as a SecurityException and is passed to the
            // subclass.
            manager.discoverPeers(channel, wifiP2pManagerActionListener);
        } catch (SecurityException se) {
            handleSecurityException(se);
        }
    }

    public void discoverServices() {
        final WifiP2pManager.Channel channel = wifiP2pManagerChannel;
        final WifiP2pManager manager = wifiP2pManager;
        if (manager == null || channel == null) {
            return;
        }
        try {
            manager.discoverServices(channel, wifiP2pManagerActionListener);
        } catch (SecurityException se) {
            handleSecurityException(se);
        }
    }

    public void addLocalService(final Map<String, String> serviceTxtMap) {
        _addLocalService(serviceTxtMap);
    }

    public abstract void complete();

    public void setConfiguration(final Configuration configuration) {
        this.configuration = configuration;
    }

    public void restartWifi() {
        // Does nothing if Wi-Fi is off or onCreate hasn't run. The off/on toggle only takes effect
        // up to API 28, so the follow-up check is scheduled to re-enable Wi-Fi if it stays off.
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            disableWifi();
            enableWifi();
            startRestartWifiCheckBackOn();
        }
    }

    // INTERNAL AND PRIVATE METHODS /////////////////////////////////////

    protected void _onCreate() {
        // System services are looked up through the application context, so they don't tie
        // themselves to a shorter-lived component.
        wifiManager = (WifiManager) context.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiP2pManager = (WifiP2pManager) context.get().getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
        // Binding the channel to the main looper makes the P2P listener callbacks arrive on the
        // main thread.
        wifiP2pManagerChannel = wifiP2pManager.initialize(context.get().getApplicationContext(), context.get().getMainLooper(), null);
        wifiP2pManagerActionListener = new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
            }
        };
        wifiP2pManagerPeerListListener = new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                // Null or empty lists are dropped, so handlePeers only ever receives a non-empty
                // collection.
                if (peers != null && peers.getDeviceList() != null && !peers.getDeviceList().isEmpty()) {
                    handlePeers(peers.getDeviceList());
                }
            }
        };
        wifiP2pManagerConnectionInfoListener = new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                handleConnectionInfo(info);
            }
        };
        wifiBroadcastListener = new WifiBroadcastListener() {
            @Override
            public void p2pStateChanged(boolean available) {
                // do nothing
            }

            @Override
            public void p2pPeersChanged() {
                try {
                    // A peers-changed broadcast carries no list. The list is requested here and
                    // arrives in the peer list listener above.
                    wifiP2pManager.requestPeers(wifiP2pManagerChannel, wifiP2pManagerPeerListListener);
                } catch (SecurityException se) {
                    handleSecurityException(se);
                }
            }

            @Override
            public void p2pConnectionChanged(boolean connected) {
                // Disconnects are ignored. Connection info is fetched only when a connection comes
                // up.
                if (connected) {
                    wifiP2pManager.requestConnectionInfo(wifiP2pManagerChannel, wifiP2pManagerConnectionInfoListener);
                }
            }

            @Override
            public void p2pThisDeviceChanged(WifiP2pDevice info) {
                deviceInfo = info;
            }
        };

        wifiBroadcastReceiver = new WifiBroadcastReceiver(wifiBroadcastListener);

        try {
            // Creates a P2P group with this device as group owner. With a null listener, success
            // or failure goes unseen here.
            wifiP2pManager.createGroup(wifiP2pManagerChannel, null);
        } catch (SecurityException se) {
            handleSecurityException(se);
        }

        // The loops start only after the manager and channel exist, since discoverPeers and
        // discoverServices return early without them.
        startDiscoverPeersLoop();
        startDiscoverServicesLoop();
    }

    protected void _onResume() {
        // The receiver is registered before the Wi-Fi state is touched, so the state broadcasts
        // caused by enableWifi are caught.
        registerReceiver();
        initializeWifiState();
        checkLocationPermissions();
    }

    protected void _onPause() {
        unregisterReceiver();
    }

    protected void _onDestroy() {
        // The timers stop first so no discovery is started against a channel that is being torn
        // down.
        stopDiscoverPeersLoop();
        stopDiscoverServicesLoop();

        // This must run while wifiP2pManager and the channel are still set, because
        // removeLocalService calls through them.
        removeLocalService();

        wifiP2pDnsSdServiceInfo = null;
        dnsSdServiceResponseListener = null;
        dnsSdTxtRecordListener = null;
        wifiP2pDnsSdServiceRequest = null;

        unregisterReceiver();
        wifiBroadcastReceiver = null;

        // Stops discovery, cancels any pending connect, leaves the group and drops every local
        // service and service request registered on this channel.
        wifiP2pManager.stopPeerDiscovery(wifiP2pManagerChannel, null);
        wifiP2pManager.cancelConnect(wifiP2pManagerChannel, null);
        wifiP2pManager.removeGroup(wifiP2pManagerChannel, null);
        wifiP2pManager.clearLocalServices(wifiP2pManagerChannel, null);
        wifiP2pManager.clearServiceRequests(wifiP2pManagerChannel, null);
        // Clearing the manager also ends the discovery loops: a timer that is already running sees
        // null and doesn't reschedule.
        wifiP2pManager = null;
        try {
            // Channel.close is only available from API 27. Any failure while closing is swallowed,
            // and the channel stays non-null in that case.
            if (Build.VERSION.SDK_INT >= 27) {
                wifiP2pManagerChannel.close();
            }
            wifiP2pManagerChannel = null;
        } catch (Throwable t) {
            // ignore
        }

        stopRestartWifiCheckBackOn();

        // Wi-Fi is switched off only when this instance switched it on in initializeWifiState.
        if (forceWifiEnabled) {
            disableWifi();
        }
        wifiManager = null;

        if (lifecycleHandler != null) {
            lifecycleHandler.onDestroy();
        }

        disconnectEventListener();
        disconnectReversedEventListener();
    }

    protected void handleDnsSdTxtRecordAvailable(final String fullDomain, final WifiP2pDevice device, final Map<String, String> serviceTxtMap) {
        // TXT records that fail ServiceTxtMap validation are dropped without notice.
        if (ServiceTxtMap.validateServiceTxtMap(serviceTxtMap)) {
            handleService(fullDomain, device, serviceTxtMap);
        }
    }

    protected abstract void handleConnectionInfo(final WifiP2pInfo info);
    protected abstract void handlePeers(final Collection<WifiP2pDevice> devices);
    protected abstract void handleService(final String fullDomain, final WifiP2pDevice device, final Map<String, String> serviceTxtMap);
    /**
     * The default passes events to the lifecycle handler when one is set. Subclasses may override
     * it.
     */
    protected void handleEvent(final Event event) {
        if (lifecycleHandler != null) {
            lifecycleHandler.handle(event);
        }
    }
    /**
     * Does nothing by default. Subclasses override it to react to events on the reversed subject.
     */
    protected void handleReversedEvent(final Event event) {
    }

    protected abstract void handleLocationPermission(final boolean granted, final String[] permissions, final int requestCode);
    protected abstract void handleLocationEnabled(final boolean enabled);

    protected abstract void handleException(final Exception e);
    protected abstract void handleSecurityException(final SecurityException se);

    // INTERNAL LIFECYCLE ///////////////////////////////////////////////

    protected void connectEventListener(final PublishSubject<Event> subject) {
        // Disposing any earlier subscription first keeps repeated calls down to one active
        // subscription.
        disconnectEventListener();
        eventListener = subject.subscribe(new Consumer<Event>() {
            @Override
            public void accept(Event event) {
                handleEvent(event);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // The error is published as an Error info object. After onError the subject ends,
                // so no further events arrive.
                info.onNext(new de.dortevo.university.mobile.languageapplication.mesh.info.Error(throwable.getMessage()));
            }
        });
    }

    protected void connectReversedEventListener(final PublishSubject<Event> subject) {
        disconnectReversedEventListener();
        // There is no error consumer here. By RxJava 3 rules an error on this subject goes to
        // RxJavaPlugins.onError.
        reversedEventListener = subject.subscribe(new Consumer<Event>() {
            @Override
            public void accept(Event event) {
                handleReversedEvent(event);
            }
        });
    }

    protected void disconnectEventListener() {
        if (eventListener != null) {
            eventListener.dispose();
            eventListener = null;
        }
    }

    protected void disconnectReversedEventListener() {
        if (reversedEventListener != null) {
            reversedEventListener.dispose();
            reversedEventListener = null;
        }
    }

    // INTERNAL HELPERS /////////////////////////////////////////////////

    protected void initializeWifiState() {
        // Later resumes keep the first decision even if the user changes Wi-Fi in between.
        if (!wifiStateInitialized) {
            wifiStateInitialized = true;
            if (wifiManager.isWifiEnabled()) {
                forceWifiEnabled = false;
            } else {
                forceWifiEnabled = true;
                enableWifi();
            }
        }
    }

    protected void checkLocationPermissions() {
        // From API 33, NEARBY_WIFI_DEVICES replaces fine location as the permission Wi-Fi Direct
        // needs. Coarse location is required at every API level.
        boolean locationAllowed =
                (Build.VERSION.SDK_INT >= 33 ?
                        ContextCompat.checkSelfPermission(context.get(), Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED
                        : ContextCompat.checkSelfPermission(context.get(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                );
        boolean coarseLocationAllowed =
                (ContextCompat.checkSelfPermission(context.get(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                ;
        // If either permission is missing, the subclass gets false plus the exact permissions to
        // request and the request code. Location enablement is not checked in that case.
        if (!locationAllowed || !coarseLocationAllowed) {
            handleLocationPermission(
                    false,
                    new String[] {
                            Build.VERSION.SDK_INT >= 33 ?
                                    Manifest.permission.NEARBY_WIFI_DEVICES
                                    : Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    PERMISSIONS_REQUEST_LOCATION
            );
        } else {
            // When granted, there is nothing to request, so the subclass gets null and 0, followed
            // by whether location services are on.
            handleLocationPermission(true, null, 0);
            handleLocationEnabled(locationManager.isEnabled());
        }
    }

    protected void startDiscoverPeersLoop() {
        if (disposableDiscoverPeersLoop == null) {
            // Each round is a one-shot five-second timer. When it fires it starts discovery,
            // clears its own disposable so the null check in this method passes, and schedules the
            // next round while the manager exists. The result is discovery roughly every five
            // seconds until onDestroy.
            disposableDiscoverPeersLoop =  Maybe.just(true).delay(5, TimeUnit.SECONDS).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean __) {
                    discoverPeers();
                    stopDiscoverPeersLoop();
                    if (wifiP2pManager != null) {
                        startDiscoverPeersLoop();
                    }
                }
            });
        }
    }

    protected void stopDiscoverPeersLoop() {
        if (disposableDiscoverPeersLoop != null) {
            disposableDiscoverPeersLoop.dispose();
            disposableDiscoverPeersLoop = null;
        }
    }

    protected void startDiscoverServicesLoop() {
        if (disposableDiscoverServicesLoop == null) {
            // Works the same way as the peer loop, restarting service discovery about every five
            // seconds until the manager is cleared.
            disposableDiscoverServicesLoop =  Maybe.just(true).delay(5, TimeUnit.SECONDS).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean __) {
                    discoverServices();
                    stopDiscoverServicesLoop();
                    if (wifiP2pManager != null) {
                        startDiscoverServicesLoop();
                    }
                }
            });
        }
    }

    protected void stopDiscoverServicesLoop() {
        if (disposableDiscoverServicesLoop != null) {
            disposableDiscoverServicesLoop.dispose();
            disposableDiscoverServicesLoop = null;
        }
    }

    protected void startRestartWifiCheckBackOn() {
        if (restartWifiCheckBackOn == null) {
            // Five seconds after a restart, if Wi-Fi is still off, it is enabled again and the
            // check re-arms. From API 29 enableWifi has no effect, so the check repeats every five
            // seconds until the user turns Wi-Fi on or onDestroy stops it.
            restartWifiCheckBackOn =  Maybe.just(true).delay(5, TimeUnit.SECONDS).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean __) {
                    if (wifiManager != null) {
                        if (!wifiManager.isWifiEnabled()) {
                            enableWifi();
                            stopRestartWifiCheckBackOn();
                            startRestartWifiCheckBackOn();
                            return;
                        }
                    }
                    stopRestartWifiCheckBackOn();
                }
            });
        }
    }

    protected void stopRestartWifiCheckBackOn() {
        if (restartWifiCheckBackOn != null) {
            restartWifiCheckBackOn.dispose();
            restartWifiCheckBackOn = null;
        }
    }

    protected void registerReceiver() {
        if (!registeredReceiver) {
            // Uses the Context passed in, not the application context, so registration follows
            // that component.
            context.get().registerReceiver(wifiBroadcastReceiver, intentFilter);
            registeredReceiver = true;
        }
    }

    protected void unregisterReceiver() {
        if (registeredReceiver) {
            try {
                // Failures, such as the receiver not being registered with this Context, are
                // passed to the subclass. The flag is reset either way.
                context.get().unregisterReceiver(wifiBroadcastReceiver);
            } catch (Exception e) {
                handleException(e);
            }
            registeredReceiver = false;
        }
    }

    protected void _addLocalService(final Map<String, String> serviceTxtMap) {
        if (!addedLocalService) {
            // A random UUID in the instance name gives each registration a distinct name. The TXT
            // record comes from ServiceTxtMap.generateServiceTxtMap applied to the given map.
            wifiP2pDnsSdServiceInfo =
                    WifiP2pDnsSdServiceInfo.newInstance("_DortevoLanguagesMesh::" + UUID.randomUUID().toString(), "_mesh._tcp", ServiceTxtMap.generateServiceTxtMap(serviceTxtMap));

            try {
                wifiP2pManager.addLocalService(wifiP2pManagerChannel, wifiP2pDnsSdServiceInfo, wifiP2pManagerActionListener);
            } catch (SecurityException se) {
                handleSecurityException(se);
            }

            // Service-name responses are ignored. Only TXT records, which carry the map, are
            // handled.
            dnsSdServiceResponseListener = new WifiP2pManager.DnsSdServiceResponseListener() {
                @Override
                public void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice device) {
                }
            };
            dnsSdTxtRecordListener = new WifiP2pManager.DnsSdTxtRecordListener() {
                @Override
                public void onDnsSdTxtRecordAvailable(String fullDomain, Map<String, String> serviceTxtMap, WifiP2pDevice device) {
                    handleDnsSdTxtRecordAvailable(fullDomain, device, serviceTxtMap);
                }
            };
            wifiP2pManager.setDnsSdResponseListeners(wifiP2pManagerChannel, dnsSdServiceResponseListener, dnsSdTxtRecordListener);

            wifiP2pDnsSdServiceRequest =
                    WifiP2pDnsSdServiceRequest.newInstance();

            // A request with no arguments asks for all Bonjour services. The actual lookups are
            // started by discoverServices in the loop.
            wifiP2pManager.addServiceRequest(wifiP2pManagerChannel, wifiP2pDnsSdServiceRequest, wifiP2pManagerActionListener);

            addedLocalService = true;
        }
    }

    protected void removeLocalService() {
        if (addedLocalService) {
            // Any exception from the three removal calls goes to handleException, and the flag is
            // cleared anyway, so a later add registers a fresh service.
            try {
                wifiP2pManager.removeLocalService(wifiP2pManagerChannel, wifiP2pDnsSdServiceInfo, wifiP2pManagerActionListener);
                wifiP2pManager.setDnsSdResponseListeners(wifiP2pManagerChannel, null, null);
                wifiP2pManager.removeServiceRequest(wifiP2pManagerChannel, wifiP2pDnsSdServiceRequest, wifiP2pManagerActionListener);
            } catch (Exception e) {
                handleException(e);
            }

            addedLocalService = false;
        }
    }

    protected void enableWifi() {
        // setWifiEnabled only changes Wi-Fi up to API 28. From API 29 this method does nothing.
        if (Build.VERSION.SDK_INT <= 28) {
            wifiManager.setWifiEnabled(true);
        }
    }

    protected void disableWifi() {
        if (Build.VERSION.SDK_INT <= 28) {
            wifiManager.setWifiEnabled(false);
        }
    }

    protected void info(final String details) {
        // Plain text is wrapped in a Details object before it is emitted to subscribers.
        info.onNext(
                new Details(details)
        );
    }

    protected void info(final Info informationObject) {
        info.onNext(
                informationObject
        );
    }
}
