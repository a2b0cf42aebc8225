/*
 * Drives the teacher home screen. initialize switches teacher mode on, then starts separate
 * subscriptions: loading the active user and handling queued messages, checking whether the
 * teacher privacy notice must be shown, checking for a connected spot client, and loading release
 * notes. Action methods navigate by emitting a target activity on next, sometimes after parameters
 * on redirectParameters, followed by a state string; or they emit a dialog and "error" when a spot
 * server connection or a running SpotHttpServerInstance blocks the action. The fields user,
 * isConnectedToSpotServer and connectedSpotServerName are filled asynchronously by initialize and
 * read later by spotHttpServer, shareApk and checkIfEnqueuedMessages.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermain;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseNote;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotClientConfiguration;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.TeacherManager;
import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.PrivacyPreferenceManager;
import de.dortevo.university.mobile.languageapplication.message.MessageCenter;
import de.dortevo.university.mobile.languageapplication.observable.releasenotes.ReleaseNotesObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.services.LoginService;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServerInstance;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.diploma.teacher.TeacherDiplomaActivity;
import de.dortevo.university.mobile.languageapplication.ui.document.DocumentActivity;
import de.dortevo.university.mobile.languageapplication.ui.documentation.DocumentationActivity;
import de.dortevo.university.mobile.languageapplication.ui.downloads.DownloadsActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.qrcode.QrCodeScanActivity;
import de.dortevo.university.mobile.languageapplication.ui.settings.SettingsActivity;
import de.dortevo.university.mobile.languageapplication.ui.splashscreen.SplashScreenActivity;
import de.dortevo.university.mobile.languageapplication.ui.teacherlistbatches.TeacherListBatchesActivity;
import de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.TeacherManageDevicesActivity;
import de.dortevo.university.mobile.languageapplication.ui.teachershareapk.TeacherShareApkActivity;
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.TeacherSpotHttpServerActivity;
import de.dortevo.university.mobile.languageapplication.ui.teachersync.TeacherSyncActivity;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class TeacherMainViewModel extends BaseViewModel {

    private final UserObservable userObservable;
    private final ReleaseNotesObservable releaseNotesObservable;

    private final LoginService loginService;
    private final MessageCenter messageCenter;
    private final SpotClient spotClient;
    private final TeacherManager teacherManager;
    private final PrivacyPreferenceManager privacyPreferenceManager;
    private final TemporaryDataKeeperManager temporaryDataKeeperManager;

    /**
     * Set only by the success path of fetchActive in initialize; stays null if that fetch fails.
     */
    private User user;
    /**
     * Starts false and is set when checkIsSpotOn finishes, so an action taken before then passes
     * the connection guard.
     */
    private boolean isConnectedToSpotServer;

    /**
     * Emitted values here are loading, ready, error, redirect, newTaskNavigate and cleanRedirect;
     * the view decides what each means for navigation.
     */
    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<Map<String, Serializable>> redirectParameters;
    public final PublishSubject<Boolean> expandMenu;
    public final PublishSubject<ParameterizedMessage> dialog;
    public final PublishSubject<List<List<ReleaseNote>>> releaseNotes;

    /**
     * Emits true only when the privacy preference reports it has not been set.
     */
    public final PublishSubject<Boolean> showTeacherPrivacy;

    /**
     * Empty unless checkIsSpotOn found a connected client; it is the format argument of the
     * connected-server dialog.
     */
    private String connectedSpotServerName;

    public TeacherMainViewModel(
            @NonNull final UserObservable userObservable,
            @NonNull final ReleaseNotesObservable releaseNotesObservable,
            @NonNull final LoginService loginService,
            @NonNull final MessageCenter messageCenter,
            @NonNull final SpotClient spotClient,
            @NonNull final TeacherManager teacherManager,
            @NonNull final PrivacyPreferenceManager privacyPreferenceManager,
            @NonNull final TemporaryDataKeeperManager temporaryDataKeeperManager
    ) {
        this.userObservable = userObservable;
        this.releaseNotesObservable = releaseNotesObservable;
        this.loginService = loginService;
        this.messageCenter = messageCenter;
        this.spotClient = spotClient;
        this.teacherManager = teacherManager;
        this.privacyPreferenceManager = privacyPreferenceManager;
        this.temporaryDataKeeperManager = temporaryDataKeeperManager;

        this.state = PublishSubject.create();
        this.next = PublishSubject.create();
        this.redirectParameters = PublishSubject.create();
        this.expandMenu = PublishSubject.create();
        this.dialog = PublishSubject.create();
        this.releaseNotes = PublishSubject.create();

        this.showTeacherPrivacy = PublishSubject.create();

        // Starts empty so a dialog never formats a null name.
        this.connectedSpotServerName = "";
    }

    public TeacherMainViewModel() {
        this(
                Fi.get(UserObservable.class),
                Fi.get(ReleaseNotesObservable.class),
                Fi.get(LoginService.class),
                Fi.get(MessageCenter.class),
                Fi.get(SpotClient.class),
                Fi.get(TeacherManager.class),
                Fi.get(PrivacyPreferenceManager.class),
                Fi.get(TemporaryDataKeeperManager.class)
        );
    }

    /**
     * The flag is forwarded to checkIfEnqueuedMessages once the active user arrives.
     */
    public void initialize(final boolean userReceivedTeacherRole) {
        this.state.onNext("loading");

        // Teacher mode is switched on at once, before any of the asynchronous loads below
        // complete.
        this.teacherManager.setTeacherMode(true);

        this.subscription(
                this.userObservable.fetchActive()
                        .subscribe(new Consumer<User>() {
                            @Override
                            public void accept(User user) throws Exception {
                                TeacherMainViewModel.this.user = user;

                                // Message handling runs before "ready", and needs the user field
                                // assigned just above.
                                TeacherMainViewModel.this.checkIfEnqueuedMessages(userReceivedTeacherRole);

                                TeacherMainViewModel.this.checkForSpotMessages();

                                TeacherMainViewModel.this.state.onNext("ready");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {

                                // A failed user fetch still shows the screen, but skips the
                                // message checks and leaves user null.
                                TeacherMainViewModel.this.state.onNext("ready");
                            }
                        })
        );

        this.subscription(
                this.privacyPreferenceManager.isTeacherPrivacySet()
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean teacherPrivacy) throws Exception {
                                // Only a false value triggers the notice; true emits nothing.
                                if (! teacherPrivacy) {
                                    TeacherMainViewModel.this.showTeacherPrivacy.onNext(true);
                                }
                            }
                        })
        );

        // Runs alongside the user fetch without waiting for it, so the spot flags may still be
        // unset when the screen becomes ready.
        this.checkIsSpotOn();

        this.loadReleaseNotes();
    }

    public void spotHttpServer() {
        // Refused while this device is connected as a client; the dialog names the connected
        // server.
        if (isConnectedToSpotServer) {
            this.dialog.onNext(new ParameterizedMessage(
                R.string.teacher_center_error_connected_spot_server, new Object[]{connectedSpotServerName}
            ));
            this.state.onNext("error");
        } else {
            this.next.onNext(TeacherSpotHttpServerActivity.class);
            // Uses its own state value instead of "redirect", unlike the other navigation actions.
            this.state.onNext("newTaskNavigate");
        }
    }

    public void listBatches() {
        this.next.onNext(TeacherListBatchesActivity.class);
        this.state.onNext("redirect");
    }

    public void shareApk() {
        // Two guards in order: a client connection is checked first, then a running local
        // SpotHttpServerInstance; only when neither applies does it navigate.
        if (isConnectedToSpotServer) {
            this.dialog.onNext(new ParameterizedMessage(
                R.string.teacher_center_error_connected_spot_server, new Object[]{connectedSpotServerName}
            ));
            this.state.onNext("error");
        } else {
            if (SpotHttpServerInstance.isSet()) {
                this.dialog.onNext(new ParameterizedMessage(R.string.teacher_center_share_application_stop_classroom));
                this.state.onNext("error");
            } else {
                this.next.onNext(TeacherShareApkActivity.class);
                this.state.onNext("redirect");
            }
        }
    }

    public void manageDevices() {
        this.next.onNext(TeacherManageDevicesActivity.class);
        this.state.onNext("redirect");
    }

    public void downloads() {
        this.next.onNext(DownloadsActivity.class);
        this.state.onNext("redirect");
    }

    public void diploma() {
        this.next.onNext(TeacherDiplomaActivity.class);
        this.state.onNext("redirect");
    }

    public void settings() {
        this.next.onNext(SettingsActivity.class);
        this.state.onNext("redirect");
    }

    public void documentation() {
        this.next.onNext(DocumentationActivity.class);
        this.state.onNext("redirect");
    }

    public void sync() {
        this.next.onNext(TeacherSyncActivity.class);
        this.state.onNext("redirect");
    }

    public void normalUserMode() {
        // Teacher mode is turned off before navigating, and the state is "cleanRedirect" rather
        // than "redirect".
        this.teacherManager.setTeacherMode(false);

        this.next.onNext(MainActivity.class);
        this.state.onNext("cleanRedirect");
    }

    public void scanQrCode() {
        if (SpotHttpServerInstance.isSet()) {
            this.dialog.onNext(new ParameterizedMessage(R.string.qr_code_scan_not_allowed_while_classroom_server_running));
            this.state.onNext("error");
        } else {
            this.next.onNext(QrCodeScanActivity.class);
            this.state.onNext("redirect");
        }
    }

    public void logout() {
        // Both outcomes navigate: a successful logout goes to MainActivity, a failed one to
        // SplashScreenActivity.
        this.subscription(
                this.loginService.logout()
                        .subscribe(new Consumer<User>() {
                            @Override
                            public void accept(User user) throws Exception {
                                TeacherMainViewModel.this.next.onNext(MainActivity.class);
                                TeacherMainViewModel.this.state.onNext("redirect");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                TeacherMainViewModel.this.next.onNext(SplashScreenActivity.class);
                                TeacherMainViewModel.this.state.onNext("redirect");
                            }
                        })
        );
    }


    public void markReleaseNoteAsRead(final String version) {
        final TeacherMainViewModel _this = this;

        // Release notes are reloaded only after markRead succeeds; a failed mark leaves the
        // published list unchanged.
        this.subscription(
                this.releaseNotesObservable.markRead(version)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                _this.loadReleaseNotes();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // errors are ignored
                            }
                        })
        );
    }

    public void setTeacherPrivacy() {
        // The result is ignored and showTeacherPrivacy is not emitted again here.
        this.subscription(
                this.privacyPreferenceManager.setTeacherPrivacy()
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean bool) throws Exception {
                                // nothing to do
                            }
                        })
        );
    }

    public void teacherPrivacyDocument() {
        // Parameters are emitted before the target activity so the document screen receives the
        // content type and url first.
        this.redirectParameters.onNext(new HashMap<String, Serializable>() {{
            put("contentType", "pdf");
            put("url", "https://documents.example/instructions/privacy_teacher.pdf");
        }});
        this.next.onNext(DocumentActivity.class);
        this.state.onNext("redirect");
    }

    private void loadReleaseNotes() {
        this.subscription(
                this.releaseNotesObservable.fetchAll(new Date())
                        .subscribe(new Consumer<List<List<ReleaseNote>>>() {
                            @Override
                            public void accept(List<List<ReleaseNote>> notes) throws Exception {
                                TeacherMainViewModel.this.releaseNotes.onNext(notes);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // errors are ignored
                            }
                        })
        );
    }

    private void checkIsSpotOn() {
        // Reduces the client lookup to one Boolean: a configuration stores its name and maps to
        // true, an empty result becomes false through defaultIfEmpty, and an error becomes false
        // through onErrorResumeWith; toMaybe turns the Single from defaultIfEmpty back into a
        // Maybe for that last step.
        this.subscription(
                this.spotClient.fetchConnectedClient()
                        .flatMap(new Function<SpotClientConfiguration, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(SpotClientConfiguration spotClientConfiguration) throws Exception {
                                // The name is stored before true reaches the subscriber, so the
                                // flag and the name are set together.
                                TeacherMainViewModel.this.connectedSpotServerName = spotClientConfiguration.name;

                                return Maybe.just(true);
                            }
                        })
                        .defaultIfEmpty(false)
                        .toMaybe()
                        .onErrorResumeWith(Maybe.just(false))
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean isSpotOn) throws Exception {
                                TeacherMainViewModel.this.isConnectedToSpotServer = isSpotOn;

                                // Resets the name whenever the check ends false.
                                if (! isSpotOn) {
                                    TeacherMainViewModel.this.connectedSpotServerName = "";
                                }
                            }
                        })
        );
    }

    private void checkIfEnqueuedMessages(final boolean userReceivedTeacherRole) {
        // The handled flag is checked and then set, so the queue work below runs at most once per
        // handled flag, even if initialize is called again with true.
        if (userReceivedTeacherRole
                && !TeacherMainViewModel.this.temporaryDataKeeperManager.hasUserReceivedTeacherRoleBeenHandled()
        ) {
            TeacherMainViewModel.this.temporaryDataKeeperManager.userReceivedTeacherRoleHandled();

            // The user queue is cleaned before queue is called.
            TeacherMainViewModel.this.messageCenter.user.cleanQueue();
            TeacherMainViewModel.this.messageCenter.user.queue(4);
        }

        // Runs on every call whether or not the role branch ran, using the user stored by
        // initialize.
        TeacherMainViewModel.this.checkForQueuedUserMessages(TeacherMainViewModel.this.user);
    }
}
