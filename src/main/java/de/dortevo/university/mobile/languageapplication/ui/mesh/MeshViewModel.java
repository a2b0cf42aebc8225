/*
 * Drives the mesh synchronisation screen: initialize picks a Server or a Client connection by
 * role, routes its callbacks into the public PublishSubjects the view observes, loads the stored
 * settings and whitelist, and advertises a local service. Every connection Info is relayed to the
 * view and also tracked, so that a content transfer cut off by a dropped link raises a warning. As
 * server it draws a random key and whitelists clients whose advertised token matches it. As client
 * it advertises its own key and reports how much space its local files take. The lifecycle methods
 * forward to the connection, so initialize must run before any of them.
 */
package de.dortevo.university.mobile.languageapplication.ui.mesh;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Environment;
import android.os.StatFs;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshSettings;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshWhitelist;
import de.dortevo.university.mobile.languageapplication.data.tools.Meshed;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.LocationManager;
import de.dortevo.university.mobile.languageapplication.mesh.Client;
import de.dortevo.university.mobile.languageapplication.mesh.Configuration;
import de.dortevo.university.mobile.languageapplication.mesh.Connection;
import de.dortevo.university.mobile.languageapplication.mesh.Server;
import de.dortevo.university.mobile.languageapplication.mesh.info.Content;
import de.dortevo.university.mobile.languageapplication.mesh.info.Info;
import de.dortevo.university.mobile.languageapplication.mesh.info.Whitelist;
import de.dortevo.university.mobile.languageapplication.mesh.lifecycle.LifecycleHandler;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.mesh.MeshObservable;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.common.RequestPermissions;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.splashscreen.SplashScreenActivity;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class MeshViewModel extends BaseViewModel {
    /**
     * Values pushed on state; state also carries the literals "loading", "ready", "error" and
     * "complete" emitted further down.
     */
    public final static String LOGGING = "logging";

    public final static String COLLECTING = "collecting";
    public final static String PROPAGATING = "propagating";

    public final static String INITIALIZING = "initializing";
    public final static String DISCONNECTED = "disconnected";

    /**
     * PublishSubjects replay nothing, so the view must subscribe before initialize, which emits
     * "loading" and the next activity synchronously.
     */
    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<RequestPermissions> requestPermissions;
    public final PublishSubject<Boolean> requestLocation;
    public final PublishSubject<Event> event;
    public final PublishSubject<Integer> autostopIn;
    public final PublishSubject<Info> info;
    /**
     * Carries the key the server drew, the same value a client must advertise as its token to be
     * whitelisted automatically.
     */
    public final PublishSubject<Integer> random;
    public final PublishSubject<LocalFileUsage> localFileUsage;

    private final AssetsObservable assetsObservable;
    private final MeshObservable meshObservable;
    /**
     * Held weakly so the view model does not keep the context alive; it is only read once, when
     * initialize builds the connection.
     */
    private final WeakReference<Context> context;
    private final LocationManager locationManager;

    /**
     * Stays null until the stored whitelist loads; handleService adds to and removes from this
     * very list, which is also the list handed to the connection's Configuration.
     */
    private List<MeshWhitelist> whitelisted;
    /**
     * On a server, set by generateRandomWhitelistKey to a value from 0 to 99999; on a client, it
     * must be set through setAutoWhitelistKey before initialize, because initialize advertises it
     * as the token.
     */
    private int autoWhitelistKey;

    private Connection connection;

    /**
     * Driven by the Info stream so that a link dropping in the middle of a content transfer can
     * raise a warning.
     */
    private boolean contentTransferStarted;
    private boolean contentTransferComplete;

    /**
     * Addresses already reported as either already whitelisted or not identified; both cases share
     * this list, so each address yields at most one such message per view model.
     */
    private List<String> macAddressToIgnore;

    public MeshViewModel(
            AssetsObservable assetsObservable,
            MeshObservable meshObservable,
            Context context,
            LocationManager locationManager
    ) {
        this.assetsObservable = assetsObservable;
        this.meshObservable = meshObservable;
        this.context = new WeakReference<>(context);
        this.locationManager = locationManager;

        state = PublishSubject.create();
        next = PublishSubject.create();
        requestPermissions = PublishSubject.create();
        requestLocation = PublishSubject.create();
        event = PublishSubject.create();
        autostopIn = PublishSubject.create();
        info = PublishSubject.create();
        random = PublishSubject.create();
        localFileUsage = PublishSubject.create();

        macAddressToIgnore = new ArrayList<>();
    }

    /**
     * Passes whatever Fi.get returns for each dependency type to the main constructor.
     */
    public MeshViewModel(
    ) {
        this(
                Fi.get(AssetsObservable.class),
                Fi.get(MeshObservable.class),
                Fi.get(ApplicationContext.class),
                Fi.get(LocationManager.class)
        );
    }

    public void setAutoWhitelistKey(int autoWhitelistKey) {
        this.autoWhitelistKey = autoWhitelistKey;
    }

    /**
     * Any role other than "server" builds a Client, but only the exact role "client" triggers the
     * local file check; a role of "observer", for example, gets a Client and no usage report.
     */
    public void initialize(final String role) {
        state.onNext("loading");

        if (role.equals("server")) {
            // The key has to exist before discovered clients' tokens are compared against it and
            // before the view receives it.
            generateRandomWhitelistKey();

            // The server's phase callbacks become values on state; identified, stated and
            // disconnected are ignored here.
            connection = new Server(context.get(), locationManager) {
                @Override
                public void identified(String macAddress) {

                }

                @Override
                public void stated(String state) {

                }

                @Override
                public void disconnected(String macAddress) {

                }

                @Override
                public void initializing() {
                    MeshViewModel.this.state.onNext(INITIALIZING);
                }

                @Override
                public void collecting() {
                    MeshViewModel.this.state.onNext(COLLECTING);
                }

                @Override
                public void propagating() {
                    MeshViewModel.this.state.onNext(PROPAGATING);
                }

                @Override
                public void logging() {
                    MeshViewModel.this.state.onNext(LOGGING);
                }

                @Override
                public void complete() {
                    messages.top.success.onNext(new ParameterizedMessage(R.string.mesh_sync_server_complete));
                    MeshViewModel.this.state.onNext("complete");
                }

                @Override
                protected void handleService(String fullDomainName, WifiP2pDevice wifiP2pDevice, Map<String, String> txtRecordMap) {
                    // Reads role and token from the discovered service's TXT record. A missing
                    // role, or a client record whose token is missing or not numeric, throws
                    // inside this try and is dropped without any info message.
                    try {
                        String role = txtRecordMap.get("role");
                        String token = txtRecordMap.get("token");

                        // The && short-circuits, so parseInt runs only for client records, and a
                        // server record with no token goes to the not-identified branch instead of
                        // throwing. A key of 4821 and a token of "04821" parse to the same value
                        // and match.
                        if (role.equals("client") && Integer.parseInt(token) == autoWhitelistKey) {
                            if (!Meshed.checkIfExists(wifiP2pDevice.deviceAddress, wifiP2pDevice.deviceName, whitelisted)) {
                                MeshWhitelist added = new MeshWhitelist(wifiP2pDevice.deviceAddress, wifiP2pDevice.deviceName);
                                // The device is added in memory before the store finishes, so
                                // further records from it while the store is pending already count
                                // as existing.
                                whitelisted.add(added);

                                // Persists the whole list, not only the new entry; success reports
                                // the addition as a Whitelist info.
                                subscription(
                                        meshObservable
                                                .storeWhitelisted(whitelisted)
                                                .subscribe(
                                                        new Consumer<List<MeshWhitelist>>() {
                                                            @Override
                                                            public void accept(List<MeshWhitelist> meshWhitelists) throws Throwable {
                                                                Whitelist whitelist = new Whitelist(String.format("Client [ mac address: %s, name: %s ] tries to connect with qr code token, added.", wifiP2pDevice.deviceAddress, wifiP2pDevice.deviceName));

                                                                info(whitelist);
                                                            }
                                                        },
                                                        new Consumer<Throwable>() {
                                                            // A failed store takes the device out of the in-memory
                                                            // list again, so its next record retries the store.
                                                            @Override
                                                            public void accept(Throwable throwable) throws Throwable {
                                                                whitelisted.remove(added);
                                                            }
                                                        }
                                                )
                                );
                            } else {
                                // A device advertising repeatedly is reported only on its first
                                // record.
                                if (!macAddressToIgnore.contains(wifiP2pDevice.deviceAddress)) {
                                    macAddressToIgnore.add(wifiP2pDevice.deviceAddress);

                                    Whitelist whitelist = new Whitelist(String.format("Client [ mac address: %s, name: %s ] is already whitelisted.", wifiP2pDevice.deviceAddress, wifiP2pDevice.deviceName));

                                    info(whitelist);
                                }
                            }
                        } else {
                            if (!macAddressToIgnore.contains(wifiP2pDevice.deviceAddress)) {
                                macAddressToIgnore.add(wifiP2pDevice.deviceAddress);

                                Whitelist whitelist = new Whitelist(String.format("Client [ mac address: %s, name: %s ] is not identified [ role: %s, token: %s ].", wifiP2pDevice.deviceAddress, wifiP2pDevice.deviceName, role, token));

                                info(whitelist);
                            }
                        }
                    } catch (Exception ignore) {

                    }
                }

                @Override
                protected void handleEvent(Event event) {
                    // Observers see the event before the base class handles it.
                    MeshViewModel.this.event.onNext(event);
                    super.handleEvent(event);
                }

                @Override
                protected void handleLocationPermission(boolean enabled, String[] permissions, int requestCode) {
                    // Permission and location prompts are not handled here; they are handed to the
                    // view through subjects.
                    requestPermissions.onNext(new RequestPermissions(enabled, permissions, requestCode));
                }

                @Override
                protected void handleLocationEnabled(boolean enabled) {
                    requestLocation.onNext(enabled);
                }
            };
        } else {
            // Client callbacks mirror the server's and add a disconnected state; discovered
            // services are ignored, so whitelisting happens only on the server side.
            connection = new Client(context.get(), locationManager) {
                @Override
                public void collecting() {
                    MeshViewModel.this.state.onNext(COLLECTING);
                }

                @Override
                public void propagating() {
                    MeshViewModel.this.state.onNext(PROPAGATING);
                }

                @Override
                public void logging() {
                    MeshViewModel.this.state.onNext(LOGGING);
                }

                @Override
                public void complete() {
                    messages.top.success.onNext(new ParameterizedMessage(R.string.mesh_sync_server_complete));
                    MeshViewModel.this.state.onNext("complete");
                }

                @Override
                public void disconnected() {
                    MeshViewModel.this.state.onNext(DISCONNECTED);
                }

                @Override
                protected void handleEvent(Event event) {
                    MeshViewModel.this.event.onNext(event);
                    super.handleEvent(event);
                }

                @Override
                protected void handleLocationPermission(boolean enabled, String[] permissions, int requestCode) {
                    requestPermissions.onNext(new RequestPermissions(enabled, permissions, requestCode));
                }

                @Override
                protected void handleLocationEnabled(boolean enabled) {
                    requestLocation.onNext(enabled);
                }

                @Override
                protected void handleService(String fullDomainName, WifiP2pDevice wifiP2pDevice, Map<String, String> txtRecordMap) {
                }
            };
        }

        // Every Info is relayed to the view first; Connection and Content items also update the
        // transfer flags used for the incomplete-transfer warning.
        subscription(
                connection
                        .info
                        .subscribe(
                                new Consumer<Info>() {
                                    @Override
                                    public void accept(Info info) throws Throwable {
                                        MeshViewModel.this.info.onNext(info);

                                        // Fully qualified because the imported mesh.Connection
                                        // type already uses the simple name; the local variable
                                        // also shadows the connection field.
                                        if (info instanceof de.dortevo.university.mobile.languageapplication.mesh.info.Connection) {
                                            de.dortevo.university.mobile.languageapplication.mesh.info.Connection connection = (de.dortevo.university.mobile.languageapplication.mesh.info.Connection) info;

                                            // Warns only when the link goes off after some Content
                                            // arrived and the latest Content's state was not
                                            // "complete"; a complete Content followed by a drop
                                            // stays silent.
                                            if (
                                                    !connection.on &&
                                                            contentTransferStarted &&
                                                            !contentTransferComplete
                                            ) {
                                                messages.top.warning.onNext(new ParameterizedMessage(R.string.mesh_sync_content_incomplete));
                                            }
                                        } else if (info instanceof Content) {
                                            Content content = (Content) info;

                                            contentTransferStarted = true;
                                            // Recomputed on each Content, so a non-complete
                                            // Content arriving after a complete one clears the
                                            // flag again.
                                            contentTransferComplete = content.state.equals("complete");
                                        }
                                    }
                                }
                        )
        );

        // Asynchronous: setConfiguration reaches the connection only after both fetches succeed,
        // which can be later than the onCreate and addLocalService calls below.
        loadMeshConfiguration();

        connection.onCreate();
        // The server advertises only its role; a client also advertises its key as the token that
        // the server's handleService compares.
        connection.addLocalService(
                new HashMap<String, String>() {{
                    put("role", role);

                    if (!role.equals("server")) {
                        put("token", Integer.toString(autoWhitelistKey));
                    }
                }}
        );

        // Emitted right away, whether or not the configuration load has finished or will succeed.
        next.onNext(SplashScreenActivity.class);

        if (role.equals("client")) {
            checkLocalFilesUsage();
        }
    }

    /**
     * Like onPause and onDestroy, this forwards to the connection, so initialize must have
     * assigned one first or the call fails on null.
     */
    @Override
    public void onResume() {
        super.onResume();

        connection.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        connection.onPause();
    }

    public void onDestroy() {
        connection.onDestroy();
    }

    /**
     * Derived from the connection's type rather than the role string, so any non-Server connection
     * reports "client", including one built for some other role.
     */
    public String getRole() {
        String role;

        if (connection instanceof Server) {
            role = "server";
        } else {
            role = "client";
        }

        return role;
    }

    /**
     * Does nothing on a client.
     */
    public void advanceToNextState() {
        if (connection instanceof Server) {
            ((Server) connection).advanceToNextState();
        }
    }

    /**
     * Does nothing on a server.
     */
    public void flushLocalFilesOnImport() {
        if (connection instanceof Client) {
            ((Client) connection).flushLocalFilesOnImport();
        }
    }

    /**
     * Totals the lengths of all local files and compares them with the free space of the data
     * partition; only clients run it.
     */
    private void checkLocalFilesUsage() {
        subscription(
                assetsObservable
                        .fetchAllLocalFiles()
                        .flatMap(new Function<List<String>, MaybeSource<List<Long>>>() {
                            @Override
                            public MaybeSource<List<Long>> apply(List<String> paths) throws Throwable {
                                // One Maybe per path, each reading the length on the io scheduler;
                                // File.length returns 0 for a file that does not exist.
                                List<Maybe<Long>> lengths = new ArrayList<>();

                                for (final String path: paths) {
                                    lengths.add(
                                            Maybe
                                                    .fromCallable(new Callable<Long>() {
                                                        @Override
                                                        public Long call() throws Exception {
                                                            File file = new File(path);

                                                            return file.length();
                                                        }
                                                    })
                                                    .subscribeOn(Schedulers.io())
                                    );
                                }

                                // concat subscribes to the sources one after another and keeps
                                // path order; an empty path list gives an empty list, so used
                                // becomes 0.
                                return Maybe
                                        .concat(lengths)
                                        .toList()
                                        .toMaybe();
                            }
                        })
                        .flatMap(new Function<List<Long>, MaybeSource<Long>>() {
                            @Override
                            public MaybeSource<Long> apply(List<Long> lengths) throws Throwable {
                                // Plain sum, for example 300 + 400 = 700.
                                long used = 0;

                                for (long length: lengths) {
                                    used += length;
                                }

                                return Maybe.just(used);
                            }
                        })
                        .subscribe(
                                new Consumer<Long>() {
                                    @Override
                                    public void accept(Long used) throws Throwable {
                                        StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());

                                        // Free space is available blocks times block size; 1000
                                        // blocks of 4096 give 4096000.
                                        long free = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
                                        // Used 700 against free 1000 gives 0.7 > 0.60, so the
                                        // flush is offered. With free 0 the double division gives
                                        // Infinity (offer) when used is positive, or NaN (no
                                        // offer) when used is 0.
                                        boolean offerAutoFlush = ((double) used / free) > 0.60;

                                        localFileUsage.onNext(new LocalFileUsage(used, free, offerAutoFlush));
                                    }
                                },
                                new Consumer<Throwable>() {
                                    // Failures are swallowed, and no usage value is emitted in
                                    // that case.
                                    @Override
                                    public void accept(Throwable throwable) throws Throwable {
                                    }
                                }
                        )
        );
    }

    /**
     * Fetches the settings, then the whitelist, keeping the settings in an AtomicReference because
     * the second stage only receives the list. If fetchSettings completes without a value, neither
     * consumer runs: state stays "loading" and no configuration is set.
     */
    private void loadMeshConfiguration() {
        final AtomicReference<MeshSettings> meshSettingsReference = new AtomicReference<>();
        final AtomicReference<List<MeshWhitelist>> whitelistedReference = new AtomicReference<>();

        subscription(
                meshObservable
                        .fetchSettings()
                        .flatMap(new Function<MeshSettings, MaybeSource<List<MeshWhitelist>>>() {
                            @Override
                            public MaybeSource<List<MeshWhitelist>> apply(MeshSettings meshSettings) throws Throwable {
                                meshSettingsReference.set(meshSettings);

                                return meshObservable.fetchWhitelisted();
                            }
                        })
                        .subscribe(
                                new Consumer<List<MeshWhitelist>>() {
                                    @Override
                                    public void accept(List<MeshWhitelist> whitelisted) throws Throwable {
                                        // Stored so that handleService edits the same list object
                                        // that goes into the Configuration below.
                                        MeshViewModel.this.whitelisted = whitelisted;

                                        MeshViewModel.this.state.onNext("ready");

                                        whitelistedReference.set(whitelisted);

                                        // Emitted as the number of lifecycle states times 4800;
                                        // five states, for example, give 24000.
                                        autostopIn.onNext(LifecycleHandler.STATES.size() * 4800);

                                        connection.setConfiguration(
                                                new Configuration(
                                                        meshSettingsReference.get(),
                                                        whitelistedReference.get()
                                                )
                                        );
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Throwable {
                                        // A failure in either fetch lands here, and the connection
                                        // is then never given a configuration.
                                        messages.top.error.onNext(new ParameterizedMessage(R.string.mesh_error_loading_configuration));

                                        MeshViewModel.this.state.onNext("error");
                                    }
                                }
                        )
        );
    }

    private void generateRandomWhitelistKey() {
        // The bound of 100000 gives keys from 0 to 99999, stored for token checks and also
        // published on random.
        int random = new SecureRandom().nextInt(100000);

        autoWhitelistKey = random;
        this.random.onNext(random);
    }
}
