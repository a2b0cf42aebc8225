/*
 * Lets a teacher device trust other devices automatically. It draws a random key, advertises a
 * collector service over Wi-Fi P2P, and stores every device whose service record has role
 * spectator and a token equal to the key, unless it is already listed. handleService extends the
 * list loaded by loadMeshConfiguration and writes it back through meshObservable. The view gets
 * results only through the PublishSubject fields, so it must subscribe before initialize() to see
 * the key and the first states. initialize() must run before onResume, onPause or onDestroy, since
 * only it creates the connection.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshautowhitelist;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshSettings;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshWhitelist;
import de.dortevo.university.mobile.languageapplication.data.tools.Meshed;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.LocationManager;
import de.dortevo.university.mobile.languageapplication.mesh.Connection;
import de.dortevo.university.mobile.languageapplication.mesh.Spectator;
import de.dortevo.university.mobile.languageapplication.mesh.info.Whitelist;
import de.dortevo.university.mobile.languageapplication.observable.mesh.MeshObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.common.RequestPermissions;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.teachermeshwhitelist.TeacherMeshWhitelistActivity;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class TeacherMeshAutoWhitelistViewModel extends BaseViewModel {
    final MeshObservable meshObservable;
    private final WeakReference<Context> context;
    private final LocationManager locationManager;

    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;

    /**
     * Stays null until loadMeshConfiguration succeeds. After that, handleService mutates this same
     * list in place and passes it whole to storeWhitelisted.
     */
    private List<MeshWhitelist> whitelisted;

    /**
     * Holds addresses that have already produced a message or info entry, so repeated service
     * announcements from one device are reported only once per view model.
     */
    private List<String> macAddressToIgnore;

    private Connection connection;

    /**
     * Ranges from 0 to 99999 inclusive, and a device qualifies only if its token parses to exactly
     * this value.
     */
    private int autoWhitelistKey;

    public final PublishSubject<RequestPermissions> requestPermissions;
    public final PublishSubject<Boolean> requestLocation;

    /**
     * random carries the generated key. accepted carries each device whose store succeeded.
     * ignored carries a qualifying device found already on the list, and only the first time its
     * address is seen.
     */
    public final PublishSubject<Integer> random;
    public final PublishSubject<WifiP2pDevice> accepted;
    public final PublishSubject<WifiP2pDevice> ignored;

    public TeacherMeshAutoWhitelistViewModel() {
        this(Fi.get(MeshObservable.class), Fi.get(ApplicationContext.class), Fi.get(LocationManager.class));
    }

    public TeacherMeshAutoWhitelistViewModel(MeshObservable meshObservable, Context context, LocationManager locationManager) {
        this.meshObservable = meshObservable;
        this.context = new WeakReference<>(context);
        this.locationManager = locationManager;

        state = PublishSubject.create();
        next = PublishSubject.create();

        requestPermissions = PublishSubject.create();
        requestLocation = PublishSubject.create();

        random = PublishSubject.create();
        accepted = PublishSubject.create();
        ignored = PublishSubject.create();

        this.macAddressToIgnore = new ArrayList<>();
    }

    /**
     * Runs setup in a fixed order: it starts the whitelist load, draws and publishes the key,
     * creates and starts the connection, then advertises the collector service. "ready" and
     * MainActivity as next target are emitted at the end. A successful load also emits "ready", so
     * subscribers can see that state twice.
     */
    public void initialize() {
        state.onNext("loading");

        loadMeshConfiguration();
        generateRandomWhitelistKey();

        connection = new Spectator(context.get(), locationManager) {
            // Plain peer lists are ignored here, and devices are judged only by the service
            // records that reach handleService.
            @Override
            protected void handlePeers(Collection<WifiP2pDevice> peers) {
            }

            // Permission and location-enabled callbacks are only relayed to the view, which has to
            // act on them.
            @Override
            protected void handleLocationPermission(boolean state, String[] permissions, int requestCode) {
                requestPermissions.onNext(new RequestPermissions(
                        state, permissions, requestCode
                ));
            }

            @Override
            protected void handleLocationEnabled(boolean state) {
                requestLocation.onNext(state);
            }

            @Override
            protected void handleService(String instanceName, WifiP2pDevice device, Map<String, String> record) {
                try {
                    // role and token come from the remote service record. A missing role throws
                    // NullPointerException and a non-numeric token throws NumberFormatException.
                    // Both end in the catch below with no message, and the address is not added to
                    // macAddressToIgnore, so every later announcement is checked again.
                    String role = record.get("role");
                    String token = record.get("token");

                    // Suppose the key is 4217. A record {role=spectator, token="4217"} qualifies,
                    // and so does token "04217", because parseInt reads it as 4217. A token of
                    // "4218" or a role of "collector" goes to the unidentified branch.
                    if (
                            role.equals("spectator") &&
                                    Integer.parseInt(token) == autoWhitelistKey
                    ) {
                        // Only a device that Meshed.checkIfExists does not find in the loaded list
                        // by address and name gets added.
                        if (!Meshed.checkIfExists(device.deviceAddress, device.deviceName, whitelisted)) {
                            MeshWhitelist added = new MeshWhitelist(
                                    device.deviceAddress, device.deviceName
                            );
                            // The entry is added to the in-memory list before the store. Further
                            // announcements from the same device then take the already-listed
                            // branch instead of adding it a second time.
                            whitelisted.add(added);

                            // The whole list, not just the new entry, is handed to
                            // storeWhitelisted.
                            subscription(
                                    meshObservable.storeWhitelisted(whitelisted)
                                            .subscribe(new Consumer<List<MeshWhitelist>>() {
                                                           @Override
                                                           public void accept(List<MeshWhitelist> allWhitelisted) {
                                                               // On success the view gets a success message, a
                                                               // Whitelist entry naming the device goes to info(),
                                                               // and the device is emitted on accepted.
                                                               messages.top.success.onNext(new ParameterizedMessage(
                                                                       "Device %s added to trusted devices.",
                                                                       new Object[]{device.deviceName}
                                                               ));

                                                               Whitelist entity = new Whitelist(
                                                               String.format(
                                                                       "Client [ mac address: %s, name: %s ] " +
                                                                               "tries to connect with qr code token, added.",
                                                                       device.deviceAddress,
                                                                       device.deviceName
                                                               ));

                                                               info(entity);

                                                               accepted.onNext(device);

                                                               // Only recorded after the store succeeds. If the
                                                               // store fails, the device is taken out of the list again
                                                               // and an error message is shown.
                                                               macAddressToIgnore.add(device.deviceAddress);
                                                           }
                                                       }
                                            ,
                                                    new Consumer<Throwable>() {
                                                        @Override
                                                        public void accept(
                                                                Throwable error
                                                        ) {
                                                            // Removing the entry means a later announcement from
                                                            // the same device fails checkIfExists again and
                                                            // retries the store.
                                                            whitelisted.remove(added);
                                                            messages.top.error.onNext(new ParameterizedMessage(
                                                                    "Device %s could not be added to trusted devices.",
                                                                    new Object[]{device.deviceName}
                                                            ));
                                                        }
                                                    })
                            );
                        } else {
                            // A device whose store already succeeded is in macAddressToIgnore and
                            // stays silent here. Otherwise the already-trusted message, the info
                            // entry and the ignored event happen once per address.
                            if (!macAddressToIgnore.contains(device.deviceAddress)) {
                                macAddressToIgnore.add(device.deviceAddress);

                                messages.top.info.onNext(new ParameterizedMessage(
                                        "Device %s is already a trusted device.",
                                        new Object[]{device.deviceName}
                                ));

                                Whitelist entity = new Whitelist(
                                        String.format("Client [ mac address: %s, name: %s ] is already whitelisted.",
                                                device.deviceAddress, device.deviceName));

                                info(entity);

                                ignored.onNext(device);
                            }
                        }
                    } else {
                        // A device with another role or token is passed to info() once per
                        // address, along with the role and token it sent. No message is shown to
                        // the user.
                        if (!macAddressToIgnore.contains(device.deviceAddress)) {
                            macAddressToIgnore.add(device.deviceAddress);

                            Whitelist entity = new Whitelist(
                                    String.format(
                                            "Client [ mac address: %s, name: %s ] " +
                                                    "is not identified [ role: %s, token: %s ].",
                                            device.deviceAddress,
                                            device.deviceName,
                                            role,
                                            token
                                    )
                            );

                            info(entity);
                        }
                    }
                } catch (Exception e) {
                    // silently ignore, not standart
                }
            }
        };
        connection.onCreate();

        // The advertised record carries only role=collector and no token.
        connection.addLocalService(
                new HashMap<String, String>() {{
                    put("role", "collector");
                }}
        );

        state.onNext("ready");
        next.onNext(MainActivity.class);
    }

    /**
     * Switches to the manual whitelist screen, emitting the target class on next before the state
     * becomes "navigate".
     */
    public void manualWhitelist() {
        next.onNext(TeacherMeshWhitelistActivity.class);
        state.onNext("navigate");
    }

    /**
     * Lifecycle calls are forwarded to the connection, so they throw NullPointerException if
     * initialize() has not run.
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

    /**
     * The owner must call this to forward onDestroy to the connection, and it throws if
     * initialize() never ran.
     */
    public void onDestroy() {
        connection.onDestroy();
    }

    /**
     * Fetches the settings first and only then the whitelist, so a settings failure also skips the
     * whitelist. Either failure shows the loading-error message and emits "error", and whitelisted
     * stays as it was, which is null on the first call.
     */
    private void loadMeshConfiguration() {
        AtomicReference<MeshSettings> meshSettings = new AtomicReference<>();
        AtomicReference<List<MeshWhitelist>> meshWhitelisted = new AtomicReference<>();
        subscription(
                meshObservable.fetchSettings()
                        .flatMap(new Function<MeshSettings, MaybeSource<? extends List<MeshWhitelist>>>() {
                            @Override
                            public MaybeSource<? extends List<MeshWhitelist>> apply(MeshSettings loadedMeshSettings) throws Throwable {
                                meshSettings.set(loadedMeshSettings);
                                return meshObservable.fetchWhitelisted();
                            }
                        })
                        .subscribe(new Consumer<List<MeshWhitelist>>() {
                                       @Override
                                       public void accept(List<MeshWhitelist> loadedMeshWhitelisted) {
                                           // The loaded list becomes the shared list that
                                           // handleService adds to and stores.
                                           whitelisted = loadedMeshWhitelisted;
                                           state.onNext("ready");
                                           meshWhitelisted.set(loadedMeshWhitelisted);
                                       }
                                   },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable e) {
                                        messages.top.error.onNext(new ParameterizedMessage(
                                                R.string.mesh_error_loading_configuration
                                        ));
                                        state.onNext("error");
                                    }
                                })
        );
    }

    /**
     * SecureRandom.nextInt(100000) yields a value from 0 to 99999, such as 4217. The key is
     * published on random only at this moment, so a subscriber that attaches later never receives
     * it.
     */
    private void generateRandomWhitelistKey() {
        autoWhitelistKey = new SecureRandom().nextInt(100000);
        random.onNext(autoWhitelistKey);
    }
}
