/*
 * Backs the teacher screen that runs a mesh sync server, lists whitelisted devices and lists
 * content files present on this device. initialize() creates an anonymous Server subclass whose
 * lifecycle callbacks record currentState and push state names and per-device statuses into
 * PublishSubjects that the view subscribes to. Mesh settings and the whitelist are fetched from
 * MeshObservable and turned into DeviceItem lists that keep each device's earlier status. Together
 * they are also handed to the server as a Configuration. initialize() must run before any other
 * public method, because it creates server. The device-status helpers rely on currentDevices
 * having been filled by a configuration load.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshSettings;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshWhitelist;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.data.tools.Languages;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.LocationManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.LocalPreferenceManager;
import de.dortevo.university.mobile.languageapplication.mesh.Configuration;
import de.dortevo.university.mobile.languageapplication.mesh.Server;
import de.dortevo.university.mobile.languageapplication.mesh.info.Connection;
import de.dortevo.university.mobile.languageapplication.mesh.info.Content;
import de.dortevo.university.mobile.languageapplication.mesh.info.Info;
import de.dortevo.university.mobile.languageapplication.mesh.lifecycle.LifecycleHandler;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsContentAnalysisObservable;
import de.dortevo.university.mobile.languageapplication.observable.mesh.MeshObservable;
import de.dortevo.university.mobile.languageapplication.protokol.event.Event;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.common.RequestPermissions;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.deviceslist.DeviceItem;
import de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.fileslist.FileItem;
import de.dortevo.university.mobile.languageapplication.ui.teachermeshautowhitelist.TeacherMeshAutoWhitelistActivity;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class TeacherManageDevicesViewModel extends BaseViewModel {
    /**
     * Static, so it is shared by every instance; only the peer-status loop in handlePeers
     * synchronizes on it.
     */
    private static final Object lock = new Object();

    /**
     * Lifecycle names stored in currentState and emitted on state; state also emits plain literals
     * such as "loading", "ready", "complete", "error" and "redirect".
     */
    public final static String LOGGING = "logging";
    public final static String COLLECTING = "collecting";
    public final static String PROPAGATING = "propagating";
    public final static String INITIALIZING = "initializing";
    public final static String DISCONNECTED = "disconnected";

    final AssetsContentAnalysisObservable assetsContentAnalysisObservable;
    final MeshObservable meshObservable;
    /**
     * Held weakly, so this object does not keep the context alive; get() can return null once the
     * context is collected.
     */
    private final WeakReference<Context> context;
    private final LocalPreferenceManager localPreferenceManager;
    private final LocationManager locationManager;

    /**
     * Emits screen state names; the view reacts to each string, so new values must match what it
     * expects.
     */
    public final PublishSubject<String> state = PublishSubject.create();

    public final PublishSubject<Class<? extends AppCompatActivity>> next = PublishSubject.create();
    public final PublishSubject<RequestPermissions> requestPermissions = PublishSubject.create();
    public final PublishSubject<Boolean> requestLocation = PublishSubject.create();
    public final PublishSubject<Event> event = PublishSubject.create();
    /**
     * Emitted on every successful configuration load as LifecycleHandler.STATES.size() * 4800,
     * e.g. 5 states give 24000.
     */
    public final PublishSubject<Integer> autostopIn = PublishSubject.create();
    public final PublishSubject<Info> info = PublishSubject.create();
    public final PublishSubject<DeviceItem> device = PublishSubject.create();
    public final PublishSubject<List<DeviceItem>> devices = PublishSubject.create();
    public final PublishSubject<List<FileItem>> fileItems = PublishSubject.create();
    public final PublishSubject<Boolean> isMeshNetDeprecationPopupShown = PublishSubject.create();

    /**
     * Both flags are set from Content info and read when a Connection info reports off, to warn
     * about a transfer that stopped partway.
     */
    private boolean contentTransferStarted;
    private boolean contentTransferComplete;

    private Server server;
    /**
     * Set only by the server callbacks below; markDevice and handlePeers compare it to pick device
     * statuses.
     */
    private String currentState;

    private List<String> macAddressToIgnore = new ArrayList<>();

    /**
     * Per-state key/value settings; for example, "propagate" maps to {"flushLocalFiles": "yes"}.
     * The whole map is passed to the server on every change.
     */
    private Map<String, Map<String, String>> stateParameters = new HashMap<>();

    /**
     * Rebuilt on every whitelist fetch; the server callbacks change the statuses of its items in
     * place and then re-emit the list.
     */
    private List<DeviceItem> currentDevices;
    private List<MeshWhitelist> whitelisted;

    public TeacherManageDevicesViewModel() {
        this(
                Fi.get(AssetsContentAnalysisObservable.class),
                Fi.get(MeshObservable.class),
                Fi.get(ApplicationContext.class),
                Fi.get(LocalPreferenceManager.class),
                Fi.get(LocationManager.class)
        );
    }

    /**
     * Only stores dependencies, with the context held weakly; nothing starts until initialize() is
     * called.
     */
    public TeacherManageDevicesViewModel(
            AssetsContentAnalysisObservable assetsContentAnalysisObservable,
            MeshObservable meshObservable,
            Context context,
            LocalPreferenceManager localPreferenceManager,
            LocationManager locationManager
    ) {
        this.assetsContentAnalysisObservable = assetsContentAnalysisObservable;
        this.meshObservable = meshObservable;
        this.context = new WeakReference<>(context);
        this.localPreferenceManager = localPreferenceManager;
        this.locationManager = locationManager;
    }

    public void initialize() {
        // Emitted first, so the view shows loading until loadMeshConfiguration emits "ready" or
        // "error".
        state.onNext("loading");
        // Each overridden callback turns a server event into a state emission or a device status
        // change; server calls them as the mesh lifecycle moves on.
        server = new Server(context.get(), locationManager) {
            @Override
            public void initializing() {
                currentState = INITIALIZING;
                state.onNext(INITIALIZING);
            }

            @Override
            public void collecting() {
                currentState = COLLECTING;
                state.onNext(COLLECTING);
                // Passing null resets every device and marks each as "waiting", since no MAC
                // equals null.
                markDevice(null);
            }

            @Override
            public void propagating() {
                currentState = PROPAGATING;
                state.onNext(PROPAGATING);
                markDevice(null);
            }

            @Override
            public void logging() {
                currentState = LOGGING;
                state.onNext(LOGGING);
            }

            @Override
            public void stated(String macAddress) {
                // The server reports that this device has reached its state; the item becomes
                // "stated" unless it was skipped.
                stateDevice(macAddress);
            }

            @Override
            public void identified(String macAddress) {
                // The identified device becomes "sending" while collecting or "receiving" while
                // propagating; the others are only reset.
                markDevice(macAddress);
            }

            @Override
            public void disconnected(String macAddress) {

            }

            @Override
            public void complete() {
                // Shows a success message before switching state, so the message appears together
                // with the completed view.
                messages.top.success.onNext(new ParameterizedMessage(R.string.mesh_sync_server_complete));
                currentState = "complete";
                state.onNext("complete");
            }

            @Override
            protected void handlePeers(Collection<WifiP2pDevice> peers) {
                // Base peer handling runs first. Then, only while initializing, each whitelisted
                // device is marked online if its MAC is among the peers and offline otherwise.
                // Example: whitelist A, B and peers {B} give A offline, B online.
                super.handlePeers(peers);

                if (currentState.equals(INITIALIZING) && currentDevices != null) {
                    // Serializes status updates on the shared list, since peer callbacks and other
                    // status writes can overlap.
                    synchronized (lock) {
                        for (DeviceItem deviceItem : currentDevices) {
                            deviceItem.status = "offline";

                            for (WifiP2pDevice wifiP2pDevice : peers) {
                                if (deviceItem.macAddress.equals(wifiP2pDevice.deviceAddress)) {
                                    deviceItem.status = "online";

                                    break;
                                }
                            }
                        }

                        devices.onNext(currentDevices);
                    }
                }
            }

            @Override
            protected void handleService(String instanceName, WifiP2pDevice device, Map<String, String> settings) {

            }

            @Override
            protected void handleEvent(Event _event) {
                // Forwarded to the view before the base class handles it, so subscribers see the
                // event first.
                event.onNext(_event);

                super.handleEvent(_event);
            }

            @Override
            protected void handleLocationPermission(boolean isMissing, String[] missingPermissions, int requestCode) {
                // The view, not the server, asks the user for the missing permissions, using the
                // given request code.
                requestPermissions.onNext(new RequestPermissions(isMissing, missingPermissions, requestCode));
            }

            @Override
            protected void handleLocationEnabled(boolean isLocationEnabled) {
                requestLocation.onNext(isLocationEnabled);
            }
        };

        // Every Info is relayed to the view, and transfer progress is tracked from it. Example: a
        // Content info whose state is not "complete" sets started=true, complete=false. A later
        // Connection with on=false then shows the incomplete-content warning.
        subscription(server.info
                .subscribe(new Consumer<Info>() {
                    @Override
                    public void accept(Info _info) {
                        info.onNext(_info);

                        if (_info instanceof Connection) {
                            if (!((Connection) _info).on && contentTransferStarted && !contentTransferComplete) {
                                messages.top.warning.onNext(new ParameterizedMessage(R.string.mesh_sync_content_incomplete));
                            }
                        } else if (_info instanceof Content) {
                            Content contentInfo = (Content) _info;
                            contentTransferStarted = true;
                            // Reflects only the latest Content info, so a later non-complete state
                            // clears an earlier completion.
                            contentTransferComplete = contentInfo.state.equals("complete");
                        }
                    }
                })
        );

        // Configuration, file list and popup flag are started before server.onCreate(), so
        // callbacks and the info subscription exist before the server begins work.
        loadMeshConfiguration();
        initializePartialFileStructure();
        initializeMeshNetDeprecationPopupShown();

        server.onCreate();
    }

    @Override
    public void onResume() {
        // Configuration is reloaded on every resume, so the device list and the server
        // configuration match the stored whitelist and settings again.
        server.onResume();

        loadMeshConfiguration();
    }

    @Override
    public void onPause() {
        // The base pause runs before the server is paused.
        super.onPause();

        server.onPause();
    }

    public void onDestroy() {
        server.onDestroy();
    }

    public void advanceToNextState() {
        server.advanceToNextState();
    }

    public void setContentZipFiles(List<File> contentZipFiles) {
        server.setContentZipFiles(contentZipFiles);
    }

    /**
     * Clearing drops every state parameter, not only flushLocalFiles, and pushes the empty map to
     * the server.
     */
    public void setFlushLocalFiles(boolean flush) {
        if (flush) {
            setStateParameters("propagate", "flushLocalFiles", "yes");
        } else {
            clearStateParameters();
        }
    }

    /**
     * Deletes the first whitelist entry with this MAC, fetches the whitelist again and rebuilds
     * the device list. It then reloads the full configuration so the server stops seeing the
     * device. If no entry matches, nothing happens. whitelisted must already be loaded.
     */
    public void remove(String macAddress) {
        for (MeshWhitelist whitelist : whitelisted) {
            if (whitelist.macAddress.equals(macAddress)) {
                subscription(meshObservable
                        .deleteWhitelist(whitelist)
                        .flatMap(new Function<MeshWhitelist, MaybeSource<List<MeshWhitelist>>>() {
                            @Override
                            public MaybeSource<List<MeshWhitelist>> apply(MeshWhitelist meshWhitelist) throws Exception {
                                return meshObservable.fetchWhitelisted();
                            }
                        })
                        .subscribe(new Consumer<List<MeshWhitelist>>() {
                            @Override
                            public void accept(List<MeshWhitelist> meshWhitelists) {
                                whitelisted = meshWhitelists;

                                // A copy of the old items lets statuses carry over by MAC; the
                                // removed device simply drops out of the new list.
                                List<DeviceItem> oldDevices = new ArrayList<>(currentDevices);
                                currentDevices = new ArrayList<>();
                                for (MeshWhitelist meshWhitelist : meshWhitelists) {
                                    String status = "offline";

                                    for (DeviceItem deviceItem : oldDevices) {
                                        if (deviceItem.macAddress.equals(meshWhitelist.macAddress)) {
                                            status = deviceItem.status;
                                        }
                                    }

                                    currentDevices.add(new DeviceItem(meshWhitelist.name, meshWhitelist.macAddress, status));
                                }

                                devices.onNext(currentDevices);

                                loadMeshConfiguration();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                messages.top.error.onNext(new ParameterizedMessage(R.string.mesh_error_loading_configuration));
                                state.onNext("error");
                            }
                        })
                );

                break;
            }
        }
    }

    /**
     * Marks the device skipped locally and reports it to the server as stated, so the server stops
     * waiting for it. Then it lets the server advance if every device is now accounted for.
     */
    public void skip(String macAddress) {
        skipDevice(macAddress);
        server.state(macAddress);
        server.advanceToNextStateIfCanComplete();
    }

    /**
     * Emits the activity to open, then "redirect" so the view can navigate.
     */
    public void meshAutoWhitelist() {
        next.onNext(TeacherMeshAutoWhitelistActivity.class);
        state.onNext("redirect");
    }

    /**
     * Gets or creates the map for the state and adds the key. The whole map of maps is then
     * re-sent, so the server always receives every state's parameters together.
     */
    private void setStateParameters(String state, String key, String value) {
        Map<String, String> parameters = stateParameters.get(state);

        if (parameters == null) {
            parameters = new HashMap<>();
        }

        parameters.put(key, value);

        stateParameters.put(state, parameters);
        server.setStateParameters(stateParameters);
    }

    private void clearStateParameters() {
        stateParameters.clear();
        server.setStateParameters(stateParameters);
    }

    /**
     * Fetches settings, then the whitelist, as one chain; any failure in either step emits the
     * error message and "error". The AtomicReferences carry settings across the flatMap, because
     * anonymous classes can only capture effectively final variables.
     */
    private void loadMeshConfiguration() {
        final AtomicReference<MeshSettings> meshSettingsAtomicReference = new AtomicReference<>();
        final AtomicReference<List<MeshWhitelist>> meshWhitelistedAtomicReference = new AtomicReference<>();

        subscription(meshObservable
                .fetchSettings()
                .flatMap(new Function<MeshSettings, MaybeSource<List<MeshWhitelist>>>() {
                    @Override
                    public MaybeSource<List<MeshWhitelist>> apply(MeshSettings meshSettings) throws Exception {
                        meshSettingsAtomicReference.set(meshSettings);

                        return meshObservable.fetchWhitelisted();
                    }
                })
                .subscribe(new Consumer<List<MeshWhitelist>>() {
                    @Override
                    public void accept(List<MeshWhitelist> meshWhitelists) {
                        whitelisted = meshWhitelists;

                        // Empty on the first load, so every device then starts as "offline".
                        List<DeviceItem> oldDevices = new ArrayList<>();
                        if (currentDevices != null) {
                            oldDevices = new ArrayList<>(currentDevices);
                        }

                        currentDevices = new ArrayList<>();
                        for (MeshWhitelist meshWhitelist : meshWhitelists) {
                            // Defaults to offline. If the old list holds the MAC more than once,
                            // the last match's status wins.
                            String status = "offline";

                            for (DeviceItem deviceItem : oldDevices) {
                                if (deviceItem.macAddress.equals(meshWhitelist.macAddress)) {
                                    status = deviceItem.status;
                                }
                            }

                            currentDevices.add(new DeviceItem(meshWhitelist.name, meshWhitelist.macAddress, status));
                        }

                        devices.onNext(currentDevices);

                        // Emitted on every load, including the reload on each resume and after a
                        // removal.
                        state.onNext("ready");
                        meshWhitelistedAtomicReference.set(meshWhitelists);

                        autostopIn.onNext(LifecycleHandler.STATES.size() * 4800);

                        // The server gets the new configuration only after the view has the
                        // updated list.
                        server.setConfiguration(new Configuration(meshSettingsAtomicReference.get(), meshWhitelistedAtomicReference.get()));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        messages.top.error.onNext(new ParameterizedMessage(R.string.mesh_error_loading_configuration));
                        state.onNext("error");
                    }
                })
        );
    }

    /**
     * Builds a flat list of file items: each subject item is followed by the items for its
     * chapters. Only content units whose offline zip exists on disk count. Example: chapter 1 with
     * 2 existing files and chapter 2 with none give one subject item with 2 files, then one
     * chapter 1 item. Subjects with no existing files are left out.
     */
    private void initializePartialFileStructure() {
        subscription(assetsContentAnalysisObservable
                .fetchContentStructureWithExistingLocalFiles()
                .subscribe(new Consumer<List<Subject>>() {
                    @Override
                    public void accept(List<Subject> subjects) throws Exception {
                        List<FileItem> fileItems = new ArrayList<>();

                        for (Subject subject : subjects) {
                            List<File> subjectFiles = new ArrayList<>();
                            List<FileItem> chapterFileItemList = new ArrayList<>();

                            if (subject.chapters != null) {
                                for (Chapter chapter : subject.chapters) {
                                    List<FileItem> subChapterFileItemList = new ArrayList<>();
                                    List<File> chapterFiles = new ArrayList<>();

                                    if (chapter.contentUnits != null) {
                                        for (ContentUnit contentUnit : chapter.contentUnits) {
                                            // Resolves the offline location of the unit's zipped
                                            // content under the context's file stream path.
                                            File file = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFileStreamPath(
                                                    TeacherManageDevicesViewModel.this.context.get(),
                                                    Assets.offlineAssetPath(contentUnit.zippedContentUrl)
                                            );

                                            if (file.exists()) {
                                                chapterFiles.add(file);
                                                subjectFiles.add(file);
                                            }
                                        }
                                    }

                                    // Chapters without any local file get no item.
                                    if (chapterFiles.size() > 0) {
                                        chapterFileItemList.add(new FileItem(Languages.getPredefinedContentLanguage(subject.language), subject, chapter, null, chapterFiles));
                                        chapterFileItemList.addAll(subChapterFileItemList);
                                    }
                                }
                            }

                            if (subjectFiles.size() > 0) {
                                fileItems.add(new FileItem(Languages.getPredefinedContentLanguage(subject.language), subject, null, null, subjectFiles));
                                fileItems.addAll(chapterFileItemList);
                            }
                        }

                        TeacherManageDevicesViewModel.this.fileItems.onNext(fileItems);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Failures are only printed; fileItems emits nothing in that case.
                        throwable.printStackTrace();
                    }
                }));
    }

    /**
     * While the stored count is below 10, emits true on even counts (0, 2, 4, ...) and false on
     * odd ones, then calls showMeshNetDeprecationPopup. At 10 or more, nothing is emitted.
     */
    private void initializeMeshNetDeprecationPopupShown() {
        int meshNetDeprecationPopupShows = localPreferenceManager.getMeshNetDeprecationPopupShows();

        if (meshNetDeprecationPopupShows < 10) {
            isMeshNetDeprecationPopupShown.onNext(meshNetDeprecationPopupShows % 2 == 0);

            localPreferenceManager.showMeshNetDeprecationPopup();
        }
    }

    /**
     * Resets every item first. A matching MAC gets a status from currentState: "sending" when
     * collecting, "receiving" when propagating, else "undefined". That item alone is emitted on
     * device. With a null MAC, every item becomes "waiting". The full list is always re-emitted
     * afterwards.
     */
    private void markDevice(String macAddress) {
        for (DeviceItem deviceItem : currentDevices) {
            deviceItem.reset();

            if (deviceItem.macAddress.equals(macAddress)) {
                if (currentState.equals(COLLECTING)) {
                    deviceItem.status = "sending";
                } else if (currentState.equals(PROPAGATING)) {
                    deviceItem.status = "receiving";
                } else {
                    deviceItem.status = "undefined";
                }

                device.onNext(deviceItem);
            } else {
                if (macAddress == null) {
                    deviceItem.status = "waiting";
                }
            }
        }

        devices.onNext(currentDevices);
    }

    /**
     * A skipped device stays "skipped" when the server later reports it stated, so the user's skip
     * stays visible. Only the first match is changed, and the list is emitted even when nothing
     * matches.
     */
    private void stateDevice(String macAddress) {
        for (DeviceItem deviceItem : currentDevices) {
            if (deviceItem.macAddress.equals(macAddress)) {
                if (!deviceItem.status.equals("skipped")) {
                    deviceItem.status = "stated";
                }

                device.onNext(deviceItem);
                break;
            }
        }

        devices.onNext(currentDevices);
    }

    /**
     * Only the first item with this MAC is marked; the full list is re-emitted even when nothing
     * matches.
     */
    private void skipDevice(String macAddress) {
        for (DeviceItem deviceItem : currentDevices) {
            if (deviceItem.macAddress.equals(macAddress)) {
                deviceItem.status = "skipped";

                device.onNext(deviceItem);
                break;
            }
        }

        devices.onNext(currentDevices);
    }
}
