/*
 * Backs the teacher screen that shares chosen batches over a local HTTP server. It starts a
 * SpotHttpServer carrying the batch ids and a random salt. It relays the server's events, the
 * device's IPv4 addresses, the Wi-Fi name, hotspot and battery state and location-permission
 * status to the screen through PublishSubjects. A self-rescheduling timer, network-status
 * callbacks and Wi-Fi and hotspot broadcasts all lead to updateLocalIpAddresses, which compares
 * current addresses with the last seen list and restarts the server when they change. Receivers
 * live between onResume and onPause, and onCleared stops further address checks.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchComplete;
import de.dortevo.university.mobile.languageapplication.data.entity.LocalIpAddress;
import de.dortevo.university.mobile.languageapplication.data.tools.Strings;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.LocationManager;
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable;
import de.dortevo.university.mobile.languageapplication.rafter.Rafter;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServer;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.Event;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.common.RequestPermissions;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jalvavo.instancefactory.Fi;

public class TeacherShareBatchesViewModel extends BaseViewModel {
    /**
     * Delays in seconds between address checks. HIGH means a check every 2 s while no address is
     * known, and LOW slows it to every 10 s once addresses are stable.
     */
    private static final int HIGH = 2;
    private static final int LOW = 10;

    /**
     * Distinct codes for serverState. STOPPED_NO_IP means the server was left running when every
     * address vanished, so it is restarted as soon as one returns.
     */
    private static final int RUNNING = 300;
    private static final int STOPPED = 400;
    private static final int STOPPED_NO_IP = 401;

    private final WeakReference<Context> context;
    private final LocationManager locationManager;
    private final UserBatchProcessObservable userBatchProcessObservable;

    private List<Long> ids;
    /**
     * Set by initialize, published on salt, and copied into each newly built server as its "salt"
     * extra.
     */
    private String extraSalt;

    private SpotHttpServer spotHttpServer;
    private Disposable serverListener;

    /**
     * viewModelDestroyed halts both timer chains and all address updates. The two InProgress flags
     * keep at most one pending timer of each kind, so repeated triggers don't stack extra delayed
     * checks.
     */
    private boolean viewModelDestroyed;
    private boolean ipCheckRepeaterInProgress;
    private boolean ipChangeAfterWifiChangeInProgress;

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            updateWifiSSID();
        }
    };
    private final BroadcastReceiver hotspotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            updateHotspotState(intent);
        }
    };
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The charge is level divided by scale: 15 of 100 gives 0.15, which is below 0.2, so
            // batteryWarning emits true. batteryWarningOnce limits this to a single warning for
            // the life of the view model.
            final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            final float batteryPercent = (float)level / scale;
            if (!batteryWarningOnce && batteryPercent < .2) {
                batteryWarningOnce = true;
                batteryWarning.onNext(true);
            }
        }
    };
    private boolean batteryWarningOnce;

    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<List<LocalIpAddress>> localIpAddresses;
    public final PublishSubject<String> salt;
    public final PublishSubject<Boolean> running;
    public final PublishSubject<RequestPermissions> requestPermissions;
    public final PublishSubject<Boolean> locationServicesStatus;
    public final PublishSubject<String> ssidSubject;
    public final PublishSubject<String> wifiChangeWarning;
    public final PublishSubject<Boolean> ipsChangeWarning;
    public final PublishSubject<Boolean> hotspot;
    public final PublishSubject<Boolean> batteryWarning;

    public final PublishSubject<Event> event;
    public final PublishSubject<List<CreationBatchComplete>> batchGroups;

    /**
     * Starts STOPPED with no known address list, so the first check sees ipList as null, counts
     * the list as changed and starts the server if any address exists.
     */
    private int serverState = STOPPED;
    private int refreshRate = HIGH;
    private List<String> ipList = null;
    private String wifiSSID = "";

    /**
     * The ids of the groups chosen on the screen.
     */
    public List<Long> selectedGroups;

    public TeacherShareBatchesViewModel() {
        this(Fi.get(ApplicationContext.class), Fi.get(LocationManager.class), Fi.get(UserBatchProcessObservable.class));
    }

    public TeacherShareBatchesViewModel(final Context context,
                                         final LocationManager locationManager,
                                         final UserBatchProcessObservable userBatchProcessObservable) {
        this.context = new WeakReference<>(context);
        this.locationManager = locationManager;
        this.userBatchProcessObservable = userBatchProcessObservable;

        state = PublishSubject.create();

        next = PublishSubject.create();
        localIpAddresses = PublishSubject.create();
        salt = PublishSubject.create();
        running = PublishSubject.create();
        requestPermissions = PublishSubject.create();
        locationServicesStatus = PublishSubject.create();
        ssidSubject = PublishSubject.create();
        wifiChangeWarning = PublishSubject.create();
        ipsChangeWarning = PublishSubject.create();
        hotspot = PublishSubject.create();
        batteryWarning = PublishSubject.create();

        event = PublishSubject.create();
        batchGroups = PublishSubject.create();

        // Network-status changes from the base class arrive through triggerNetworkStatus below,
        // which rechecks the addresses.
        registerForNetworkStatus();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rechecked on every resume, since the permission or the location setting may have changed
        // while the screen was away.
        checkLocationPermissions();

        registerBroadcastReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterBroadcastReceivers();

        // The receivers are gone while paused, so the slower rate is set here. The next address
        // check overwrites it again from what it finds.
        refreshRate = LOW;
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Both timer chains and updateLocalIpAddresses test this flag, so no address checks or
        // server restarts follow clearing.
        viewModelDestroyed = true;
    }

    /**
     * Must run before any server start, because operateServer copies these ids and the salt made
     * here into a new server. Clearing viewModelDestroyed lets the timers run again, and a cached
     * SSID from callEvent is replayed to the screen first.
     */
    public void initialize(final List<Long> ids) {
        this.ids = ids;

        viewModelDestroyed = false;
        if (!wifiSSID.isEmpty()) {
            ssidSubject.onNext(wifiSSID);
        }

        extraSalt = Strings.random(10);
        salt.onNext(extraSalt);
        Rafter.I("TeacherShareBatchesViewModel", "initialize", extraSalt);

        // The timer is scheduled before the immediate check. That check may already build and
        // start the server, so ids and extraSalt have to be set above it.
        ipCheckRepeater();
        updateLocalIpAddresses();

        populateBatches();
    }

    /**
     * Starts the server unless it already runs.
     */
    public synchronized void startServer() {
        // operateServer toggles the server, so this guard is what makes the call only a start and
        // never a stop.
        if (spotHttpServer == null || !spotHttpServer.isRunning()) {
            operateServer();
        }
    }

    /**
     * Reads the last hotspot state broadcast (it is sticky) and reports it on hotspot.
     */
    public void isHotspotEnabled() {
        final Intent intent = context.get().registerReceiver(null, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
        if (intent != null) {
            updateHotspotState(intent);
        }
    }

    /**
     * A hotspot that has come up brings its own address, so the addresses are checked again.
     */
    public void hotspotEnabled() {
        updateLocalIpAddresses();
    }

    public void showStartServerDialog(final String ssid) {
        messages.top.info.onNext(new ParameterizedMessage(R.string.teacher_share_start_server_on_network, new Object[]{ssid}));
    }

    /**
     * Takes an event from the screen: the Wi-Fi name it last saw becomes the known SSID.
     */
    public void callEvent(final Event callEvent) {
        if (callEvent instanceof Event.SetLastWifiName) {
            wifiSSID = ((Event.SetLastWifiName) callEvent).name;
        }
    }

    /**
     * Leaves serverState untouched. In updateLocalIpAddresses it is followed by operateServer,
     * which then builds a fresh server and runs it.
     */
    public synchronized void destroyServer() {
        if (spotHttpServer != null) {
            spotHttpServer.finish();
            spotHttpServer = null;

            cleanupListeners();
        }
    }

    @Override
    protected void triggerNetworkStatus(final boolean isOnline) {
        // Any online or offline change rechecks the addresses; the flag itself is not used.
        updateLocalIpAddresses();
    }

    /**
     * Toggles the server. A new one is built only when none exists, carrying the batch ids and
     * salt as extras. A running server is finished and marked STOPPED; a stopped one is run,
     * marked RUNNING and has its events forwarded. Either way, running reports the resulting
     * state.
     */
    private void operateServer() {
        if (spotHttpServer == null) {
            spotHttpServer = new SpotHttpServer("exchangeUsers");
            spotHttpServer.setExtra("extraUserBatchesToExport", ids);
            spotHttpServer.setExtra("salt", extraSalt);
        }

        if (spotHttpServer.isRunning()) {
            spotHttpServer.finish();

            serverState = STOPPED;
        } else {
            spotHttpServer.run();

            serverState = RUNNING;

            initializeListeners();
        }
        running.onNext(spotHttpServer.isRunning());
    }

    private void initializeListeners() {
        // The null check keeps a single subscription per server. cleanupListeners resets it when
        // the server is destroyed, so the next server gets its own.
        if (serverListener == null && spotHttpServer != null) {
            serverListener = spotHttpServer.events
                .subscribe(new Consumer<Event>() {
                    @Override
                    public void accept(final Event _event) {
                        event.onNext(_event);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) {
                    }
                });
            subscription(serverListener);
        }
    }

    private void cleanupListeners() {
        if (serverListener != null) {
            unsubscribe(serverListener);
            serverListener = null;
        }
    }

    /**
     * The delay reads refreshRate when the timer is scheduled. Each tick clears the flag before
     * rechecking and rescheduling, so the chain continues with the rate that check chose. An error
     * clears the flag and ends the chain until initialize starts it again.
     */
    private void ipCheckRepeater() {
        if (!viewModelDestroyed && !ipCheckRepeaterInProgress) {
            ipCheckRepeaterInProgress = true;
            final Disposable disposable = Maybe.just(true)
                .subscribeOn(Schedulers.computation())
                .delay(refreshRate, TimeUnit.SECONDS)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean bool) {
                        ipCheckRepeaterInProgress = false;
                        updateLocalIpAddresses();
                        ipCheckRepeater();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) {
                        ipCheckRepeaterInProgress = false;
                    }
                });
            subscription(disposable);
        }
    }

    private void registerBroadcastReceivers() {
        // Each registration has its own try, so one failing receiver doesn't keep the others from
        // registering. Unregistering mirrors this, so removing a receiver that never registered is
        // swallowed too.
        try {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.get().registerReceiver(wifiReceiver, intentFilter);
        } catch (final Exception e) {
            //ignore
        }
        try {
            final IntentFilter intentFilter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
            context.get().registerReceiver(hotspotReceiver, intentFilter);
        } catch (final Exception e) {
            //ignore
        }
        try {
            final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            context.get().registerReceiver(batteryReceiver, intentFilter);
        } catch (final Exception e) {
            //ignore
        }
    }

    private void unregisterBroadcastReceivers() {
        try {
            context.get().unregisterReceiver(wifiReceiver);
        } catch (final Exception e) {
            //ignore
        }
        try {
            context.get().unregisterReceiver(hotspotReceiver);
        } catch (final Exception e) {
            //ignore
        }
        try {
            context.get().unregisterReceiver(batteryReceiver);
        } catch (final Exception e) {
            //ignore
        }
    }

    private void populateBatches() {
        // Loads the batch completes for the chosen ids and pushes the list to batchGroups. Errors
        // are dropped, so the screen then gets no list.
        final Disposable disposable = userBatchProcessObservable.fetchLocalCreationBatchCompletes(ids)
            .subscribe(new Consumer<List<CreationBatchComplete>>() {
                @Override
                public void accept(final List<CreationBatchComplete> creationBatchCompletes) {
                    batchGroups.onNext(creationBatchCompletes);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) {
                }
            });
        subscription(disposable);
    }

    /**
     * Synchronized because it is reached from timers on the computation scheduler as well as from
     * receivers and callbacks, and it both replaces ipList and rebuilds the server.
     */
    private synchronized void updateLocalIpAddresses() {
        if (viewModelDestroyed) {
            return;
        }

        final List<LocalIpAddress> list = networkManager.getLocalIp4Addresses();
        final List<String> refreshedIpList = new ArrayList<>();
        for (final LocalIpAddress localIpAddress : list) {
            refreshedIpList.add(localIpAddress.ipAddress);
        }
        // While stopped, no address means polling every 2 s, and a new list means the server is
        // rebuilt and started. The ipList.isEmpty() test runs only when ipListDifferent returned
        // false, which means ipList is not null.
        if (serverState == STOPPED) {
            if (refreshedIpList.isEmpty()) {
                refreshRate = HIGH;
            } else if (ipListDifferent(refreshedIpList) || ipList.isEmpty()) {
                refreshRate = LOW;
                updateWifiSSID();
                destroyServer();
                operateServer();
            } else {
                refreshRate = LOW;
            }
        } else if (serverState == RUNNING) {
            if (refreshedIpList.isEmpty()) {
                serverState = STOPPED_NO_IP;
                refreshRate = HIGH;
            } else if (ipListDifferent(refreshedIpList)) {
                ipsChangeWarning.onNext(true);
                refreshRate = LOW;
                destroyServer();
                operateServer();
                updateWifiSSID();
            } else {
                refreshRate = LOW;
            }
        } else if (serverState == STOPPED_NO_IP) {
            // An address came back after all were lost, so the screen is warned and a fresh server
            // is started.
            if (!refreshedIpList.isEmpty()) {
                ipsChangeWarning.onNext(true);
                refreshRate = LOW;
                destroyServer();
                operateServer();
            } else {
                refreshRate = HIGH;
            }
        }

        // Compares against the old ipList, so it must stay before the assignment below; after it,
        // no change would ever be published. The branches above leave ipList untouched.
        if (ipListDifferent(refreshedIpList)) {
            localIpAddresses.onNext(list);
        }

        ipList = refreshedIpList;
    }

    /**
     * Order-insensitive comparison. A null ipList means nothing has been checked yet, so the
     * result is true; two empty lists are equal; different sizes differ; otherwise containsAll
     * decides. For example, [a, b] against [b, a] is the same, while [a] against [a, b] differs.
     */
    private boolean ipListDifferent(final List<String> refreshedIpList) {
        if (ipList == null) {
            return true;
        } else {
            if (refreshedIpList.isEmpty() && ipList.isEmpty()) {
                return false;
            } else if (refreshedIpList.size() != ipList.size()) {
                return true;
            } else {
                return !refreshedIpList.containsAll(ipList);
            }
        }
    }

    private void updateWifiSSID() {
        // Only a real change of name emits. While the server runs or waits for an address, the
        // change also warns the screen and schedules an address check 2 s later.
        final String ssid = networkManager.getWifiSSID();
        if (!ssid.equals(wifiSSID)) {
            wifiSSID = ssid;
            ssidSubject.onNext(wifiSSID);

            if (serverState == RUNNING || serverState == STOPPED_NO_IP) {
                wifiChangeWarning.onNext(wifiSSID);
                ipChangeAfterWifiChange();
            }
        }
    }

    private void updateHotspotState(final Intent intent) {
        final String action = intent.getAction();
        if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
            // A missing extra reads as 0.
            final int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            // Tests only the last decimal digit of the state: 13 % 10 = 3 gives true, while 11 or
            // a missing extra gives false.
            this.hotspot.onNext(3 == state % 10);
            // While serving, a hotspot change can alter the device addresses, so a delayed recheck
            // is scheduled.
            if (serverState == RUNNING || serverState == STOPPED_NO_IP) {
                ipChangeAfterWifiChange();
            }
        }
    }

    /**
     * Waits 2 s before rechecking the addresses. The flag merges bursts of Wi-Fi and hotspot
     * broadcasts into one pending check and is cleared on success or error.
     */
    private void ipChangeAfterWifiChange() {
        if (!viewModelDestroyed && !ipChangeAfterWifiChangeInProgress) {
            ipChangeAfterWifiChangeInProgress = true;
            final Disposable disposable = Maybe.just(true)
                .subscribeOn(Schedulers.computation())
                .delay(2, TimeUnit.SECONDS)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean bool) {
                        ipChangeAfterWifiChangeInProgress = false;
                        updateLocalIpAddresses();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) {
                        ipChangeAfterWifiChangeInProgress = false;
                    }
                });
            subscription(disposable);
        }
    }

    private void checkLocationPermissions() {
        // With fine location granted, the screen learns whether location services are on.
        // Otherwise it is asked to request that permission with request code 171.
        final int permissionCheck = ContextCompat.checkSelfPermission(
            context.get(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            locationServicesStatus.onNext(locationManager.isEnabled());
        } else {
            requestPermissions.onNext(
                new RequestPermissions(false,
                    new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                    171));
        }
    }
}
