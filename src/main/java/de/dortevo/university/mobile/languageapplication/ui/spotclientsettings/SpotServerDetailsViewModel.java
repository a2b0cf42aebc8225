/*
 * View model for the details screen of one spot server, feeding the view through four
 * PublishSubjects: server data, state strings, the next activity to open, and a QR code bitmap.
 * initialize must run first, because it sets spotServerData and initialIsConnected, which every
 * other method reads. It then starts a loop that never ends on its own: scanAvailableServers
 * checks the server, publishes a status, and triggerScanAvailableServers waits 15 seconds and
 * scans again. forget disconnects if the server was connected at initialize and deletes the stored
 * client configuration with the same name. destroy resets the configuration database chosen in
 * initialize.
 */
package de.dortevo.university.mobile.languageapplication.ui.spotclientsettings;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotClientConfiguration;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.spotconfiguration.SpotConfigurationObservable;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.splashscreen.SplashScreenActivity;
import de.dortevo.university.mobile.qrcode.BitmapUtil;
import de.dortevo.university.mobile.qrcode.QrCodeUtil;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jalvavo.instancefactory.Fi;

public class SpotServerDetailsViewModel extends BaseViewModel {

    /**
     * Held weakly, so context.get() in showQRCode returns null once the Context has been garbage
     * collected.
     */
    private final WeakReference<Context> context;

    private final SpotClient spotClient;
    private final SpotConfigurationObservable spotConfigurationObservable;

    /**
     * Set only in initialize; the scan loop changes its status in place and publishes the same
     * instance again.
     */
    private SpotServerData spotServerData;
    /**
     * Captured once in initialize and never refreshed by the scan loop; forget uses it both to
     * decide whether to disconnect and to choose between a redirect and "complete".
     */
    private boolean initialIsConnected;

    /**
     * PublishSubjects deliver only to current subscribers, so the view must subscribe before
     * initialize or it misses the first data and state values.
     */
    public final PublishSubject<SpotServerData> spotServer;
    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<Bitmap> qrCode;

    public SpotServerDetailsViewModel(final SpotClient spotClient,
                                      final SpotConfigurationObservable spotConfigurationObservable,
                                      final Context context) {

        this.spotClient = spotClient;
        this.spotConfigurationObservable = spotConfigurationObservable;
        this.context = new WeakReference<>(context);

        spotServer = PublishSubject.create();
        state = PublishSubject.create();
        next = PublishSubject.create();
        qrCode = PublishSubject.create();
    }

    /**
     * Resolves all three dependencies through Fi; the Context passed on is the ApplicationContext
     * instance.
     */
    public SpotServerDetailsViewModel() {
        this(
                Fi.get(SpotClient.class),
                Fi.get(SpotConfigurationObservable.class),
                Fi.get(ApplicationContext.class)
        );
    }

    public void initialize(final SpotServerData spotServerData) {

        // Selects the database before the scan loop or forget touches configurations; destroy
        // undoes this with resetDatabase.
        spotConfigurationObservable.setDatabase("application.db");

        // A new instance is built, so the status changes made by the scan loop never reach the
        // caller's object.
        this.spotServerData =
                new SpotServerData(
                        spotServerData.getName(),
                        spotServerData.getIp(),
                        spotServerData.getFeatures(),
                        spotServerData.getOptions(),
                        spotServerData.getLastSeen(),
                        spotServerData.getStatus()
                );

        this.initialIsConnected =
                spotClient.isConnectedTo(
                        spotClient.url(spotServerData.getIp()),
                        spotServerData.getName()
                );

        // The view sees "loading", then the server data, then "ready", all synchronously within
        // this call.
        state.onNext("loading");
        spotServer.onNext(spotServerData);
        state.onNext("ready");

        scanAvailableServers();
    }

    public void destroy() {

        spotConfigurationObservable.resetDatabase();
    }

