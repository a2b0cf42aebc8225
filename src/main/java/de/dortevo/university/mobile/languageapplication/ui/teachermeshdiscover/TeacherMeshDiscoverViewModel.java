/*
 * Shows the teacher which Wi-Fi P2P peers are nearby. initialize() creates a Spectator whose peer
 * lists are pushed onto discovered, while permission and location requests reach the view through
 * their own subjects. Service records are ignored, so no device is judged or stored here.
 * Lifecycle calls are forwarded to the connection and need initialize() to have run first.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshdiscover;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;

import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.LocationManager;
import de.dortevo.university.mobile.languageapplication.mesh.Connection;
import de.dortevo.university.mobile.languageapplication.mesh.Spectator;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.common.RequestPermissions;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class TeacherMeshDiscoverViewModel extends BaseViewModel {
    private final WeakReference<Context> context;
    private final LocationManager locationManager;

    public final PublishSubject<String> state;

    private Connection connection;

    public final PublishSubject<RequestPermissions> requestPermissions;
    public final PublishSubject<Boolean> requestLocation;

    /**
     * Each emission is the whole peer collection from one handlePeers call, handed on as received
     * rather than as a change set.
     */
    public final PublishSubject<Collection<WifiP2pDevice>> discovered;

    public TeacherMeshDiscoverViewModel() {
        this(Fi.get(ApplicationContext.class), Fi.get(LocationManager.class));
    }

    public TeacherMeshDiscoverViewModel(Context context, LocationManager locationManager) {
        this.context = new WeakReference<>(context);
        this.locationManager = locationManager;

        state = PublishSubject.create();

        requestPermissions = PublishSubject.create();
        requestLocation = PublishSubject.create();

        discovered = PublishSubject.create();
    }

    /**
     * Advertises no local service. It only emits "loading" and then "ready" around creating and
     * starting the connection.
     */
    public void initialize() {
        state.onNext("loading");

        connection = new Spectator(context.get(), locationManager) {
            @Override
            protected void handlePeers(Collection<WifiP2pDevice> peers) {
                discovered.onNext(peers);
            }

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
            }
        };
        connection.onCreate();

        state.onNext("ready");
    }

    /**
     * Forwards resume to the connection, which throws NullPointerException if initialize() has not
     * been called yet.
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
}
