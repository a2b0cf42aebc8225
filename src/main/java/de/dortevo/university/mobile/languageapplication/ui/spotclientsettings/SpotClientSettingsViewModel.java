/*
 * Backs a spot-client settings screen: it lists spot servers, opens QR scanning or a server's
 * details, connects to a chosen server or turns the client off, and reports everything through
 * public PublishSubjects the view subscribes to. Stored client configurations and nearby servers
 * found by sweeping every address that shares the first three octets of the device's Wi-Fi IP all
 * land in one ConcurrentHashMap keyed by server name. A round-robin loop re-checks one map entry
 * at a time, while a 15-second timer repeats the sweep and drops nearby entries unseen for 20
 * seconds. Each change only ticks updateListUi, which is throttled to one list emission per
 * second. initialize snapshots whether the client started connected, and requiresReset, turnOff
 * and connectTo compare later state against that snapshot.
 */
package de.dortevo.university.mobile.languageapplication.ui.spotclientsettings;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotClientConfiguration;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotServerConfiguration;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.spotclient.SpotClientObservable;
import de.dortevo.university.mobile.languageapplication.observable.spotconfiguration.SpotConfigurationObservable;
import de.dortevo.university.mobile.languageapplication.rafter.Rafter;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServerInstance;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.qrcode.QrCodeScanActivity;
import de.dortevo.university.mobile.languageapplication.ui.splashscreen.SplashScreenActivity;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jalvavo.instancefactory.Fi;

public class SpotClientSettingsViewModel extends BaseViewModel {

    /**
     * Pacing between pings inside one quarter of the sweep. With the 254-address list split
     * 63/63/63/65, the largest quarter takes about 65 × 40 = 2600 ms just to release its
     * addresses.
     */
    private final int PING_DELAY = 40; // ms

    /**
     * throttleLast window: however many ticks arrive within one second, one list is emitted at the
     * end of the window, built from the map as it is then.
     */
    private final int UI_LIST_UPDATE_THROTTLE = 1; // second
    /**
     * Nearby entries whose lastSeen is more than 20 × 1000 = 20000 ms old are removed before each
     * sweep. Stored entries carry a null lastSeen and are never removed this way.
     */
    private final int LAST_SEEN_NEARBY_REMOVE = 20; // second
    /**
     * Delay between the end of one timer tick and the next sweep; the timer reschedules itself
     * indefinitely.
     */
    private final int NEARBY_SCAN_REPEAT = 15; // second

    private final SpotClient spotClient;
    private final SpotConfigurationObservable spotConfigurationObservable;
    private final SpotClientObservable spotClientObservable;

    /**
     * Selects the round-robin pause after the last entry: 5 s in popup mode, 15 s otherwise (see
     * getDelay).
     */
    private boolean isPopupMode;
    /**
     * Keyed by server name, so a nearby server whose name matches a stored configuration replaces
     * that entry. Written from Rx callbacks that run on scheduler threads while other callbacks
     * copy it, hence the concurrent map.
     */
    private Map<String, SpotServerData> spotServerMap;
    /**
     * Only gates prepareNearbyIpScan; the timers and the round-robin loop keep running while
     * paused.
     */
    private boolean resumed;
    /**
     * Current on/off choice made through turnOn and turnOff; it does not itself connect anything.
     */
    private boolean isOn;
    /**
     * Connection state captured once in initialize; every reset decision is made relative to it.
     */
    private boolean initialIsOn;
    /**
     * Set the first time turnOff disconnects, so that disconnect happens at most once per view
     * model.
     */
    private boolean disconnectedOnce;

    /**
     * Cursor of the round-robin check loop; null until the first step or after the map is found
     * empty.
     */
    private SpotServerData spotServerData;

    /**
     * Name of the connected server as last reported by checkIsSpotOn; convertMapToArray moves the
     * entry with this name to the front of every list.
     */
    private String lastKnownServerName;