    public void showQRCode() {

        state.onNext("loading");

        // White rounded-shape drawable rendered to a bitmap, used as the background the QR code is
        // drawn on.
        Bitmap source =
                BitmapUtil.INSTANCE.getBitmapFromVectorDrawable(
                        context.get(),
                        R.drawable.shape_rounded_3_white,
                        0
                );

        source.copy(source.getConfig(), true);

        // The QR content is a URL ending in the server IP. Success and failure both return the
        // state to "ready", but only success emits on qrCode.
        subscription(
                QrCodeUtil.INSTANCE.generateQrCode(
                        "https://spot.example/client/" + spotServerData.getIp(),
                        source,
                        "high",
                        0
                ).subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(final Bitmap bitmap) throws Throwable {

                        state.onNext("ready");
                        qrCode.onNext(bitmap);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Throwable {

                        state.onNext("ready");
                    }
                })
        );
    }

    public void forget() {

        // blockingGet holds the calling thread until the disconnect finishes; if the disconnect
        // errors, it throws here and the configuration is never deleted.
        if (initialIsConnected) {

            spotClient.disconnect().blockingGet();
        }

        // Only the first configuration whose name matches is deleted. With no match the result is
        // Maybe.empty, so neither consumer runs and no state is emitted.
        subscription(
                spotConfigurationObservable.fetchAllClients()
                        .flatMap(new Function<List<SpotClientConfiguration>,
                                MaybeSource<SpotClientConfiguration>>() {
                            @Override
                            public MaybeSource<SpotClientConfiguration> apply(
                                    final List<SpotClientConfiguration> spotClientConfigurations) throws Throwable {

                                for (final SpotClientConfiguration spotClientConfiguration : spotClientConfigurations) {

                                    if (spotClientConfiguration.name.equals(spotServerData.getName())) {

                                        return spotConfigurationObservable.delete(
                                                spotClientConfiguration
                                        );
                                    }
                                }

                                return Maybe.empty();
                            }
                        })
                        .subscribe(new Consumer<SpotClientConfiguration>() {
                            @Override
                            public void accept(final SpotClientConfiguration spotClientConfiguration) throws Throwable {

                                // Connected at initialize: send the splash screen class on next,
                                // then "cleanRedirect". Otherwise just "complete".
                                if (initialIsConnected) {

                                    next.onNext(SplashScreenActivity.class);
                                    state.onNext("cleanRedirect");
                                } else {

                                    state.onNext("complete");
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) throws Throwable {

                                // A failed delete leads to the same outcome as a successful one.
                                if (initialIsConnected) {

                                    next.onNext(SplashScreenActivity.class);
                                    state.onNext("cleanRedirect");
                                } else {

                                    state.onNext("complete");
                                }
                            }
                        })
        );
    }

    private void scanAvailableServers() {

        // Publishes the interim status 4.5 before the check starts, so the view can show a check
        // in progress.
        spotServerData.setStatus(4.5F);
        spotServer.onNext(spotServerData);

        // The check result reaches the consumers one second after the check finishes.
        subscription(
                spotClient.check(
                                spotServerData.getIp(),
                                spotServerData.getName()
                        )
                        .delay(1, TimeUnit.SECONDS)
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(final String ip) throws Throwable {

                                // The emitted ip is ignored; the status is recomputed from
                                // isConnectedTo: 1.0 when connected, 3.0 otherwise.
                                spotServerData.setStatus(
                                        spotClient.isConnectedTo(
                                                spotClient.url(spotServerData.getIp()),
                                                spotServerData.getName()
                                        ) ? 1.0F : 3.0F
                                );
                                spotServer.onNext(spotServerData);

                                triggerScanAvailableServers();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) throws Throwable {

                                // A failed check sets 4.0 and still reschedules, so errors never
                                // stop the loop.
                                spotServerData.setStatus(4.0F);
                                spotServer.onNext(spotServerData);

                                triggerScanAvailableServers();
                            }
                        })
        );
    }

    /**
     * Each cycle registers a new subscription. For example, a check ending at t publishes at t+1s,
     * and the next scan starts at t+16s.
     */
    private void triggerScanAvailableServers() {

        subscription(
                Maybe.just(true)
                        .delay(15, TimeUnit.SECONDS)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(final Boolean aBoolean) throws Throwable {

                                scanAvailableServers();
                            }
                        })
        );
    }
}
