/*
 * Manages the app's link to a spot server on the local network, reached over http on port 8192. It
 * probes candidate hosts, connects by identifying with the server, and applies the server's
 * features and options to the running app. Connecting does several things in turn: it sets
 * in-memory state, starts a self-rescheduling ping loop, and installs a
 * SpotClientTransactionHandler into RaoRegister. It then stores the client configuration, switches
 * to a separate database and rebuilds the InstanceFactory registry, and disconnecting undoes these
 * steps. Stored configurations come from SpotConfigurationObservable and server reachability from
 * SpotClientObservable, with results exposed as RxJava Maybe chains and status changes published
 * through MessageCenter and wifiConnected.
 */
package de.dortevo.university.mobile.languageapplication.spot.client;

import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.api.rao.processor.RaoRegister;
import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotClientConfiguration;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotServer;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotServerConfiguration;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.tools.AssetsRedirectPaths;
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses;
import de.dortevo.university.mobile.languageapplication.feature.Features;
import de.dortevo.university.mobile.languageapplication.feature.RuntimeFeatures;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;
import de.dortevo.university.mobile.languageapplication.management.NetworkManager;
import de.dortevo.university.mobile.languageapplication.management.SessionDataKeeperManager;
import de.dortevo.university.mobile.languageapplication.management.TrackingManager;
import de.dortevo.university.mobile.languageapplication.management.UserFeedbackManager;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.OptimizationPreferenceManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.PrivacyPreferenceManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.SpotClientPreferenceManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.StoragePreferenceManager;
import de.dortevo.university.mobile.languageapplication.message.MessageCenter;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsRegister;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.SpotException;
import de.dortevo.university.mobile.languageapplication.observable.spotclient.SpotClientObservable;
import de.dortevo.university.mobile.languageapplication.observable.spotconfiguration.SpotConfigurationObservable;
import de.dortevo.university.mobile.languageapplication.rafter.Rafter;
import de.dortevo.university.mobile.languageapplication.spot.option.SpotOption;
import de.dortevo.university.mobile.languageapplication.spot.option.SpotOptions;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;
import org.jalvavo.instancefactory.InstanceFactory;

public class SpotClient {

    /**
     * Database used while connected. It is deleted on every switch into or out of spot mode, so
     * each connection starts without the previous spot data.
     */
    public static final String DB_NAME = "spot.application.db";



    /**
     * Emits true when a connection is established, and afterwards only when the Wi-Fi network
     * changes relative to the one seen at connect time. As a PublishSubject it delivers only to
     * observers that are subscribed at the moment of emission.
     */
    public final PublishSubject<Boolean> wifiConnected = PublishSubject.create();

    /**
     * Set by doConnect and cleared by doDisconnect. Every isConnected check reads this flag, not
     * the latest ping result.
     */
    protected boolean connected;
    /**
     * Last value pushed to wifiConnected, kept so the SSID listener emits only on changes.
     */
    private boolean wifiCurrentlyConnected;
    private String ip;
    private String url;
    private String name;
    private String wifiSSID;
    /**
     * Undefined right after doConnect, then the latest ping result or the lost marker. It is null
     * while disconnected.
     */
    private PingResponse pingResponse;
    /**
     * Starts false, so the first ping after connecting waits the disconnected interval. Each ping
     * outcome updates it to choose the next delay.
     */
    private boolean latestPingPassed;



    /**
     * Handle of the pending ping. It is replaced on every reschedule and disposed on disconnect,
     * which stops the loop.
     */
    private Disposable pingInterval;
    /**
     * Subscription to SSID changes, created after a successful identify. It is disposed before
     * being replaced and on disconnect.
     */
    private Disposable wifiSSIDListener;



    private final NetworkManager networkManager;
    private final AssetsObservable assetsObservable;
    private final SpotClientObservable spotClientObservable;
    private final SpotConfigurationObservable spotConfigurationObservable;
    private final SpotClientPreferenceManager spotClientPreferenceManager;
    private final SessionDataKeeperManager sessionDataKeeperManager;
    private final TrackingManager trackingManager;
    private final MessageCenter messageCenter;