    /**
     * Weak reference so the view model does not keep the Context alive; get() can return null once
     * it is collected.
     */
    private final WeakReference<Context> context;

    /**
     * Carries the screen states "loading", "ready", "navigate" and "cleanRedirect".
     */
    public final PublishSubject<String> state;
    public final PublishSubject<Boolean> spotOn;
    /**
     * Emitted just before state "navigate" or "cleanRedirect", naming the activity to open.
     */
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    /**
     * Emitted just before navigating to SpotServerDetailsActivity, so a subscriber can hand the
     * chosen server over.
     */
    public final PublishSubject<SpotServerData> detailsSpotServer;
    public final PublishSubject<List<SpotServerData>> spotServerDataList;
    /**
     * Fed only by checkIsSpotOn when a connected client is found.
     */
    public final PublishSubject<String> spotLastKnownServerName;

    /**
     * Tick subject: the Boolean value is ignored, and each tick just requests a throttled list
     * refresh.
     */
    public final PublishSubject<Boolean> updateListUi;
    /**
     * Signals on resume that a spot HTTP server instance is set.
     */
    public final PublishSubject<Boolean> actionNotPossible;

    /**
     * Delegates to the injecting constructor with dependencies obtained through Fi.get; the
     * ApplicationContext result serves as the Context.
     */
    public SpotClientSettingsViewModel() {
        this(
                Fi.get(SpotClient.class),
                Fi.get(SpotConfigurationObservable.class),
                Fi.get(SpotClientObservable.class),
                Fi.get(ApplicationContext.class)
        );
    }

    /**
     * Subjects are created here rather than in initialize, so the view can subscribe before any
     * other call.
     */
    public SpotClientSettingsViewModel(
            final SpotClient spotClient,
            final SpotConfigurationObservable spotConfigurationObservable,
            final SpotClientObservable spotClientObservable,
            final Context context
    ) {
        this.spotClient = spotClient;
        this.spotConfigurationObservable = spotConfigurationObservable;
        this.spotClientObservable = spotClientObservable;
        this.context = new WeakReference<>(context);

        state = PublishSubject.create();
        spotOn = PublishSubject.create();
        next = PublishSubject.create();
        detailsSpotServer = PublishSubject.create();
        spotServerDataList = PublishSubject.create();
        spotLastKnownServerName = PublishSubject.create();

        updateListUi = PublishSubject.create();
        actionNotPossible = PublishSubject.create();

        spotServerMap = new ConcurrentHashMap<>();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so the signal repeats each time the screen comes back while an
        // instance is still set.
        if (SpotHttpServerInstance.isSet()) {
            actionNotPossible.onNext(true);
        }
    }

    /**
     * Must run before requiresReset is meaningful, because it fills initialIsOn.
     */
    public void initialize(final boolean isPopupMode) {
        this.isPopupMode = isPopupMode;

        spotConfigurationObservable.setDatabase("application.db");

        // isOn and initialIsOn start equal; only turnOn and turnOff change isOn afterward.
        if (spotClient.isConnected()) {
            isOn = true;
            initialIsOn = true;
        } else {
            isOn = false;
            initialIsOn = false;
        }
    }

    /**
     * True only if the client started connected and then was switched off or disconnected.
     * Example: connected at start, then turnOff gives isOn false, so the result is true; if it
     * started disconnected, the result is always false.
     */
    public boolean requiresReset() {

        return (initialIsOn && !isOn) || (initialIsOn && disconnectedOnce);
    }

    /**
     * Resets the database name, then emits the splash screen class before "cleanRedirect", so a
     * subscriber reading state already has the target activity.
     */
    public void reset() {
        spotConfigurationObservable.setDatabase("application.db");

        next.onNext(SplashScreenActivity.class);
        state.onNext("cleanRedirect");
    }

    /**
     * Marks the screen resumed before rebuilding, so the first sweep started from the fetch
     * callback is not skipped.
     */
    public void resume() {
        resumed = true;

        initializeAvailableServers();

        checkIsSpotOn();
    }

