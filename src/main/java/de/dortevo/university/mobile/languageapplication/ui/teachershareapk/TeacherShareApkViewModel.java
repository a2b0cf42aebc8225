/*
 * Serves the application package from a local HTTP server and shows a QR code with its download
 * URL on one of the device's IPv4 addresses. initialize starts the server once, reads the
 * addresses, warns when there are none, checks for the latest package, and repeats the address
 * check about every ten seconds. refreshLocalIp keeps ipList and calls changeQrCode when the shown
 * address is missing. changeQrCode waits three seconds, picks the next address, and has
 * showQrBitmap publish the image, the text and the "ready" state.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachershareapk;

import android.content.Context;
import android.graphics.Bitmap;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.LocalIpAddress;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.releaseapk.ReleaseApkObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServer;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.qrcode.BitmapUtil;
import de.dortevo.university.mobile.qrcode.QrCodeUtil;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jalvavo.instancefactory.Fi;

public class TeacherShareApkViewModel extends BaseViewModel {

    private final WeakReference<Context> context;
    private final ReleaseApkObservable releaseApkObservable;

    public final PublishSubject<String> state;
    public final PublishSubject<Boolean> noIpWarning;
    public final PublishSubject<Bitmap> ipQrCode;
    public final PublishSubject<String> ipQrCodeText;
    public final PublishSubject<Boolean> singleIp;
    public final PublishSubject<Boolean> downloadMissingApk;

    /**
     * The pending delayed switch; it is disposed before a new one starts, so quick repeated calls
     * produce a single switch.
     */
    private Disposable changeDisposable;

    /**
     * Sorted address list; it stays null until the first refresh that finds any address.
     */
    private List<String> ipList;
    /**
     * The address encoded in the QR code currently shown.
     */
    private String currentIp;

    private SpotHttpServer spotHttpServer;

    public TeacherShareApkViewModel() {
        this(
                Fi.get(ReleaseApkObservable.class),
                Fi.get(ApplicationContext.class)
        );
    }

    public TeacherShareApkViewModel(
            final ReleaseApkObservable releaseApkObservable,
            final Context context
    ) {
        this.context = new WeakReference<>(context);
        this.releaseApkObservable = releaseApkObservable;

        this.state = PublishSubject.create();
        this.noIpWarning = PublishSubject.create();
        this.ipQrCode = PublishSubject.create();
        this.ipQrCodeText = PublishSubject.create();
        this.singleIp = PublishSubject.create();
        this.downloadMissingApk = PublishSubject.create();
    }

    /**
     * Stops the server and clears the field, so a later initialize starts a new one; destroyServer
     * does the same.
     */
    public void onDestroy() {
        if (spotHttpServer != null) {
            spotHttpServer.finish();
            spotHttpServer = null;
        }
    }

    public void initialize() {
        if (spotHttpServer == null) {
            // The port must match the one in the URL that showQrBitmap builds.
            spotHttpServer = new SpotHttpServer("shareApplication", 8181);
            spotHttpServer.run();
        }

        refreshLocalIp();

        checkEmptyIpList();

        ensureLatestApk();

        // delay emits after ten seconds and repeat resubscribes after each completion, so
        // addresses are rechecked about every ten seconds until the subscription is disposed.
        subscription(
                Maybe.just(true)
                        .delay(10, TimeUnit.SECONDS)
                        .repeat()
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) {
                                refreshLocalIp();
                                checkEmptyIpList();
                            }
                        })
        );
    }

    public void destroyServer() {
        if (spotHttpServer != null) {
            spotHttpServer.finish();
            spotHttpServer = null;
        }
    }

    /**
     * Reports through downloadMissingApk: false when the latest version is available, true on any
     * error. The returned path is not used.
     */
    public void ensureLatestApk() {
        subscription(
                releaseApkObservable.ensureLatestVersion().subscribe(
                        new Consumer<String>() {
                            @Override
                            public void accept(String filepath) {
                                downloadMissingApk.onNext(false);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                downloadMissingApk.onNext(true);
                            }
                        }
                )
        );
    }

    /**
     * Synchronized on the instance, so overlapping calls, such as from the repeating refresh,
     * cancel and schedule the pending switch one at a time.
     */
    public synchronized void changeQrCode() {
        state.onNext("loading");

        if (changeDisposable != null) {
            changeDisposable.dispose();
        }

        subscription(
                changeDisposable = Maybe.just(true)
                        .delay(3, TimeUnit.SECONDS)
                        .subscribe(
                                new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean aBoolean) {
                                        // With ipList [a, b, c]: a null current address gives a, b
                                        // gives c, the last entry c wraps to a, and an address no
                                        // longer listed gives a. An empty or null list leaves
                                        // currentIp unchanged and shows the no-address warning.
                                        if (currentIp == null && ipList != null && !ipList.isEmpty()) {
                                            currentIp = ipList.get(0);
                                            showQrBitmap(currentIp);
                                        } else {
                                            if (ipList != null && !ipList.isEmpty()) {
                                                if (ipList.contains(currentIp) && ipList.indexOf(currentIp) != ipList.size() - 1) {
                                                    currentIp = ipList.get(ipList.indexOf(currentIp) + 1);
                                                } else {
                                                    currentIp = ipList.get(0);
                                                }

                                                showQrBitmap(currentIp);
                                            } else {
                                                checkEmptyIpList();
                                            }
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    // Errors from the delayed switch are dropped, so the state
                                    // stays "loading".
                                    @Override
                                    public void accept(Throwable throwable) {

                                    }
                                }
                        )
        );
    }

    private void showQrBitmap(final String ip) {
        // The URL joins the chosen address with the server port and the package path.
        final String qrCode = "http://" + ip + ":8181/latest.apk";

        // Reads the context weakly; a mutable copy of this drawable is passed as the code's inlay.
        final Bitmap inlayBitmap = BitmapUtil.INSTANCE.getBitmapFromVectorDrawable(
                context.get(),
                R.drawable.shape_rounded_3_white,
                0
        );
        subscription(
                QrCodeUtil.INSTANCE.generateQrCode(
                        qrCode,
                        inlayBitmap.copy(inlayBitmap.getConfig(), true),
                        "high",
                        0
                ).subscribe(
                        new Consumer<Bitmap>() {
                            @Override
                            public void accept(Bitmap bitmap) {
                                ipQrCode.onNext(bitmap);
                                ipQrCodeText.onNext(qrCode);
                                state.onNext("ready");
                            }
                        }, new Consumer<Throwable>() {
                            // Generation errors are dropped, leaving the state at "loading" with
                            // no new image.
                            @Override
                            public void accept(Throwable throwable) {

                            }
                        }
                )
        );
    }

    /**
     * When there are no addresses, the warning is raised and the state is held at "loading" until
     * an address appears.
     */
    private void checkEmptyIpList() {
        if (ipList == null || ipList.isEmpty()) {
            noIpWarning.onNext(true);

            state.onNext("loading");
        }
    }

    private void refreshLocalIp() {
        List<LocalIpAddress> localIp4Addresses = networkManager.getLocalIp4Addresses();
        List<String> refreshedIpList = new ArrayList<>();
        for (final LocalIpAddress item : localIp4Addresses) {
            refreshedIpList.add(item.ipAddress);
        }

        // Replaces and re-sorts the list only when its contents change, so an unchanged address
        // set keeps its order and the cycling position in changeQrCode.
        if (ipListDifferent(refreshedIpList)) {
            // 192.168.x.x addresses first
            Collections.sort(refreshedIpList, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.contains("192.168") ? -1 : 1;
                }
            });

            ipList = refreshedIpList;
        }

        // True only when exactly one address is known; a null list counts as false.
        singleIp.onNext(
                ipList != null && ipList.size() == 1
        );

        // Triggers a switch when nothing is shown yet, or when the shown address has disappeared.
        // For example, with [a, b] showing b, a refresh to [a, c] switches to a.
        if (currentIp == null || !ipList.contains(currentIp)) {
            changeQrCode();
        }
    }

    /**
     * Compares the lists as sets of equal size and ignores order. A null list against an empty
     * refresh gives false, different sizes give true, and [a, b] against [b, a] gives false.
     */
    private boolean ipListDifferent(final List<String> refreshedIpList) {
        if (ipList == null) {
            return !refreshedIpList.isEmpty();
        } else {
            if (refreshedIpList.isEmpty() && ipList.isEmpty()) {
                return false;
            } else {
                if (refreshedIpList.size() != ipList.size()) {
                    return true;
                } else {
                    return !(new HashSet<>(refreshedIpList)).containsAll(ipList);
                }
            }
        }
    }

}
