/*
 * Finds a reachable spot server among a list of IP addresses and connects the spot client to it,
 * reporting progress as strings on state. The two-argument initialize() asks the spot client to
 * check the addresses. On success it remembers the returned IP for connect(). On failure it checks
 * location permissions and services and compares the current WiFi SSID with the expected one. The
 * three-argument initialize() first joins a WiFi network and then, 15 seconds later, runs the
 * two-argument version. onResume() either retries a check that failed for lack of permissions or
 * re-runs the permission check. The instance fields carry the IPs, chosen IP, WiFi helper and
 * retry flag between these calls.
 */
package de.dortevo.university.mobile.languageapplication.ui.connecttospotnetwork;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.LocationManager;
import de.dortevo.university.mobile.languageapplication.management.WifiConnectManager;
import de.dortevo.university.mobile.languageapplication.rafter.Rafter;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.common.RequestPermissions;
import de.dortevo.university.mobile.languageapplication.ui.qrcode.QrCodeScanActivity;
import de.dortevo.university.mobile.languageapplication.ui.splashscreen.SplashScreenActivity;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jalvavo.instancefactory.Fi;

public class ConnectToSpotNetworkViewModel extends BaseViewModel {

    private final SpotClient spotClient;

    private final LocationManager locationManager;
    private final WeakReference<Context> context;

    /**
     * ips and serverWiFi are kept from the last two-argument initialize() so retry() can run it
     * again. ip is the address the check returned, and connect() uses it. onResumeRetry marks a
     * failed check that should run again on the next resume.
     */
    private List<String> ips;
    private String ip;
    private boolean onResumeRetry;

    private String serverWiFi;
    /**
     * Created only by the three-argument initialize(), which releases any previous instance first.
     * onCleared() releases the last one.
     */
    private WifiConnectManager wifiConnectManager;


    /**
     * Carries "loading", "ready", "error", "complete", "navigate" or "cleanRedirect".
     */
    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;

    public final PublishSubject<String> availableIp;
    public final PublishSubject<RequestPermissions> requestPermissions;
    public final PublishSubject<Boolean> requestLocationServices;
    public final PublishSubject<String> wifiNoMatchToServer;


    public ConnectToSpotNetworkViewModel(
            final SpotClient _spotClient,
            final LocationManager _locationManager,
            final Context _context) {
        super();

        spotClient = _spotClient;
        // Held weakly, and checkLocationPermissions() dereferences it each time it runs.
        context = new WeakReference<>(_context);

        locationManager = _locationManager;


        state = PublishSubject.create();
        next = PublishSubject.create();

        availableIp = PublishSubject.create();
        requestPermissions = PublishSubject.create();
        requestLocationServices = PublishSubject.create();
        wifiNoMatchToServer = PublishSubject.create();
    }

    public ConnectToSpotNetworkViewModel() {
        this(
                Fi.get(SpotClient.class),
                Fi.get(LocationManager.class),
                Fi.get(ApplicationContext.class)
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        // After a failed check without permissions, the first resume retries the check instead of
        // only checking permissions again.
        if (onResumeRetry) {
            // The flag is cleared before retrying, so a single failure causes at most one retry.
            // If the retry fails the same way, it sets the flag again.
            onResumeRetry = false;

            retry();
        } else {
            checkLocationPermissions();
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (wifiConnectManager != null) {
            wifiConnectManager.onDestroy();
        }
    }

    public void initialize(final List<String> _ips, final String _serverWiFi) {
        ips = _ips;
        serverWiFi = _serverWiFi;
        onResumeRetry = false;

        state.onNext("loading");

        // With an empty address list there is nothing to check, so the flow reports "complete"
        // without touching the spot client.
        if (_ips.size() > 0) {
            // prepare() is called before every check, including retries that come through retry().
            spotClient.prepare();

            subscription(
                    spotClient.check(ips)
                            .subscribe(
                                    new Consumer<String>() {
                                        @Override
                                        public void accept(String _ip) {
                                            // Stored so a later connect() has a target. Until a
                                            // check succeeds, ip stays null and connect() does
                                            // nothing.
                                            ip = _ip;
                                            availableIp.onNext(_ip);

                                            state.onNext("ready");
                                        }
                                    },
                                    new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable _throwable) {
                                            spotClient.cancel();

                                            state.onNext("error");

                                            // This call may itself emit a permission or location
                                            // request. The SSID comparison runs only when
                                            // permissions are granted and location is enabled.
                                            if (checkLocationPermissions()) {
                                                // Without an expected network name there is nothing
                                                // to compare, so no mismatch is reported.
                                                if (_serverWiFi != null) {
                                                    if (!networkManager.getWifiSSID().equals(_serverWiFi)) {
                                                        wifiNoMatchToServer.onNext(_serverWiFi);
                                                    }
                                                }
                                            } else {
                                                // Permissions or location were missing, so the next
                                                // onResume() retries the check.
                                                onResumeRetry = true;
                                            }
                                        }
                                    }
                            )
            );
        } else {
            state.onNext("complete");
        }
    }