    /**
     * Stops further sweeps at prepareNearbyIpScan; a pending check or delay still fires.
     */
    public void pause() {
        resumed = false;
    }

    /**
     * Undoes the database selection made in initialize and reset.
     */
    public void destroy() {
        spotConfigurationObservable.resetDatabase();
    }

    public void scanSpotServer() {
        next.onNext(QrCodeScanActivity.class);
        state.onNext("navigate");
    }

    /**
     * Only rebuilds the list and refreshes spotOn; connecting happens through connectTo.
     */
    public void turnOn() {
        isOn = true;

        initializeAvailableServers();

        checkIsSpotOn();
    }

    public void turnOff() {
        // Captured before isOn is cleared, so a second turnOff in a row sees wasOn false and does
        // not disconnect again.
        final boolean wasOn = isOn;
        isOn = false;

        initializeAvailableServers();

        if (initialIsOn && wasOn) {
            if (!disconnectedOnce) {
                disconnectedOnce = true;

                // Reached only when the client started connected, was on, and this is the first
                // such disconnect.
                subscription(
                        spotClient
                                .disconnect()
                                .subscribe(
                                        new Consumer<Boolean>() {
                                            @Override
                                            public void accept(Boolean aBoolean) {
                                                checkIsSpotOn();

                                                // Inside this branch initialIsOn and
                                                // disconnectedOnce are both true, so requiresReset
                                                // returns true and the screen is always redirected
                                                // to the splash screen after a successful
                                                // disconnect.
                                                if (requiresReset()) {
                                                    SpotClientSettingsViewModel.this.reset();
                                                }
                                            }
                                        },
                                        new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable throwable) {
                                                // On failure only spotOn is refreshed;
                                                // disconnectedOnce stays true, so turnOff will not
                                                // try again.
                                                checkIsSpotOn();
                                            }
                                        }
                                )
                );
            }
        }
    }

    public void connectTo(final SpotServerData spotServerData) {
        //noinspection UnnecessaryLocalVariable
        final SpotServerData dataFound = spotServerData;
        // indexOf relies on SpotServerData.equals against a fresh snapshot; an item removed since
        // the list was shown (by a rebuild or the 20 s expiry) gives -1 and only triggers a list
        // refresh.
        final int index = this.convertMapToArray(spotServerMap).indexOf(dataFound);

        final boolean matching = index != -1;
        if (matching) {
            // Written back under its name so the next throttled list shows the new status even if
            // the map held a different instance for that name.
            spotServerData.setStatus(2.0f);
            spotServerMap.put(spotServerData.getName(), spotServerData);
            updateAvailableServers();

            // Runs a blocking disconnect on the caller's thread when the client started connected
            // and turnOff has not already disconnected. Any failure is swallowed so the connect
            // below still runs, and disconnectedOnce is left unchanged.
            if (initialIsOn && !disconnectedOnce) {
                try {
                    spotClient
                            .disconnect()
                            .blockingGet();
                } catch (Exception ignored) {

                }
            }

            // Waits 1 s, connects to the server's IP, then sets status 1.0f, refreshes the list
            // and spotOn, and waits another 1 s before success. If connect completes without a
            // value, the second step is skipped and neither subscriber callback runs, so no
            // redirect happens.
            final Maybe<Boolean> m = Maybe
                    .just(true)
                    .delay(1, TimeUnit.SECONDS)
                    .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                        @Override
                        public MaybeSource<Boolean> apply(Boolean aBoolean) {
                            return SpotClientSettingsViewModel.this.spotClient.connect(spotServerData.getIp());
                        }
                    })
                    .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                        @Override
                        public MaybeSource<Boolean> apply(Boolean aBoolean) {
                            spotServerData.setStatus(1.0f);
                            spotServerMap.put(spotServerData.getName(), spotServerData);
                            updateAvailableServers();

                            checkIsSpotOn();

                            return Maybe.just(true);
                        }
                    })
                    .delay(1, TimeUnit.SECONDS);

            subscription(
                    m.subscribe(
                            new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean aBoolean) {
                                    // A successful connect always ends on the splash screen with
                                    // "cleanRedirect".
                                    SpotClientSettingsViewModel.this.reset();
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    checkIsSpotOn();
                                }
                            }
                    )
            );
        } else {
            updateAvailableServers();
        }
    }

    public void details(final SpotServerData spotServerData) {
        //noinspection UnnecessaryLocalVariable
        final SpotServerData dataFound = spotServerData;
        // Same staleness check as connectTo: a missing item only refreshes the list.
        final int index = this.convertMapToArray(spotServerMap).indexOf(dataFound);

        final boolean matching = index != -1;
        if (matching) {
            detailsSpotServer.onNext(spotServerData);
            next.onNext(SpotServerDetailsActivity.class);
            state.onNext("navigate");
        } else {
            updateAvailableServers();
        }
    }

    private void initializeAvailableServers() {
        // Order matters: the state goes to loading, the map is cleared and a list tick is sent,
        // and only then are the fetch, the throttle and the timer subscribed again.
        state.onNext("loading");

        resetAvailableServers();

        onCleared();

        subscription(
                spotConfigurationObservable
                        .fetchAllClients()
                        .subscribe(
                                new Consumer<List<SpotClientConfiguration>>() {
                                    @Override
                                    public void accept(List<SpotClientConfiguration> spotClientConfigurations) {
                                        // Stored servers get a null lastSeen, so expiry never
                                        // removes them, and their status starts at 5.0f.
                                        for (SpotClientConfiguration configuration : spotClientConfigurations) {
                                            final SpotServerData data = new SpotServerData(
                                                    configuration.name,
                                                    configuration.ip,
                                                    configuration.features,
                                                    configuration.options,
                                                    null,
                                                    5.0f
                                            );

                                            spotServerMap.put(configuration.name, data);
                                        }

                                        // The round-robin loop and the first sweep start only
                                        // after stored entries are in the map, so the loop's first
                                        // snapshot includes them.
                                        updateAvailableServers();

                                        state.onNext("ready");

                                        scanAvailableServers();

                                        prepareNearbyIpScan();
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        // On a fetch error the list shows whatever is in the map
                                        // (empty right after the reset), and neither the
                                        // round-robin loop nor the immediate sweep is started; the
                                        // repeat timer below still runs.
                                        updateAvailableServers();

                                        state.onNext("ready");
                                    }
                                }
                        )
        );

        // Example: a sweep that finds several servers within half a second sends several ticks but
        // causes one emission when the one-second window closes.
        subscription(
                updateListUi
                        .throttleLast(UI_LIST_UPDATE_THROTTLE, TimeUnit.SECONDS)
                        .subscribe(
                                new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean aBoolean) {
                                        spotServerDataList.onNext(convertMapToArray(spotServerMap));

                                    }
                                }
                        )
        );

        // The first timed sweep comes 15 s after this call, independent of the immediate sweep
        // started by a successful fetch.
        repeatNearbyScan();
    }

    private void prepareNearbyIpScan() {
        // When paused the sweep is skipped, but repeatNearbyScan still reschedules itself.
        if (!resumed) {
            return;
        }

        removeNearbyLastSeenTooLong();

        final List<String> ipList = ipListToScan();
        final int ipSize = ipList.size();
        // The list holds exactly 254 entries only when the device's last octet is in 1..255; for
        // a.b.c.23 it holds .1 to .255 minus .23. A null IP, or one that does not split into four
        // parts, gives an empty list, and a last octet of 0 gives 255 entries; both cases skip the
        // sweep.
        if (ipSize != 254) {
            Rafter.D(
                    "SpotClientSettingsViewModel",
                    "prepareNearbyIpScan",
                    "SKIP - ipSize smaller then 254: " + ipSize
            );

            return;
        }

        // Integer division gives 254 / 4 = 63, so the ranges are [0,63), [63,126), [126,189) and
        // [189,254), and the last quarter takes the remainder of 65. The sublists are views over
        // ipList.
        final List<String> ips1 = ipList.subList(0, ipSize / 4);
        final List<String> ips2 = ipList.subList(ipSize / 4, ipSize / 4 * 2);
        final List<String> ips3 = ipList.subList(ipSize / 4 * 2, ipSize / 4 * 3);
        final List<String> ips4 = ipList.subList(ipSize / 4 * 3, ipSize);

        // Each quarter is its own subscription, so the four run concurrently and an error ends
        // only one of them.
        scanNearbyServers(ips1);
        scanNearbyServers(ips2);
        scanNearbyServers(ips3);
        scanNearbyServers(ips4);
    }

    private void removeNearbyLastSeenTooLong() {
        // ConcurrentHashMap iterators support remove and never throw
        // ConcurrentModificationException while other threads write.
        Iterator<Map.Entry<String, SpotServerData>> it = spotServerMap.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, SpotServerData> entry = it.next();
            final SpotServerData data = entry.getValue();
            final Date lastSeen = data.getLastSeen();
            if (lastSeen == null) {
                continue;
            }

            // Age is measured in milliseconds against 20000; an entry seen exactly 20000 ms ago
            // survives.
            if (
                    new Date().getTime() - lastSeen.getTime()
                            >
                    LAST_SEEN_NEARBY_REMOVE * 1000
            ) {
                it.remove();
            }
        }
    }

    private List<String> ipListToScan() {
        final List<String> ipList = new ArrayList<>();
        final String myIp = networkManager.wifiIpAddress(context.get());
        if (myIp != null) {
            final String[] myIpAddresses = myIp.split("\\.");
            if (myIpAddresses.length == 4) {
                final int myLastIpAddress = Integer.parseInt(myIpAddresses[3]);

                // Covers host parts 1 through 255, skipping only the device's own address.
                for (int i = 1; i <= 255; i++) {
                    if (i != myLastIpAddress) {
                        ipList.add(myIpAddresses[0] + "." + myIpAddresses[1] + "." + myIpAddresses[2] + "." + i);
                    }
                }
            }
        }

        return ipList;
    }

    private void scanNearbyServers(List<String> ipListToScan) {
        subscription(
                Flowable
                        .fromIterable(ipListToScan)
                        .concatMap(
                                new Function<String, Flowable<String>>() {
                                    @Override
                                    public Flowable<String> apply(String ip) {
                                        return Flowable
                                                .just(ip)
                                                .delay(PING_DELAY, TimeUnit.MILLISECONDS);
                                    }
                                }
                        )
                        .flatMap(
                                new Function<String, Flowable<String>>() {
                                    @Override
                                    public Flowable<String> apply(String ip) {
                                        return pingIp(ip);
                                    }
                                }
                        )
                        .filter(
                                new Predicate<String>() {
                                    @Override
                                    public boolean test(String pingedIP) {
                                        // An empty string is pingIp's marker for a failed or
                                        // non-positive-quality ping.
                                        return !pingedIP.isEmpty();
                                    }

                                }
                        )
                        .flatMap(
                                new Function<String, Flowable<SpotServerData>>() {
                                    @Override
                                    public Flowable<SpotServerData> apply(String pingedIP) {
                                        return identifyNearbyServer(pingedIP);
                                    }
                                }
                        )
                        .filter(
                                new Predicate<SpotServerData>() {
                                    @Override
                                    public boolean test(SpotServerData spotServerData) {
                                        // An empty name is identifyNearbyServer's marker for a
                                        // failed identify call.
                                        return !spotServerData.getName().isEmpty();
                                    }

                                }
                        )
                        .subscribe(
                                new Consumer<SpotServerData>() {
                                    @Override
                                    public void accept(SpotServerData spotServerData) {
                                        nearbyServerFound(spotServerData);
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        // Errors are mostly turned into markers upstream; anything
                                        // that still arrives ends only this quarter's stream.
                                        Rafter.D(
                                                "SpotClientSettingsViewModel",
                                                "scanNearbyServers",
                                                Log.getStackTraceString(throwable)
                                        );
                                    }
                                }
                        )
        );
    }

    private Flowable<String> pingIp(final String ip) {
        // A ping error becomes PingResponse(-1L, -1), so errors and responses with quality 0 or
        // less both map to "" and are filtered out.
        return spotClientObservable
                .ping(spotClient.url(ip))
                .onErrorReturnItem(new PingResponse(-1L, -1))
                .toFlowable()
                .map(new Function<PingResponse, String>() {
                    @Override
                    public String apply(PingResponse pingResponse) {
                        if (pingResponse.quality <= 0) {
                            return "";
                        }

                        return ip;
                    }
                });
    }

    private Flowable<SpotServerData> identifyNearbyServer(final String pingedIP) {
        // Marks the server 1.0f when the client reports being connected to that URL and name,
        // otherwise 3.5f, and stamps lastSeen now so the 20 s expiry applies.
        return spotClientObservable
                .identify(spotClient.url(pingedIP))
                .map(new Function<SpotServerConfiguration, SpotServerData>() {
                    @Override
                    public SpotServerData apply(SpotServerConfiguration spotServerConfiguration) {
                        return new SpotServerData(
                                spotServerConfiguration.name,
                                pingedIP,
                                spotServerConfiguration.features,
                                spotServerConfiguration.options,
                                new Date(),
                                spotClient.isConnectedTo(spotClient.url(pingedIP), spotServerConfiguration.name)
                                        ? 1.0f
                                        : 3.5f
                        );
                    }
                })
                .onErrorReturnItem(new SpotServerData("", null, null, null, null, 5.0f))
                .toFlowable();
    }

    private void nearbyServerFound(SpotServerData data) {
        // Replacing by name also turns a stored entry into a nearby one with a lastSeen, making it
        // subject to expiry.
        spotServerMap.put(data.getName(), data);

        updateAvailableServers();
    }

    private void repeatNearbyScan() {
        // Reschedules itself after each run, so the timer keeps ticking every 15 s until its
        // subscription is disposed.
        subscription(
                Maybe
                        .just(true)
                        .delay(NEARBY_SCAN_REPEAT, TimeUnit.SECONDS)
                        .subscribe(
                                new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean aBoolean) {
                                        prepareNearbyIpScan();

                                        repeatNearbyScan();
                                    }
                                }
                        )
        );
    }

    /**
     * Called only at rebuild time; the list tick lets the view show an empty list at once.
     */
    private void resetAvailableServers() {
        spotServerMap.clear();

        updateAvailableServers();
    }

    private void updateAvailableServers() {
        updateListUi.onNext(true);
    }

    private void scanAvailableServers() {
        // post is the pause in seconds before the next step; -1 stops the loop.
        int post;

        // Works on a fresh snapshot each step, so the order can shift between steps as HashMap
        // order and lastKnownServerName change.
        final List<SpotServerData> serversList = convertMapToArray(spotServerMap);
        final int length = serversList.size();
        // Example with [A,B,C]: cursor B (index 1) gives post 1 and advances to C; cursor C (last)
        // gives getDelay and wraps to A. A null or vanished cursor gives index -1, which starts
        // again at the first entry after 1 s, or after getDelay when only one entry exists.
        if (length > 0) {
            final int index = serversList.indexOf(spotServerData);
            if (length == 1 || index == length - 1) {
                post = getDelay();
            } else {
                post = 1;
            }

            if (spotServerData == null) {
                spotServerData = serversList.get(0);
            } else if (index == -1) {
                spotServerData = serversList.get(0);
            } else if (index == length - 1) {
                spotServerData = serversList.get(0);
            } else {
                spotServerData = serversList.get(index + 1);
            }
        } else {
            post = -1;

            spotServerData = null;
        }

        // An empty map ends the loop; it restarts only through initializeAvailableServers.
        if (post == -1) {
            return;
        }

        // Entries at 3.5f are not checked; the loop only waits post seconds and moves on.
        if (spotServerData.getStatus() == 3.5f) {
            triggerScanAvailableServers(post);

            return;
        }

        // Every entry not already at 1.0f shows 4.5f while its check is pending.
        if (spotServerData.getStatus() != 1.0f) {
            spotServerData.setStatus(4.5f);
        }

        updateAvailableServers();

        // The anonymous callbacks need an effectively final copy because post is assigned in
        // several branches.
        final int finalPost = post;

        state.onNext("loading");

        // The result is delayed 1 s. Success sets 1.0f or 3.0f depending on isConnectedTo, and
        // failure sets 4.0f; either way the next step is scheduled only after this one finishes,
        // so checks never overlap within one loop.
        subscription(
                spotClient
                        .check(spotServerData.getIp(), spotServerData.getName())
                        .delay(1, TimeUnit.SECONDS)
                        .subscribe(
                                new Consumer<String>() {
                                    @Override
                                    public void accept(String url) {
                                        spotServerData.setStatus(
                                                spotClient.isConnectedTo(
                                                        spotClient.url(spotServerData.getIp()),
                                                        spotServerData.getName()
                                                )
                                                        ? 1.0f
                                                        : 3.0f
                                        );

                                        updateAvailableServers();

                                        triggerScanAvailableServers(finalPost);

                                        state.onNext("ready");
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        spotServerData.setStatus(4.0f);

                                        updateAvailableServers();

                                        triggerScanAvailableServers(finalPost);

                                        state.onNext("ready");
                                    }
                                }
                        )
        );
    }

    private void triggerScanAvailableServers(int post) {
        subscription(
                Maybe
                        .just(true)
                        .delay(post, TimeUnit.SECONDS)
                        .subscribe(
                                new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean aBoolean) {
                                        scanAvailableServers();
                                    }
                                }
                        )
        );
    }

    private void checkIsSpotOn() {
        // A connected client records its name and yields true; an empty result becomes false
        // through defaultIfEmpty, and an error becomes false through onErrorResumeWith. So each
        // call emits exactly one value on spotOn.
        final Maybe<Boolean> m = spotClient
                .fetchConnectedClient()
                .flatMap(new Function<SpotClientConfiguration, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(SpotClientConfiguration spotClientConfiguration) {
                        lastKnownServerName = spotClientConfiguration.name;
                        spotLastKnownServerName.onNext(lastKnownServerName);

                        return Maybe.just(true);
                    }
                });

        subscription(
                m.defaultIfEmpty(false)
                        .toMaybe()
                        .onErrorResumeWith(Maybe.just(false))
                        .subscribe(
                                new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean isSpotOn) {
                                        spotOn.onNext(isSpotOn);
                                    }
                                }
                        )
        );
    }

    private List<SpotServerData> convertMapToArray(final Map<String, SpotServerData> map) {
        // Copying first gives a stable snapshot while other threads write the concurrent map;
        // value order follows the HashMap and is unspecified.
        final Map<String, SpotServerData> mapCopy = new HashMap<>(map);
        final List<SpotServerData> list = new ArrayList<>(mapCopy.values());

        SpotServerData selected = null;

        // A null lastKnownServerName matches nothing, since equals(null) is false, so the order is
        // left unchanged.
        for (SpotServerData data : list) {
            if (data.getName().equals(lastKnownServerName)) {
                selected = data;
                break;
            }
        }

        if (selected != null) {
            list.remove(selected);
            list.add(0, selected);
        }

        return list;
    }

    private int getDelay() {
        // Popup mode cycles faster, pausing 5 s after the last entry instead of 15 s.
        return isPopupMode ? 5 : 15;
    }
}