    /**
     * Takes every collaborator explicitly. resetInstanceFactory later re-registers five of these
     * same instances.
     */
    public SpotClient(
            final NetworkManager networkManager,
            final AssetsObservable assetsObservable,
            final SpotClientObservable spotClientObservable,
            final SpotConfigurationObservable spotConfigurationObservable,
            final SpotClientPreferenceManager spotClientPreferenceManager,
            final SessionDataKeeperManager sessionDataKeeperManager,
            final TrackingManager trackingManager,
            final MessageCenter messageCenter
    ) {
        this.networkManager = networkManager;
        this.assetsObservable = assetsObservable;
        this.spotClientObservable = spotClientObservable;
        this.spotConfigurationObservable = spotConfigurationObservable;
        this.spotClientPreferenceManager = spotClientPreferenceManager;
        this.sessionDataKeeperManager = sessionDataKeeperManager;
        this.trackingManager = trackingManager;
        this.messageCenter = messageCenter;
    }

    /**
     * Resolves each collaborator through Fi.get and delegates to the full constructor.
     */
    public SpotClient() {
        this(
                Fi.get(NetworkManager.class),
                Fi.get(AssetsObservable.class),
                Fi.get(SpotClientObservable.class),
                Fi.get(SpotConfigurationObservable.class),
                Fi.get(SpotClientPreferenceManager.class),
                Fi.get(SessionDataKeeperManager.class),
                Fi.get(TrackingManager.class),
                Fi.get(MessageCenter.class)
        );
    }

    public PingResponse getPing() {
        return pingResponse;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * True only while connected and the stored ip matches exactly. A null stored ip gives false.
     */
    public boolean isConnectedTo(
            final String ip
    ) {
        return isConnected()
                && this.ip != null && this.ip.equals(ip);
    }

    /**
     * Requires both the url and the server name to match. Because name is only filled in after
     * identify succeeds, this stays false between doConnect and that point.
     */
    public boolean isConnectedTo(
            final String url,
            final String name
    ) {
        return isConnected()
                && this.url != null && this.url.equals(url)
                && this.name != null && this.name.equals(name);
    }

    /**
     * connect(ip) calls this before identifying, turning forced offline mode off. disconnect calls
     * cancel, which turns it back on.
     */
    public void prepare() {
        networkManager.setForcedOfflineModeEnabled(false);
    }

    public void cancel() {
        networkManager.setForcedOfflineModeEnabled(true);
    }

    /**
     * Re-validates the stored connected client by probing its ip and comparing the server name. An
     * empty result, for example when no client is marked connected, becomes a SpotException error
     * instead of a silent completion.
     */
    public Maybe<String> check() {
        return spotConfigurationObservable.fetchConnectedClient()
                .flatMap(new Function<SpotClientConfiguration, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(
                            final SpotClientConfiguration spotClientConfiguration
                    ) {
                        return SpotClient.this.check(
                                spotClientConfiguration.ip,
                                spotClientConfiguration.name
                        );
                    }
                })
                .doOnEvent(new BiConsumer<String, Throwable>() {
                    @Override
                    public void accept(
                            final String ip,
                            final Throwable throwable
                    ) {
                        if (ip == null) {
                            throw new SpotException();
                        }
                    }
                });
    }