    /**
     * Joins the given WiFi network, then runs the two-argument initialize() with ssid as the
     * expected server network.
     */
    public void initialize(List<String> ips, String ssid, String pass) {

        state.onNext("loading");

        Rafter.I("ConnectToSpotNetworkViewModel", "connectToLocalWifi", "Trying to connect to " + ssid);

        // Releases the previous helper so only one WiFi connection attempt is active.
        if (wifiConnectManager != null) {
            wifiConnectManager.onDestroy();
        }
        wifiConnectManager = new WifiConnectManager();
        subscription(wifiConnectManager.wifiConnected.subscribe(aBoolean -> {
            Rafter.I("ConnectToSpotNetworkViewModel", "connectToLocalWifi", "Connected to WiFi: " + aBoolean);

            // Both branches behave the same: they log the outcome and schedule the same delayed
            // call. Each value that wifiConnected emits schedules its own call.
            if(aBoolean){

                //Wait 15 seconds, then call initialize again
                subscription(Maybe.just(true).delay(15, TimeUnit.SECONDS).subscribe(
                        waited -> {
                            Rafter.I("ConnectToSpotNetworkViewModel", "connectToLocalWifi", "secondary call of initialize");
                            initialize(ips, ssid);
                        }, throwable -> {
                            Rafter.I("ConnectToSpotNetworkViewModel", "connectToLocalWifi", "secondary call of initialize");
                            initialize(ips, ssid);
                        }));
            }else{
                Rafter.I("ConnectToSpotNetworkViewModel", "connectToLocalWifi", "Not Connected to WiFi, but will try to connect to spot anyways");

                //Wait 15 seconds, then call initialize again
                subscription(Maybe.just(true).delay(15, TimeUnit.SECONDS).subscribe(
                        waited -> {
                            Rafter.I("ConnectToSpotNetworkViewModel", "connectToLocalWifi", "secondary call of initialize");
                            initialize(ips, ssid);
                        }, throwable -> {
                            Rafter.I("ConnectToSpotNetworkViewModel", "connectToLocalWifi", "secondary call of initialize");
                            initialize(ips, ssid);
                        }));

            }
        }));
        wifiConnectManager.connectToWifi(ssid,pass);
    }

    public void retry() {
        // Does nothing until a two-argument initialize() has stored an address list.
        if (ips != null) {
            initialize(ips, serverWiFi);
        }
    }

    public void scan() {
        next.onNext(QrCodeScanActivity.class);
        state.onNext("navigate");
    }

    public void connect() {
        // Does nothing unless a check has found an address.
        if (ip != null) {
            state.onNext("loading");

            subscription(
                    spotClient.connect(ip)
                            .onErrorResumeNext(new Function<Throwable, MaybeSource<Boolean>>() {
                                @Override
                                public MaybeSource<Boolean> apply(Throwable throwable) {
                                    return spotClient.disconnect().doOnEvent(new BiConsumer<Boolean, Throwable>() {
                                        @Override
                                        public void accept(Boolean aBoolean, Throwable ignored) throws Throwable {
                                            // Throwing here turns both a successful and an empty
                                            // disconnect into the original connect error.
                                            throw throwable;
                                        }
                                    });
                                }
                            })
                            .subscribe(
                                    new Consumer<Boolean>() {
                                        @Override
                                        public void accept(Boolean aBoolean) {
                                            next.onNext(SplashScreenActivity.class);
                                            // The target is pushed before the state, matching the
                                            // other navigation methods.
                                            state.onNext("cleanRedirect");
                                        }
                                    },
                                    new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable _throwable) {
                                            state.onNext("error");
                                        }
                                    }
                            )
            );
        }
    }

    /**
     * Returns true only if every required permission is granted and location services are on.
     * Otherwise it emits a request on the matching subject and returns false. The same list of
     * permissions is both checked and requested.
     */
    public boolean checkLocationPermissions() {
        boolean allowed = ContextCompat.checkSelfPermission(
                context.get(),
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;

        String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        // From API level 33 on, NEARBY_WIFI_DEVICES is also required, and it is added both to the
        // check and to the request list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            allowed = allowed && ContextCompat.checkSelfPermission(
                    context.get(),
                    Manifest.permission.NEARBY_WIFI_DEVICES
            ) == PackageManager.PERMISSION_GRANTED;

            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.NEARBY_WIFI_DEVICES
            };
        }

        if (!allowed) {
            // The request carries the list built above and the fixed values false and 171.
            requestPermissions.onNext(new RequestPermissions(
                    false,
                    permissions,
                    171
            ));

            return false;
        } else {
            return checkLocationEnabled();
        }
    }

    private boolean checkLocationEnabled() {
        // Only reached once permissions are granted. It emits true on requestLocationServices when
        // location services are off.
        if (!locationManager.isEnabled()) {
            requestLocationServices.onNext(true);

            return false;
        } else {
            return true;
        }
    }

}
