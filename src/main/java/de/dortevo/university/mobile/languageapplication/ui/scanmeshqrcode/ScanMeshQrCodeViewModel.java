/*
 * Sets up a Wi-Fi P2P spectator connection for the QR-scan screen and reports its progress to the
 * view through public subjects: state gets "loading" and then "ready", and next gets MainActivity
 * as soon as the connection is created. The anonymous Spectator turns its permission and
 * location-enabled callbacks into emissions on requestPermissions and requestLocation. It ignores
 * discovered peers and services. The connection field is assigned only in initialize, so
 * initialize must run before setAutoWhitespaceKey or any lifecycle method, or they throw
 * NullPointerException.
 */
package de.dortevo.university.mobile.languageapplication.ui.scanmeshqrcode;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.LocationManager;
import de.dortevo.university.mobile.languageapplication.mesh.Connection;
import de.dortevo.university.mobile.languageapplication.mesh.Spectator;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.common.RequestPermissions;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class ScanMeshQrCodeViewModel extends BaseViewModel {


    /**
     * Held weakly, so context.get() in initialize can yield null if the context has been collected
     * by then.
     */
    private final WeakReference<Context> context;
    private final LocationManager locationManager;
    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<RequestPermissions> requestPermissions;
    public final PublishSubject<Boolean> requestLocation;

    private Connection connection;

    public ScanMeshQrCodeViewModel() {
        // The two-argument constructor lets a caller pass the context and location manager in
        // directly.
        this(Fi.get(ApplicationContext.class), Fi.get(LocationManager.class));
    }

    public ScanMeshQrCodeViewModel(
            final Context context,
            final LocationManager locationManager
    ) {
        this.context = new WeakReference<>(context);
        this.locationManager = locationManager;
        this.state = PublishSubject.create();
        this.next = PublishSubject.create();
        this.requestPermissions = PublishSubject.create();
        this.requestLocation = PublishSubject.create();
    }

    /**
     * Advertises a local service whose record carries role "spectator" and the key as decimal
     * text, so a key of 4711 is published as token "4711".
     */
    public void setAutoWhitespaceKey(final int autoWhitelistKey) {
        connection.addLocalService(new HashMap<String, String>() {{
            put("role", "spectator");
            put("token", Integer.toString(autoWhitelistKey));
        }});
    }

    public void initialize() {
        state.onNext("loading");

        // A fresh Spectator is built on every call, replacing any earlier connection without
        // calling its onDestroy.
        connection = new Spectator(context.get(), locationManager) {
            @Override
            protected void handleLocationPermission(final boolean locationPermission, final String[] permissions, final int requestCode) {
                requestPermissions.onNext(new RequestPermissions(locationPermission, permissions, requestCode));
            }

            @Override
            protected void handleLocationEnabled(final boolean locationEnabled) {
                requestLocation.onNext(locationEnabled);
            }

            // Peers and discovered services are ignored on this screen.
            @Override
            protected void handlePeers(final Collection<WifiP2pDevice> peers) {
            }

            @Override
            protected void handleService(final String fullDomain, final WifiP2pDevice servedBy, final Map<String, String> txtRecord) {
            }
        };
        // onCreate runs before "ready" is emitted, so observers see ready only after the
        // connection was created.
        connection.onCreate();

        state.onNext("ready");
        // Navigation is requested right away and does not wait for any peer or service to be
        // found.
        next.onNext(MainActivity.class);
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

    /**
     * Needs initialize to have run first, like onResume and onPause.
     */
    public void onDestroy() {
        connection.onDestroy();
    }
}