    public Maybe<String> check(
            final String ip,
            final String name
    ) {
        return spotClientObservable.homepage(
                url(ip)
        )
                .onErrorResumeWith(Maybe.<SpotServer>empty())
                .doOnEvent(new BiConsumer<SpotServer, Throwable>() {
                    @Override
                    public void accept(
                            final SpotServer spotServer,
                            final Throwable throwable
                    ) {
                        if (spotServer == null) {
                            throw new SpotException();
                        } else if (spotServer.httpServerName == null || !spotServer.httpServerName.equals(name)) {
                            throw new SpotException();
                        }
                    }
                })
                .flatMap(new Function<SpotServer, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(
                            final SpotServer spotServer
                    ) {
                        // Both replace calls remove every occurrence of their text, not only a
                        // leading or trailing one.
                        return Maybe.just(
                                spotServer.url
                                        .replace("http://", "")
                                        .replace(":8192", "")
                        );
                    }
                });
    }

    /**
     * Tries hosts in list order, one at a time, because concat subscribes to each only after the
     * previous one completes, and it stops at the first host that answers. Unlike the two-argument
     * check, it does not compare the server name. Failing hosts are skipped, and an empty list or
     * no answering host ends in a SpotException. For ips [a, b], where a times out and b answers,
     * the result is b's address.
     */
    public Maybe<String> check(
            final List<String> ips
    ) {
        List<Maybe<SpotServer>> spotServerList = new ArrayList<>();
        for (String ip : ips) {
            spotServerList.add(
                    spotClientObservable.homepage(
                            url(ip)
                    )
                            .onErrorResumeWith(Maybe.<SpotServer>empty())
            );
        }
        return Maybe.concat(spotServerList)
                .firstElement()
                .doOnEvent(new BiConsumer<SpotServer, Throwable>() {
                    @Override
                    public void accept(
                            final SpotServer spotServer,
                            final Throwable throwable
                    ) {
                        if (spotServer == null) {
                            throw new SpotException();
                        }
                    }
                })
                .flatMap(new Function<SpotServer, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(
                            final SpotServer spotServer
                    ) {
                        return Maybe.just(
                                spotServer.url
                                        .replace("http://", "")
                                        .replace(":8192", "")
                        );
                    }
                });
    }

    /**
     * Loads every stored client configuration and returns the first one, in stored order, whose
     * host answers and reports the same server name. Hosts are probed sequentially, so a slow
     * unreachable host delays the later ones. If none matches, including when the stored list is
     * empty, the result is a SpotException error.
     */
    public Maybe<SpotClientConfiguration> fetchAvailable() {
        return spotConfigurationObservable.fetchAllClients()
                .flatMap(new Function<List<SpotClientConfiguration>, MaybeSource<SpotClientConfiguration>>() {
                    @Override
                    public MaybeSource<SpotClientConfiguration> apply(
                            final List<SpotClientConfiguration> spotClientConfigurations
                    ) {
                        List<Maybe<SpotClientConfiguration>> spotClientConfigurationList = new ArrayList<>();
                        for (SpotClientConfiguration spotClientConfiguration : spotClientConfigurations) {
                            spotClientConfigurationList.add(
                                    spotClientObservable.homepage(
                                            url(spotClientConfiguration.ip)
                                    )
                                            .onErrorResumeWith(Maybe.<SpotServer>empty())
                                            .flatMap(new Function<SpotServer, MaybeSource<SpotClientConfiguration>>() {
                                                @Override
                                                public MaybeSource<SpotClientConfiguration> apply(
                                                        final SpotServer spotServer
                                                ) {
                                                    // A reachable host with a different or missing name
                                                    // is skipped rather than failing the whole search.
                                                    if (
                                                            spotServer.httpServerName != null &&
                                                                    spotServer.httpServerName.equals(spotClientConfiguration.name)
                                                    ) {
                                                        return Maybe.just(spotClientConfiguration);
                                                    } else {
                                                        return Maybe.empty();
                                                    }
                                                }
                                            })
                            );
                        }
                        return Maybe.concat(spotClientConfigurationList)
                                .firstElement()
                                .doOnEvent(new BiConsumer<SpotClientConfiguration, Throwable>() {
                                    @Override
                                    public void accept(
                                            final SpotClientConfiguration spotClientConfiguration,
                                            final Throwable throwable
                                    ) {
                                        if (spotClientConfiguration == null) {
                                            throw new SpotException();
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * True when at least one client configuration is stored. An empty fetch and a failing fetch
     * both give false, so this never errors.
     */
    public Maybe<Boolean> hasConnections() {
        return spotConfigurationObservable.fetchAllClients()
                .flatMap(new Function<List<SpotClientConfiguration>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(
                            final List<SpotClientConfiguration> spotClientConfigurations
                    ) {
                        return Maybe.just(spotClientConfigurations.size() > 0);
                    }
                })
                .defaultIfEmpty(false)
                .toMaybe()
                .onErrorResumeWith(Maybe.just(false));
    }

    /**
     * Runs disconnectAll first and stores the given configuration only after it emits, so if it
     * completes empty nothing is stored. The connected flag of the passed object is set to true in
     * place.
     */
    public Maybe<SpotClientConfiguration> setAsConnected(
            final SpotClientConfiguration spotClientConfiguration
    ) {
        return spotConfigurationObservable.disconnectAll()
                .flatMap(new Function<Boolean, MaybeSource<SpotClientConfiguration>>() {
                    @Override
                    public MaybeSource<SpotClientConfiguration> apply(final Boolean aBoolean) {
                        spotClientConfiguration.connected = true;
                        return spotConfigurationObservable.store(spotClientConfiguration);
                    }
                });
    }

    /**
     * True when a connected client is stored, without probing the server. Empty or failed fetches
     * give false.
     */
    public Maybe<Boolean> canConnect() {
        return spotConfigurationObservable.fetchConnectedClient()
                .flatMap(new Function<SpotClientConfiguration, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final SpotClientConfiguration spotClientConfiguration) {
                        return Maybe.just(true);
                    }
                })
                .defaultIfEmpty(false)
                .toMaybe()
                .onErrorResumeWith(Maybe.just(false));
    }

    /**
     * Reconnects to the stored connected client's ip. No stored client gives false, but errors
     * from the fetch or from connect(ip) are passed on.
     */
    public Maybe<Boolean> connect() {
        return spotConfigurationObservable.fetchConnectedClient()
                .flatMap(new Function<SpotClientConfiguration, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(
                            final SpotClientConfiguration spotClientConfiguration
                    ) {
                        return SpotClient.this.connect(
                                spotClientConfiguration.ip
                        );
                    }
                })
                .defaultIfEmpty(false)
                .toMaybe();
    }

    /**
     * Performs the full connection. The first steps run at call time, before any subscription, and
     * doConnect must come first because it sets url, which both the new transaction handler and
     * the identify request read. The chain then identifies with the server, applies its features
     * and options, and optionally flushes local files. Finally it stores the configuration as
     * connected and switches the app into spot mode.
     */
    public Maybe<Boolean> connect(
            final String ip
    ) {
        doConnect(ip);
        RaoRegister.transactionHandler = new SpotClientTransactionHandler(
                this.url
        );
        prepare();
        // Carries the identify result past the middle step, which only emits a Boolean.
        final AtomicReference<SpotServerConfiguration> spotServerConfigurationAtomicReference = new AtomicReference<>();
        return spotClientObservable.identify(url)
                .flatMap(new Function<SpotServerConfiguration, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(
                            final SpotServerConfiguration spotServerConfiguration
                    ) {
                        spotServerConfigurationAtomicReference.set(spotServerConfiguration);

                        // Filling in name here is what lets isConnectedTo(url, name) become true.
                        SpotClient.this.name = spotServerConfiguration.name;
                        // The SSID at this moment becomes the reference that later SSID values are
                        // compared against.
                        SpotClient.this.wifiSSID = networkManager.getWifiSSID();
                        wifiConnected.onNext(true);
                        wifiCurrentlyConnected = true;
                        // Disposes any listener left from an earlier connect, so only one
                        // subscription updates wifiConnected.
                        if (SpotClient.this.wifiSSIDListener != null) {
                            SpotClient.this.wifiSSIDListener.dispose();
                        }
                        SpotClient.this.wifiSSIDListener = networkManager.getWifiSSIDStream()
                                .subscribe(
                                        new Consumer<String>() {
                                            @Override
                                            public void accept(
                                                    final String wifiSSID
                                            ) {
                                                // With no reference SSID recorded, SSID changes are
                                                // ignored entirely.
                                                if (SpotClient.this.wifiSSID != null) {
                                                    // Emits only on a change of state. For a reference
                                                    // network A, the stream A, B, B, A gives false once
                                                    // at the first B and true at the second A.
                                                    if (wifiSSID.equals(SpotClient.this.wifiSSID)) {
                                                        if (!wifiCurrentlyConnected) {
                                                            wifiConnected.onNext(true);
                                                            wifiCurrentlyConnected = true;
                                                        }
                                                    } else {
                                                        if (wifiCurrentlyConnected) {
                                                            wifiConnected.onNext(false);
                                                            wifiCurrentlyConnected = false;
                                                        }
                                                    }
                                                }
                                            }
                                        },
                                        new Consumer<Throwable>() {
                                            // Stream errors are swallowed. The listener then ends
                                            // without changing wifiConnected.
                                            @Override
                                            public void accept(
                                                    final Throwable throwable
                                            ) {

                                            }
                                        }
                                );

                        // Features named by the server stay enabled until disconnect disables the
                        // same parsed set from the stored configuration.
                        RuntimeFeatures.enable(Features.parse(spotServerConfiguration.features));

                        Map<SpotOption, String> optionStringMap = SpotOptions.parse(spotServerConfiguration.options);
                        // Language and subject are forced only when the server sends those
                        // options; otherwise earlier forced values are left as they were.
                        if (optionStringMap.containsKey(SpotOption.applicationLanguage)) {
                            sessionDataKeeperManager.setForcedApplicationLanguage(
                                    optionStringMap.get(SpotOption.applicationLanguage)
                            );
                        }
                        if (optionStringMap.containsKey(SpotOption.subject)) {
                            sessionDataKeeperManager.setForcedSubject(
                                    optionStringMap.get(SpotOption.subject)
                            );
                        }
                        // Set on every connect, even when the option is absent, in which case the
                        // parser receives null.
                        AssetsRegister.assetsRedirectPath = AssetsRedirectPaths.parse(optionStringMap.get(SpotOption.assetsRedirectPath));
                        // The presence of the flag, whatever its value, triggers deletion of all
                        // local asset files. The next step ignores the Boolean, but an empty
                        // result from the deletion would stop the remaining steps.
                        if (optionStringMap.containsKey(SpotOption.flushLocalStorage)) {
                            return assetsObservable.deleteAllLocalFiles();
                        } else {
                            return Maybe.just(true);
                        }
                    }
                })
                .flatMap(new Function<Boolean, MaybeSource<SpotClientConfiguration>>() {
                    @Override
                    public MaybeSource<SpotClientConfiguration> apply(
                            final Boolean aBoolean
                    ) {
                        SpotServerConfiguration spotServerConfiguration = spotServerConfigurationAtomicReference.get();
                        // Builds the stored record from the identify result and the ip passed in.
                        return setAsConnected(
                                new SpotClientConfiguration(
                                        spotServerConfiguration.name,
                                        ip,
                                        spotServerConfiguration.features,
                                        spotServerConfiguration.options,
                                        true
                                )
                        );
                    }
                })
                .flatMap(new Function<SpotClientConfiguration, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(
                            final SpotClientConfiguration spotClientConfiguration
                    ) {
                        // RAO exception tracking stays off while connected; disconnect turns it
                        // back on.
                        trackingManager.trackRaoExceptions = false;
                        // The database is switched before managers are closed and the registry is
                        // rebuilt. notifyConnect runs last, after every switch is done.
                        changeToSpotDatabase();
                        closeManagers();
                        resetInstanceFactory();
                        notifyConnect();
                        return Maybe.just(true);
                    }
                });
    }

    /**
     * Reverses connect. In-memory state, the transaction handler and offline mode are reset at
     * call time. The remaining cleanup runs only after disconnectConnectedClient emits the cleared
     * configuration, so if it completes empty that cleanup is skipped.
     */
    public Maybe<Boolean> disconnect() {
        doDisconnect();
        RaoRegister.transactionHandler = null;
        cancel();
        return spotConfigurationObservable.disconnectConnectedClient()
                .flatMap(new Function<SpotClientConfiguration, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(
                            final SpotClientConfiguration spotClientConfiguration
                    ) {

                        // Features are disabled from the stored configuration's own list, matching
                        // what connect enabled for it.
                        RuntimeFeatures.disable(Features.parse(spotClientConfiguration.features));
                        AssetsRegister.assetsRedirectPath = null;
                        trackingManager.trackRaoExceptions = true;
                        // The latest spot user auth token is removed on every disconnect that
                        // reaches this step.
                        spotClientPreferenceManager.removeLatestSpotUserAuthToken();
                        changeToDefaultDatabase();
                        closeManagers();
                        resetInstanceFactory();
                        notifyDisconnect();
                        // Flushing follows the same option as on connect, read here from the
                        // stored options.
                        Map<SpotOption, String> optionStringMap = SpotOptions.parse(spotClientConfiguration.options);
                        if (optionStringMap.containsKey(SpotOption.flushLocalStorage)) {
                            return assetsObservable.deleteAllLocalFiles();
                        } else {
                            return Maybe.just(true);
                        }
                    }
                });
    }

    public Maybe<SpotClientConfiguration> fetchConnectedClient() {
        return spotConfigurationObservable.fetchConnectedClient();
    }

    /**
     * Rewrites an absolute http or https url onto the connected server via ApiEndpoints. When not
     * connected, or for null or relative input, the argument is returned unchanged.
     */
    public String localizeUrl(final String url) {
        return this.url != null && url != null && url.startsWith("http") ? ApiEndpoints.replaceProtocolAndDomain(this.url, url) : url;
    }

    public String url(
            final String ip
    ) {
        return "http://" + ip + ":8192";
    }

    /**
     * Resets the per-connection fields, marks the client connected and starts the ping loop at
     * once. Name and SSID stay null until identify succeeds.
     */
    protected void doConnect(
            final String ip
    ) {
        this.connected = true;
        this.ip = ip;
        this.url = url(ip);
        this.name = null;
        this.wifiSSID = null;
        this.pingResponse = PingResponses.undefined();
        pingServer();
    }

    /**
     * Clears every per-connection field and stops both the ping loop and the SSID listener. The
     * null checks let it run even when neither was started.
     */
    protected void doDisconnect() {
        this.connected = false;
        this.ip = null;
        this.url = null;
        this.name = null;
        this.wifiSSID = null;
        this.pingResponse = null;
        if (this.pingInterval != null) {
            this.pingInterval.dispose();
            this.pingInterval = null;
        }
        if (this.wifiSSIDListener != null) {
            this.wifiSSIDListener.dispose();
            this.wifiSSIDListener = null;
        }
    }

    /**
     * Deletes any spot database left from before, then switches to it, so a new connection does
     * not see data from an earlier one.
     */
    protected void changeToSpotDatabase() {
        ApplicationDatabase.deleteDatabase(DB_NAME);
        ApplicationDatabase.changeDatabase(DB_NAME);
    }

    /**
     * Deletes the spot database before switching back with null, discarding everything written
     * while connected.
     */
    protected void changeToDefaultDatabase() {
        ApplicationDatabase.deleteDatabase(DB_NAME);
        ApplicationDatabase.changeDatabase(null);
    }

    /**
     * Schedules one ping after a delay and, on success or failure, calls itself again. This forms
     * a loop that doDisconnect stops by disposing pingInterval. The delay is
     * Settings.spotNetworkPingInterval after a passed ping and
     * Settings.spotNetworkPingIntervalDisconnected otherwise, both in milliseconds. The ip is read
     * when the ping fires, not when it is scheduled.
     */
    protected void pingServer() {
        // Disposing first keeps a single pending ping when this is called while one is already
        // scheduled.
        if (pingInterval != null) {
            pingInterval.dispose();
        }
        pingInterval = Maybe.just(true)
                .delay(
                        latestPingPassed ?
                                Settings.spotNetworkPingInterval :
                                Settings.spotNetworkPingIntervalDisconnected,
                        TimeUnit.MILLISECONDS
                )
                .flatMap(new Function<Boolean, MaybeSource<PingResponse>>() {
                    @Override
                    public MaybeSource<PingResponse> apply(
                            final Boolean aBoolean
                    ) {
                        return spotClientObservable.ping(
                                url(ip)
                        );
                    }
                })
                .subscribe(
                        new Consumer<PingResponse>() {
                            @Override
                            public void accept(
                                    final PingResponse pingResponse
                            ) {
                                // The quality value is used as an index into
                                // PingResponses.QUALITIES for the log text.
                                Rafter.N(
                                        "SpotClient",
                                        "pingServer",
                                        String.format(
                                                "ok - %d %d %s",
                                                pingResponse.time,
                                                pingResponse.quality,
                                                PingResponses.QUALITIES[pingResponse.quality]
                                        ),
                                        true
                                );
                                SpotClient.this.pingResponse = pingResponse;
                                messageCenter.spotPing.notify(pingResponse);
                                latestPingPassed = true;
                                pingServer();
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(
                                    final Throwable throwable
                            ) {
                                Rafter.NE(
                                        "SpotClient",
                                        "pingServer",
                                        "lost"
                                );
                                SpotClient.this.pingResponse = PingResponses.lost();
                                messageCenter.spotPing.notify(SpotClient.this.pingResponse);
                                latestPingPassed = false;
                                pingServer();
                            }
                        }
                );
    }

    /**
     * Closes each of the three preference managers when the registry holds it, and calls onDestroy
     * on the feedback manager. Both callers run this before resetInstanceFactory clears the
     * registry.
     */
    protected void closeManagers() {
        OptimizationPreferenceManager optimizationPreferenceManager = Fi.get(OptimizationPreferenceManager.class);
        PrivacyPreferenceManager privacyPreferenceManager = Fi.get(PrivacyPreferenceManager.class);
        StoragePreferenceManager storagePreferenceManager = Fi.get(StoragePreferenceManager.class);
        if (optimizationPreferenceManager != null) {
            optimizationPreferenceManager.close();
        }
        if (privacyPreferenceManager != null) {
            privacyPreferenceManager.close();
        }
        if (storagePreferenceManager != null) {
            storagePreferenceManager.close();
        }
        Fi.get(UserFeedbackManager.class).onDestroy();
    }

    /**
     * Clears the registry and re-registers this client and the collaborators that must survive the
     * switch. The analytics and crash reporting instances are read before clear, because they are
     * not held in fields here. The three observables passed to the constructor and the managers
     * closed in closeManagers are not re-registered.
     */
    protected void resetInstanceFactory() {
        AnalyticsManager analyticsManager = Fi.get(AnalyticsManager.class);
        CrashlyticsManager crashlyticsManager = Fi.get(CrashlyticsManager.class);
        InstanceFactory.clear();
        InstanceFactory.set(this, SpotClient.class);
        InstanceFactory.set(networkManager, NetworkManager.class);
        InstanceFactory.set(sessionDataKeeperManager, SessionDataKeeperManager.class);
        InstanceFactory.set(trackingManager, TrackingManager.class);
        InstanceFactory.set(spotClientPreferenceManager, SpotClientPreferenceManager.class);
        InstanceFactory.set(messageCenter, MessageCenter.class);
        InstanceFactory.set(analyticsManager, AnalyticsManager.class);
        InstanceFactory.set(crashlyticsManager, CrashlyticsManager.class);
    }

    /**
     * Sends 1 on messageCenter.spotClient; notifyDisconnect sends 2 on the same channel.
     */
    protected void notifyConnect() {
        messageCenter.spotClient.notify(Integer.valueOf(1));
    }

    protected void notifyDisconnect() {
        messageCenter.spotClient.notify(Integer.valueOf(2));
    }

}
