/*
 * Manages the teacher's mesh whitelist screen. It loads stored whitelist entries through
 * meshObservable and shows them as rows that start offline. Peer results from a Spectator
 * connection then mark rows online or offline, or append peers that are not whitelisted. Fresh
 * fetches go out on whitelistedFresh and peer merges on whitelisted, while add and remove change
 * storage and then reload. initialize must run first, since it creates the connection and both
 * lists, and a shared lock keeps peer merging and fetch completion from touching the lists at the
 * same time.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshwhitelist;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshWhitelist;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.LocationManager;
import de.dortevo.university.mobile.languageapplication.mesh.Connection;
import de.dortevo.university.mobile.languageapplication.mesh.Spectator;
import de.dortevo.university.mobile.languageapplication.observable.mesh.MeshObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.common.RequestPermissions;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.teachermeshwhitelist.list.WhitelistItem;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class TeacherMeshWhitelistViewModel extends BaseViewModel {

    /**
     * Held weakly so this view model does not keep the context reachable on its own; get() returns
     * null once it has been collected.
     */
    private final WeakReference<Context> context;
    /**
     * Null until initialize, so onResume, onPause, onDestroy and restartWifi throw a
     * NullPointerException if they are called before it.
     */
    private Connection connection;

    private final LocationManager locationManager;

    /**
     * Carries the screen states "loading", "ready" and "error" as plain strings.
     */
    public final PublishSubject<String> state;
    public final PublishSubject<RequestPermissions> requestPermissions;
    public final PublishSubject<Boolean> requestLocation;
    /**
     * Emits the mutable currentlyWhitelisted instance itself after each peer merge, so later
     * merges change the list that subscribers already hold.
     */
    public final PublishSubject<List<WhitelistItem>> whitelisted;
    /**
     * Emits a newly built list after each successful fetch, which replaces every row, including
     * any unknown peers that were appended.
     */
    public final PublishSubject<List<WhitelistItem>> whitelistedFresh;

    /**
     * Stored entries from the last fetch; remove searches here, and peer merging uses it to decide
     * whether a device is whitelisted.
     */
    private List<MeshWhitelist> locallyWhitelisted;
    /**
     * Displayed rows, in fetch order, with unknown peers appended at the end; this is always
     * replaced together with locallyWhitelisted under the lock.
     */
    private List<WhitelistItem> currentlyWhitelisted;

    private final MeshObservable meshObservable;

    /**
     * Static, so every instance of this view model shares one lock.
     */
    private static final Object lock = new Object();

    /**
     * Resolves the three collaborators through Fi and delegates to the explicit constructor, which
     * tests can call directly.
     */
    public TeacherMeshWhitelistViewModel() {
        this(
                Fi.get(MeshObservable.class),
                Fi.get(ApplicationContext.class),
                Fi.get(LocationManager.class)
        );
    }

    public TeacherMeshWhitelistViewModel(
            final MeshObservable meshObservable,
            final Context context,
            final LocationManager locationManager
    ) {
        this.meshObservable = meshObservable;
        this.context = new WeakReference<>(context);
        this.locationManager = locationManager;

        this.state = PublishSubject.create();
        this.requestPermissions = PublishSubject.create();
        this.requestLocation = PublishSubject.create();
        this.whitelisted = PublishSubject.create();
        this.whitelistedFresh = PublishSubject.create();
    }

    /**
     * Emits "loading" and then "ready" at once; loadWhitelist then emits "loading" again and
     * "ready" when its fetch completes.
     */
    public void initialize() {
        state.onNext("loading");

        state.onNext("ready");

        // Created before the connection exists, so a peer callback that arrives before the first
        // fetch finishes iterates empty lists instead of null.
        locallyWhitelisted = new ArrayList<>();
        currentlyWhitelisted = new ArrayList<>();

        connection = new Spectator(
                context.get(),
                locationManager
        ) {

            @Override
            protected void handleLocationPermission(boolean granted, String[] permissions, int requestCode) {
                requestPermissions.onNext(new RequestPermissions(granted, permissions, requestCode));
            }

            @Override
            protected void handleLocationEnabled(boolean enabled) {
                requestLocation.onNext(enabled);
            }

            @Override
            protected void handlePeers(Collection<WifiP2pDevice> peers) {
                // Synchronizes with the fetch callback in loadWhitelist, which swaps both lists.
                synchronized (lock) {
                    // whitelisted peers go online, unknown peers are appended
                    for (final WifiP2pDevice device : peers) {
                        // Devices are matched by deviceAddress against the stored macAddress. For
                        // example, with stored entries A and B and peers A and C, row A becomes
                        // online, C is appended as unknown, and B is left alone.
                        MeshWhitelist meshWhitelist = null;
                        for (final MeshWhitelist item : locallyWhitelisted) {
                            if (item.macAddress.equals(device.deviceAddress)) {
                                meshWhitelist = item;
                                break;
                            }
                        }

                        if (meshWhitelist != null) {
                            for (final WhitelistItem whitelistItem : currentlyWhitelisted) {
                                if (whitelistItem.macAddress.equals(device.deviceAddress)) {
                                    whitelistItem.status = WhitelistItem.STATUS_ONLINE;
                                    break;
                                }
                            }
                        } else {
                            // An unknown peer that already has a row keeps that single row until
                            // the next fetch replaces the list.
                            boolean shown = false;
                            for (final WhitelistItem whitelistItem : currentlyWhitelisted) {
                                if (whitelistItem.macAddress.equals(device.deviceAddress)) {
                                    shown = true;
                                    break;
                                }
                            }
                            if (!shown) {
                                currentlyWhitelisted.add(new WhitelistItem(device.deviceAddress, device.deviceName, WhitelistItem.STATUS_UNKNOWN));
                            }
                        }
                    }

                    // online items no longer among the peers go offline
                    for (final WhitelistItem item : currentlyWhitelisted) {
                        boolean stillThere = false;
                        for (final WifiP2pDevice device : peers) {
                            if (item.macAddress.equals(device.deviceAddress)) {
                                stillThere = true;
                                break;
                            }

                        }

                        // Only online rows are downgraded: in the example, B was already offline
                        // and stays offline, and an unknown row whose peer disappears keeps the
                        // unknown status.
                        if (!stillThere && item.status.equals(WhitelistItem.STATUS_ONLINE)) {
                            item.status = WhitelistItem.STATUS_OFFLINE;
                        }
                    }

                    whitelisted.onNext(currentlyWhitelisted);
                }
            }

            @Override
            protected void handleService(String fullDomainName, WifiP2pDevice wifiP2pDevice, Map<String, String> txtRecordMap) {}

        };
        // Starts the connection before the first fetch, so peer callbacks can arrive while
        // loadWhitelist is still pending.
        connection.onCreate();

        loadWhitelist();
    }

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
     * Stores a one-entry list and reloads on success; a failure publishes the store error message
     * and the "error" state without reloading.
     */
    public void add(final String macAddress, final String name) {
        subscription(
                meshObservable.storeWhitelisted(
                        new ArrayList<MeshWhitelist>() {{
                            add(new MeshWhitelist(macAddress, name));
                        }}
                ).subscribe(
                        new Consumer<List<MeshWhitelist>>() {
                            @Override
                            public void accept(List<MeshWhitelist> meshWhitelists) {
                                loadWhitelist();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                messages.top.error.onNext(new ParameterizedMessage(R.string.teacher_mesh_whitelist_store_error));
                                state.onNext("error");
                            }
                        }
                )
        );
    }

    /**
     * Looks up the stored entry by address. With no match, nothing is deleted or emitted;
     * otherwise only the first match is deleted, and a reload follows success.
     */
    public void remove(final String macAddress) {
        for (final MeshWhitelist item : locallyWhitelisted) {
            if (item.macAddress.equals(macAddress)) {
                subscription(
                        meshObservable.deleteWhitelist(item).subscribe(
                                new Consumer<MeshWhitelist>() {
                                    @Override
                                    public void accept(MeshWhitelist meshWhitelists) {
                                        loadWhitelist();
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        messages.top.error.onNext(new ParameterizedMessage(R.string.teacher_mesh_whitelist_store_error));
                                        state.onNext("error");
                                    }
                                }
                        )
                );

                break;
            }
        }
    }

    public void restartWifi() {
        connection.restartWifi();
    }

    /**
     * Fetches all stored entries and rebuilds the rows. Every row starts offline, so statuses stay
     * offline until the next peer merge marks them again.
     */
    private void loadWhitelist() {
        state.onNext("loading");

        subscription(
                meshObservable.fetchWhitelisted().subscribe(
                        new Consumer<List<MeshWhitelist>>() {
                            @Override
                            public void accept(final List<MeshWhitelist> fetched) {
                                synchronized (lock) {
                                    final List<WhitelistItem> fetchedForList = new ArrayList<>();

                                    for (final MeshWhitelist meshWhitelist : fetched) {
                                        fetchedForList.add(
                                                new WhitelistItem(
                                                        meshWhitelist.macAddress,
                                                        meshWhitelist.name,
                                                        WhitelistItem.STATUS_OFFLINE
                                                )
                                        );
                                    }

                                    // Both lists are assigned together inside the lock, so
                                    // handlePeers always sees a matching pair.
                                    locallyWhitelisted = fetched;
                                    currentlyWhitelisted = fetchedForList;
                                    whitelistedFresh.onNext(fetchedForList);
                                }

                                // Emitted outside the lock, after whitelistedFresh.
                                state.onNext("ready");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                messages.top.error.onNext(new ParameterizedMessage(R.string.teacher_mesh_whitelist_store_error));
                                state.onNext("error");
                            }
                        }
                )
        );
    }

}
