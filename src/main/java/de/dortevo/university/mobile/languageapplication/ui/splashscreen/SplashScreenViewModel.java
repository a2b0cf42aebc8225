/*
 * Runs the splash screen start-up sequence and reports its progress to the screen through public
 * PublishSubjects: navigation targets go on next, state names on state, and error texts on
 * messages. initialize checks privacy consent and then calls doInitialize. doInitialize picks one
 * path: reuse the current spot network connection, reconnect to it, or discover a local CDN. Each
 * path ends in invalidateUser, which restores, refreshes or creates a user, sets the locale and
 * funnels into handlePreCompleteActions and complete. Every asynchronous step is registered with
 * the inherited subscription helper, and each navigation emits the target class on next before the
 * state string.
 */
package de.dortevo.university.mobile.languageapplication.ui.splashscreen;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.api.cdn.CdnRegister;
import de.dortevo.university.mobile.languageapplication.api.cdn.local.LocalCdnDiscoverer;
import de.dortevo.university.mobile.languageapplication.api.cdn.local.LocalCdnGenerator;
import de.dortevo.university.mobile.languageapplication.api.cdn.local.LocalCdnOptions;
import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotClientConfiguration;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserLog;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.deeplinks.DeepLinksManager;
import de.dortevo.university.mobile.languageapplication.feature.Feature;
import de.dortevo.university.mobile.languageapplication.feature.RuntimeFeatures;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.ConsumerKitManager;
import de.dortevo.university.mobile.languageapplication.management.LocalCdnManager;
import de.dortevo.university.mobile.languageapplication.management.LocaleManager;
import de.dortevo.university.mobile.languageapplication.management.RemoteConfig;
import de.dortevo.university.mobile.languageapplication.management.SessionDataKeeperManager;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.LocalPreferenceManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.PrivacyPreferenceManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.SpotClientPreferenceManager;
import de.dortevo.university.mobile.languageapplication.observable.ExceptionChecker;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.AnonymousUsersLimitException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.ApiEndpointsUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.NoAnonymousUsersFeatureEnabledException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.RegisterAnonymousInProgressException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserLoginRequiresActionException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserRefreshTokenConnectionFailedException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserRefreshTokenException;
import de.dortevo.university.mobile.languageapplication.observable.language.LanguageObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.delete.UserDeleteObservable;
import de.dortevo.university.mobile.languageapplication.observable.userlog.UserLogObservable;
import de.dortevo.university.mobile.languageapplication.services.ApplicationProfileService;
import de.dortevo.university.mobile.languageapplication.services.LoginService;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.common.WebViewArchive;
import de.dortevo.university.mobile.languageapplication.ui.firsttimecookie.FirstTimeCookieActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.signin.SignInActivity;
import de.dortevo.university.mobile.languageapplication.ui.spotclientsettings.SpotClientSettingsActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

/**
 * Holds no result of its own; every outcome reaches the screen as an emission on one of the public
 * subjects. Because PublishSubject does not replay, the screen must subscribe to them before
 * calling initialize, or early states such as "loading" are lost.
 */
public class SplashScreenViewModel extends BaseViewModel {

    /**
     * State name emitted right after spotNetwork has received the connected client configuration
     * and next has received SplashScreenActivity, so a subscriber to all three already has both
     * values when this state arrives.
     */
    public static final String CONNECTED_TO_SPOT_NETWORK = "connectedToSpotNetwork";
    /**
     * State name emitted once the local CDN discoverer has its listeners attached and just before
     * discovery starts; progress strings then follow on invalidatingLocalCdnProgress.
     */
    public static final String INVALIDATING_LOCAL_CDN = "invalidatingLocalCdn";

    /**
     * Only a weak reference is held, so the view model does not keep the context alive; get()
     * returns null once the referent has been collected, and that value is passed on to archiveUrl
     * and setLocale.
     */
    private final WeakReference<Context> context;
    private final LocaleManager localeManager;
    private final ConsumerKitManager consumerKitManager;
    private final AnalyticsEventManager analyticsEventManager;
    private final SessionDataKeeperManager sessionDataKeeperManager;
    private final ApplicationProfileService applicationProfileService;
    private final DeepLinksManager deepLinksManager;
    private final SpotClient spotClient;
    private final ApiEndpointsObservable apiEndpointsObservable;
    private final LanguageObservable languageObservable;
    private final SubjectObservable subjectObservable;
    private final UserObservable userObservable;
    private final UserAuthenticationObservable userAuthenticationObservable;
    private final UserDeleteObservable userDeleteObservable;
    private final UserLogObservable userLogObservable;
    private final LocalCdnDiscoverer localCdnDiscoverer;
    private final RemoteConfig remoteConfig;
    private final LocalPreferenceManager localPreferenceManager;
    private final PrivacyPreferenceManager privacyPreferenceManager;
    private final SpotClientPreferenceManager spotClientPreferenceManager;
    private final LocalCdnManager localCdnManager;

    /**
     * Created per view model in the constructor and released by destroy, so each splash screen
     * instance owns its own archive.
     */
    private final WebViewArchive webViewArchive;

    /**
     * Carries user-facing error texts; every path that emits one here also emits the "error" state
     * right after it.
     */
    public final PublishSubject<ParameterizedMessage> messages;
    /**
     * Carries the names of flow states: "loading", "error", "navigateWithResult", "redirect",
     * "cleanRedirect", "complete", "justFinish" and the two constants above. The navigation states
     * always follow an emission on next that names the target activity, except "justFinish".
     */
    public final PublishSubject<String> state;
    /**
     * Target activity for the next navigation; it is always emitted before the matching state, so
     * the screen should act on the state and read the latest target.
     */
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    /**
     * Emits once per doInitialize run, before the spot network checks start.
     */
    public final PublishSubject<Boolean> isFirstTime;

    /**
     * Emits the spot client configuration fetched again after a successful reconnect.
     */
    public final PublishSubject<SpotClientConfiguration> spotNetwork;
    /**
     * Emits the stored spot network delay, or 0 when reading it fails.
     */
    public final PublishSubject<Long> spotNetworkDelay;
    /**
     * Forwards every progress string from the local CDN discoverer, including the terminal
     * "available" and "notAvailable" values.
     */
    public final PublishSubject<String> invalidatingLocalCdnProgress;
    /**
     * Forwards each address the local CDN discoverer reports, before a redirect generator is
     * registered for it.
     */
    public final PublishSubject<String> invalidatingLocalCdnDiscovered;

    /**
     * Deep link path handed to the deep links manager in complete; it must be set before the flow
     * reaches complete, since complete reads it when it runs.
     */
    private String intentDataPath;

    /**
     * Makes sure only one subscription to the application profile completion stream is created,
     * however many paths reach handlePreCompleteActions; it is never reset, not even when
     * doInitialize runs again.
     */
    private boolean firstTimeOpenedServiceInitialized;

    /**
     * Builds the view model from Fi.get results for each dependency; the ApplicationContext result
     * is passed as the Context argument of the full constructor.
     */
    public SplashScreenViewModel() {
        this(
                Fi.get(LocaleManager.class),
                Fi.get(ConsumerKitManager.class),
                Fi.get(AnalyticsEventManager.class),
                Fi.get(SessionDataKeeperManager.class),
                Fi.get(ApplicationProfileService.class),
                Fi.get(DeepLinksManager.class),
                Fi.get(SpotClient.class),
                Fi.get(ApiEndpointsObservable.class),
                Fi.get(LanguageObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(UserObservable.class),
                Fi.get(UserAuthenticationObservable.class),
                Fi.get(UserDeleteObservable.class),
                Fi.get(UserLogObservable.class),
                Fi.get(LocalCdnDiscoverer.class),
                Fi.get(RemoteConfig.class),
                Fi.get(LocalPreferenceManager.class),
                Fi.get(PrivacyPreferenceManager.class),
                Fi.get(SpotClientPreferenceManager.class),
                Fi.get(LocalCdnManager.class),
                Fi.get(ApplicationContext.class)
        );
    }

    /**
     * Takes every collaborator explicitly, which allows construction with substitute instances;
     * nothing asynchronous starts here, the flow begins only with initialize.
     */
    public SplashScreenViewModel(
            LocaleManager localeManager,
            ConsumerKitManager consumerKitManager,
            AnalyticsEventManager analyticsEventManager,
            SessionDataKeeperManager sessionDataKeeperManager,
            ApplicationProfileService applicationProfileService,
            DeepLinksManager deepLinksManager,
            SpotClient spotClient,
            ApiEndpointsObservable apiEndpointsObservable,
            LanguageObservable languageObservable,
            SubjectObservable subjectObservable,
            UserObservable userObservable,
            UserAuthenticationObservable userAuthenticationObservable,
            UserDeleteObservable userDeleteObservable,
            UserLogObservable userLogObservable,
            LocalCdnDiscoverer localCdnDiscoverer,
            RemoteConfig remoteConfig,
            LocalPreferenceManager localPreferenceManager,
            PrivacyPreferenceManager privacyPreferenceManager,
            SpotClientPreferenceManager spotClientPreferenceManager,
            LocalCdnManager localCdnManager,
            Context context
    ) {
        // Wraps the given context weakly; see the context field for what that means for later
        // get() calls.
        this.context = new WeakReference<>(context);
        this.localeManager = localeManager;
        this.consumerKitManager = consumerKitManager;
        this.analyticsEventManager = analyticsEventManager;
        this.sessionDataKeeperManager = sessionDataKeeperManager;
        this.applicationProfileService = applicationProfileService;
        this.deepLinksManager = deepLinksManager;
        this.spotClient = spotClient;
        this.apiEndpointsObservable = apiEndpointsObservable;
        this.languageObservable = languageObservable;
        this.subjectObservable = subjectObservable;
        this.userObservable = userObservable;
        this.userAuthenticationObservable = userAuthenticationObservable;
        this.userDeleteObservable = userDeleteObservable;
        this.userLogObservable = userLogObservable;
        this.localCdnDiscoverer = localCdnDiscoverer;
        this.remoteConfig = remoteConfig;
        this.localPreferenceManager = localPreferenceManager;
        this.privacyPreferenceManager = privacyPreferenceManager;
        this.spotClientPreferenceManager = spotClientPreferenceManager;
        this.localCdnManager = localCdnManager;

        // A fresh archive per instance, created before any subject so that destroy can always
        // reach it.
        webViewArchive = new WebViewArchive();

        // All subjects are created here, before any method can emit, so the final fields are never
        // null when the flow runs.
        messages = PublishSubject.create();
        state = PublishSubject.create();
        next = PublishSubject.create();
        isFirstTime = PublishSubject.create();

        spotNetwork = PublishSubject.create();
        spotNetworkDelay = PublishSubject.create();
        invalidatingLocalCdnProgress = PublishSubject.create();
        invalidatingLocalCdnDiscovered = PublishSubject.create();
    }

    /**
     * Entry point of the flow, to be called once the screen has subscribed to the subjects.
     */
    public void initialize() {
        // A settings switch skips the consent lookup entirely and starts the flow at once.
        if (Settings.disableSplashscreenConsentSet) {
            doInitialize();
        } else {
            // The consent lookup runs asynchronously; the flow proceeds only from its callbacks.
            subscription(
                    privacyPreferenceManager.isConsentSet()
                            .subscribe(
                                    new Consumer<Boolean>() {
                                        @Override
                                        public void accept(Boolean isSet) {
                                            // Only a stored consent lets the start-up continue;
                                            // otherwise the consent screen is opened and the
                                            // splash flow stops here until the screen acts on its
                                            // result.
                                            if (isSet) {
                                                doInitialize();
                                            } else {
                                                // The consent activity is emitted on next first,
                                                // then "navigateWithResult" tells the screen to open
                                                // it and wait for a result.
                                                next.onNext(FirstTimeCookieActivity.class);
                                                state.onNext("navigateWithResult");
                                            }
                                        }
                                    },
                                    new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) {
                                            // A failed consent lookup does not block start-up; it
                                            // behaves as if consent were set.
                                            doInitialize();
                                        }
                                    }
                            )
            );
        }
    }

    /**
     * Releases the web view archive; call it when the screen is torn down, since the archive is
     * created per instance in the constructor.
     */
    public void destroy() {
        webViewArchive.destroy();
    }

    /**
     * Queues an analytics deep link event for the given path; it is independent of the start-up
     * flow and can be called at any time.
     */
    public void logDeepLink(String path) {
        analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.DeeplinkEvent(path));
    }

    /**
     * Stores the path that complete later passes to the deep links manager; the last value set
     * before complete runs is the one used.
     */
    public void setIntentDataPath(String intentDataPath) {
        this.intentDataPath = intentDataPath;
    }

    /**
     * Lets the screen continue after it gave up on the spot network: the client is disconnected
     * and the user flow starts, skipping local CDN discovery.
     */
    public void resumeWithoutSpotNetwork() {
        subscription(
                spotClient.disconnect().subscribe(
                        new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) {
                                // The disconnect outcome is ignored; success and failure both lead
                                // to the same loading state and user check.
                                state.onNext("loading");
                                invalidateUser();
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                state.onNext("loading");
                                invalidateUser();
                            }
                        }
                )
        );
    }

    /**
     * Runs the start-up steps in a fixed order and may run again when the user flow restarts it. A
     * repeated run also re-emits isFirstTime, re-reads the delay and calls remoteConfig.initialize
     * again.
     */
    private void doInitialize() {
        // The first-time flag is read and marked before anything asynchronous starts, so
        // isFirstTime is the first emission of each run.
        initializeFirstTime();
        // Starts the connection and user chain; the steps below run while that chain is still
        // pending.
        invalidateSpotNetwork();

        // Archiving starts only after the network chain has been kicked off and does not affect
        // navigation.
        saveWebViewOffline();

        // The delay preference is published independently of the connection result.
        spotDelayPreference();
        remoteConfig.initialize();
    }

    /**
     * Publishes the stored spot network delay on spotNetworkDelay for the screen.
     */
    private void spotDelayPreference() {
        subscription(
                spotClientPreferenceManager.getSpotNetworkDelay().subscribe(
                        new Consumer<Long>() {
                            @Override
                            public void accept(Long delay) {
                                spotNetworkDelay.onNext(delay);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                // When the preference cannot be read, a delay of 0 is published
                                // instead, so the screen still gets a value.
                                spotNetworkDelay.onNext(0L);
                            }
                        }
                )
        );
    }

    /**
     * Stores the privacy policy page for the current language and the terms page through the web
     * view archive, so that they can be shown later without a connection.
     */
    private void saveWebViewOffline() {
        // When the device is offline, nothing is archived and no subscription is created.
        if (!networkManager.isOnline()) return;

        // Maybe.just emits when subscribed, and subscribeOn(mainThread) makes the archiving inside
        // flatMap run on the Android main thread; both consumers are empty, so the result and any
        // error are ignored.
        subscription(
                Maybe.just(true)
                        .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(Boolean aBoolean) {
                                // The language code is the key into the policy map; a language
                                // with no entry falls back to the "default" key, so with a map
                                // holding only "de" and "default", a current language of "fr" uses
                                // the "default" URL.
                                String key = localeManager.getLanguage();
                                if (!Settings.documentPrivacyPolicyUrl.containsKey(key)) {
                                    key = "default";
                                }
                                String url = Settings.documentPrivacyPolicyUrl.get(key);

                                // The chosen policy URL and the terms URL are archived one after
                                // the other with whatever context.get() returns at that moment.
                                webViewArchive.archiveUrl(context.get(), url);
                                webViewArchive.archiveUrl(context.get(), "https://languages.example/legal/terms");

                                return Maybe.just(true);
                            }
                        })
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean aBoolean) {
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                    }
                                }
                        )
        );
    }

    /**
     * Chooses between the spot network paths and local CDN discovery; every branch ends in
     * invalidateUser, except the error branch and the spot network navigations.
     */
    private void invalidateSpotNetwork() {
        state.onNext("loading");

        // An existing spot connection skips both the reconnect and the local CDN discovery and
        // goes straight to the user check.
        if (spotClient.isConnected()) {
            invalidateUser();
            return;
        }

        // canConnect decides the path asynchronously; this method returns before the decision is
        // made.
        subscription(
                spotClient.canConnect().subscribe(
                        new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean canConnect) {
                                // true leads to a full reconnect; false leads to local CDN
                                // discovery, which reaches invalidateUser later.
                                if (canConnect) {
                                    reconnectSpotNetwork();
                                } else {
                                    invalidateLocalCdn();
                                }
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                // A failure of canConnect ends the flow in the error state; no
                                // later step runs unless the screen starts it again.
                                messages.onNext(new ParameterizedMessage(R.string.unexpected_error));
                                state.onNext("error");
                            }
                        }
                )
        );
    }

    /**
     * Emits the stored first-time flag and then marks the app as opened, so the value emitted
     * reflects the state before this launch.
     */
    private void initializeFirstTime() {
        isFirstTime.onNext(localPreferenceManager.isFirstTime());
        localPreferenceManager.setFirstTime();
    }

    /**
     * Reconnects to the spot network in one chain: fetch the connected client, store it as
     * connected, check it, then connect. On success the delay is reduced and the screen restarts
     * itself through SplashScreenActivity; on failure it is sent to the spot client settings.
     */
    private void reconnectSpotNetwork() {
        state.onNext("loading");
        // Each flatMap below runs only when the step before it emitted; a failure anywhere skips
        // the remaining steps and reaches the error consumer.
        subscription(
                spotClient.fetchConnectedClient()
                        .flatMap(new Function<SpotClientConfiguration, MaybeSource<SpotClientConfiguration>>() {
                            @Override
                            public MaybeSource<SpotClientConfiguration> apply(SpotClientConfiguration spotClientConfiguration) {
                                return spotClient.setAsConnected(spotClientConfiguration);
                            }
                        })
                        .flatMap(new Function<SpotClientConfiguration, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(SpotClientConfiguration spotClientConfiguration) {
                                return Maybe.just(true);
                            }
                        })
                        .flatMap(new Function<Boolean, MaybeSource<String>>() {
                            @Override
                            public MaybeSource<String> apply(Boolean aBoolean) {
                                // The boolean is only a placeholder between steps; check is called
                                // once setAsConnected has emitted.
                                return spotClient.check();
                            }
                        })
                        .flatMap(new Function<String, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(String ip) {
                                // The address returned by check is not used; the connect result is
                                // what decides the navigation.
                                return spotClient.connect();
                            }
                        })
                        .subscribe(
                                new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean success) {
                                        if (success) {
                                            // This local instance comes from Fi.get and shadows
                                            // the field of the same name, so the delay decrement
                                            // goes to this instance and not to the injected field.
                                            final SpotClientPreferenceManager spotClientPreferenceManager = Fi.get(SpotClientPreferenceManager.class);

                                            // After a successful connect, the delay is reduced
                                            // first and the client configuration is fetched again,
                                            // so spotNetwork gets the configuration as it stands
                                            // after the connect.
                                            subscription(
                                                    spotClientPreferenceManager.decreaseSpotNetworkDelay()
                                                            .flatMap(new Function<Long, MaybeSource<SpotClientConfiguration>>() {
                                                                @Override
                                                                public MaybeSource<SpotClientConfiguration> apply(Long delaySpot) {
                                                                    return spotClient.fetchConnectedClient();
                                                                }
                                                            })
                                                            .subscribe(
                                                                    new Consumer<SpotClientConfiguration>() {
                                                                        @Override
                                                                        public void accept(SpotClientConfiguration spotClientConfiguration) {
                                                                            // The configuration goes out first, then the target,
                                                                            // then the state name, so the screen sees all of
                                                                            // them when CONNECTED_TO_SPOT_NETWORK arrives.
                                                                            spotNetwork.onNext(spotClientConfiguration);
                                                                            next.onNext(SplashScreenActivity.class);
                                                                            state.onNext(CONNECTED_TO_SPOT_NETWORK);
                                                                        }
                                                                    },
                                                                    new Consumer<Throwable>() {
                                                                        @Override
                                                                        public void accept(Throwable throwable) {
                                                                            // Even when the delay update or the refetch fails,
                                                                            // the splash screen is reopened, but with
                                                                            // "cleanRedirect" and without a configuration on
                                                                            // spotNetwork.
                                                                            next.onNext(SplashScreenActivity.class);
                                                                            state.onNext("cleanRedirect");
                                                                        }
                                                                    }
                                                            )
                                            );
                                        } else {
                                            // A connect that reports false and a failure anywhere
                                            // in the chain both open the spot client settings and
                                            // wait for their result.
                                            next.onNext(SpotClientSettingsActivity.class);
                                            state.onNext("navigateWithResult");
                                        }
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        next.onNext(SpotClientSettingsActivity.class);
                                        state.onNext("navigateWithResult");
                                    }
                                }
                        )
        );
    }

    /**
     * Builds a lazy source that logs in the user whose auth token was last stored for the spot
     * network; it emits nothing unless a spot connection exists and the keepUserSession feature is
     * on.
     */
    private Maybe<User> reconnectLatestSpotUser() {
        // Both checks run when invalidateUser builds its sources, not when the returned Maybe is
        // subscribed.
        if (!spotClient.isConnected()) return Maybe.empty();
        if (!RuntimeFeatures.isEnabled(Feature.keepUserSession)) {
            return Maybe.empty();
        }

        // These lookups through Fi.get shadow the fields of the same names for the rest of the
        // method.
        final LoginService loginService = Fi.get(LoginService.class);
        final SpotClientPreferenceManager spotClientPreferenceManager = Fi.get(SpotClientPreferenceManager.class);
        final SubjectObservable subjectObservable = Fi.get(SubjectObservable.class);

        // Any error in this chain is turned into an empty result by onErrorResumeWith, so a failed
        // spot login never blocks the token refresh or anonymous login that follow it in
        // invalidateUser.
        return spotClientPreferenceManager.getLastSpotUserAuthToken()
                .flatMap(new Function<String, MaybeSource<User>>() {
                    @Override
                    public MaybeSource<User> apply(String key) {
                        // An empty stored token means no remembered spot user, so the chain
                        // completes empty and the next source is tried.
                        if (key.isEmpty()) return Maybe.empty();
                        return loginService.loginKey(key);
                    }
                })
                .flatMap(new Function<User, MaybeSource<User>>() {
                    @Override
                    public MaybeSource<User> apply(final User user) {
                        // After a successful login all subjects are fetched and the same user is
                        // passed on, so the user is accepted only after subjects have loaded; an
                        // empty fetch makes the whole source empty.
                        return subjectObservable.fetchAll().map(new Function<List<Subject>, User>() {
                            @Override
                            public User apply(List<Subject> subjects) throws Throwable {
                                return user;
                            }
                        });
                    }
                })
                .onErrorResumeWith(Maybe.empty())
                ;
    }

    /**
     * Looks for a local CDN on the device's local IPv4 addresses when the feature is enabled and
     * reroutes content to the server it finds; the user check starts when discovery reports a
     * final status.
     */
    private void invalidateLocalCdn() {
        boolean localCdnEnabled = localCdnManager.isLocalCdnEnabled();
        // With the local CDN turned off, the user check starts at once and no discovery listener
        // is attached.
        if (!localCdnEnabled) {
            invalidateUser();
            return;
        }

        // All three listeners are attached before discover is called below, so whatever discovery
        // emits already has a listener.
        subscription(
                localCdnDiscoverer.getProgress().subscribe(
                        new Consumer<String>() {
                            @Override
                            public void accept(String status) {
                                invalidatingLocalCdnProgress.onNext(status);

                                // Only the two final statuses move the flow on; any other status
                                // is forwarded to the screen and nothing else happens.
                                if (status.equals("available") || status.equals("notAvailable")) {
                                    invalidateUser();
                                }
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                            }
                        }
                )
        );
        // For each discovered address the screen is told first, then a redirect generator built
        // for that address is registered.
        subscription(
                localCdnDiscoverer.getDiscovered().subscribe(
                        new Consumer<String>() {
                            @Override
                            public void accept(String ip) {
                                invalidatingLocalCdnDiscovered.onNext(ip);

                                LocalCdnGenerator localCdnGenerator = new LocalCdnGenerator(ip);
                                // Registration goes through the static CdnRegister, so the
                                // redirect stays in effect beyond this view model.
                                CdnRegister.registerUrlRedirectGenerator(localCdnGenerator);

                                // Once a local server is found, the consumer kit manager is told
                                // to force local persistence.
                                consumerKitManager.forceLocalPersistence = true;
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                // An error on the discovered stream starts the user check, just
                                // like a final progress status.
                                invalidateUser();
                            }
                        }
                )
        );
        // Options sent by the local CDN override the session language, subject and download
        // setting.
        subscription(
                localCdnDiscoverer.getOptions().subscribe(
                        new Consumer<LocalCdnOptions>() {
                            @Override
                            public void accept(LocalCdnOptions localCdnOptions) {
                                sessionDataKeeperManager.setForcedApplicationLanguage(localCdnOptions.language);
                                // A numeric subject is stored as its decimal text, for example 7
                                // becomes "7"; a missing subject clears the forced subject with
                                // null.
                                sessionDataKeeperManager.setForcedSubject(localCdnOptions.subject != null ? String.valueOf(localCdnOptions.subject) : null);
                                sessionDataKeeperManager.setForcedDownload(localCdnOptions.download);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                            }
                        }
                )
        );

        // The state is emitted only after the listeners are in place, right before discovery
        // starts.
        state.onNext(INVALIDATING_LOCAL_CDN);
        // Forced offline mode is turned off before the search starts.
        networkManager.setForcedOfflineModeEnabled(false);
        // Discovery scans the addresses the network manager reports for this device; its results
        // come back through the listeners above.
        localCdnDiscoverer.discover(networkManager.getLocalIp4Addresses());
    }

    /**
     * Makes sure there is a usable user. Maybe.concat subscribes its sources one after the other
     * and firstElement stops at the first emitted user, so the spot user login comes first, then
     * the token refresh, then the plain or anonymous login. An empty source passes on to the next
     * one, while an error ends the chain and is handled by type in the error consumer.
     */
    private void invalidateUser() {
        // With the noAnonymousUsers feature on, this last source fails at once with
        // NoAnonymousUsersFeatureEnabledException. Otherwise it returns the active user, or
        // registers an anonymous user when there is none.
        Maybe<User> reLoginUser = RuntimeFeatures.isEnabled(Feature.noAnonymousUsers)
                ? Maybe.error(new NoAnonymousUsersFeatureEnabledException())
                : userObservable.fetchActive().switchIfEmpty(userAuthenticationObservable.registerAnonymous());

        // Refreshes the active user's session: users with a refresh token use it, others refresh
        // with their secret code. Without an active user this source is empty, so concat moves on
        // to reLoginUser.
        Maybe<User> refreshToken = userObservable.fetchActive().flatMap(new Function<User, MaybeSource<User>>() {
            @Override
            public MaybeSource<User> apply(User user) {
                return user.refreshToken != null
                        ? userAuthenticationObservable.refreshToken(user)
                        : userAuthenticationObservable.refreshSecretCode(user);
            }
        });

        // Built now but subscribed only by concat; when it emits a user, the refresh and re-login
        // sources are never subscribed.
        Maybe<User> loginLastSpotUser = reconnectLatestSpotUser();

        // emits true when the active user was deactivated, false when it was logged in again anonymously
        Maybe<Boolean> createAnonymous = userObservable.fetchActive()
                .flatMap(new Function<User, MaybeSource<User>>() {
                    @Override
                    public MaybeSource<User> apply(final User user) {
                        // An anonymous active user is logged in again with the same id and name,
                        // and a sign-in event is queued. Its user makes isEmpty false, so the
                        // subscriber calls invalidateOnlineUser.
                        if (Users.isAnonymous(user)) {
                            return userAuthenticationObservable.loginAnonymous(user.userId, user.username)
                                    .doOnSuccess(new Consumer<User>() {
                                        @Override
                                        public void accept(User user) throws Throwable {
                                            analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.SignInEvent());
                                        }
                                    });
                        }

                        // A non-anonymous user is deactivated and the result is mapped to empty,
                        // which makes isEmpty true. The same is true when there is no active user
                        // at all, so both cases restart with doInitialize.
                        return userObservable.deactivate(user)
                                .flatMap(new Function<User, MaybeSource<User>>() {
                                    @Override
                                    public MaybeSource<User> apply(User user) {
                                        return Maybe.empty();
                                    }
                                });
                    }
                })
                .isEmpty()
                .toMaybe();

        // Whichever source gives the user first, the next step is the same: log the online access
        // and settle preferences and language.
        subscription(
                Maybe.concat(loginLastSpotUser, refreshToken, reLoginUser)
                        .firstElement()
                        .subscribe(
                                new Consumer<User>() {
                                    @Override
                                    public void accept(User user) {
                                        invalidateOnlineUser();
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        // Without API endpoints, the flow continues only if
                                        // subjects are stored locally; then the endpoints are
                                        // reset to empty and the whole start-up runs again.
                                        if (ExceptionChecker.isLast(throwable, ApiEndpointsUndefinedException.class)) {
                                            subscription(
                                                    subjectObservable.fetchAllLocal().subscribe(
                                                            new Consumer<List<Subject>>() {
                                                                @Override
                                                                public void accept(List<Subject> subjects) {
                                                                    // No local subjects means nothing can be shown, so
                                                                    // the no connection message and the "error" state
                                                                    // end the flow.
                                                                    if (subjects.size() == 0) {
                                                                        messages.onNext(new ParameterizedMessage(R.string.no_network_connection_available));
                                                                        state.onNext("error");
                                                                        return;
                                                                    }

                                                                    // apiEndpointsObservable.empty() has to emit before
                                                                    // doInitialize runs; if it fails, the flow ends with
                                                                    // the no connection error.
                                                                    subscription(
                                                                            apiEndpointsObservable.empty()
                                                                                    .subscribe(
                                                                                            new Consumer<ApiEndpoints>() {
                                                                                                @Override
                                                                                                public void accept(ApiEndpoints apiEndpoints) {
                                                                                                    // The restart repeats every doInitialize step,
                                                                                                    // including the first-time flag and the spot network
                                                                                                    // check.
                                                                                                    doInitialize();
                                                                                                }
                                                                                            },
                                                                                            new Consumer<Throwable>() {
                                                                                                @Override
                                                                                                public void accept(Throwable throwable) {
                                                                                                    messages.onNext(new ParameterizedMessage(R.string.no_network_connection_available));
                                                                                                    state.onNext("error");
                                                                                                }
                                                                                            }
                                                                                    )
                                                                    );
                                                                }
                                                            },
                                                            new Consumer<Throwable>() {
                                                                @Override
                                                                public void accept(Throwable throwable) {
                                                                    messages.onNext(new ParameterizedMessage(R.string.no_network_connection_available));
                                                                    state.onNext("error");
                                                                }
                                                            }
                                                    )
                                            );

                                            return;
                                        }
                                        // An anonymous registration already in progress ends this
                                        // attempt without any emission, so the screen stays in its
                                        // loading state.
                                        if (ExceptionChecker.isLast(throwable, RegisterAnonymousInProgressException.class)) {
                                            return;
                                        }
                                        // A rejected token refresh while online goes through
                                        // createAnonymous; while offline the stored user is used
                                        // without a refresh.
                                        if (ExceptionChecker.isLast(throwable, UserRefreshTokenException.class)) {
                                            if (isOnline()) {
                                                subscription(
                                                        createAnonymous.subscribe(
                                                                new Consumer<Boolean>() {
                                                                    @Override
                                                                    public void accept(Boolean aBoolean) {
                                                                        // true means the user was deactivated or none was
                                                                        // active, so start-up runs again from the top; false
                                                                        // means the anonymous user was logged in again and
                                                                        // the online user steps follow.
                                                                        if (aBoolean) {
                                                                            doInitialize();
                                                                        } else {
                                                                            invalidateOnlineUser();
                                                                        }
                                                                    }
                                                                },
                                                                new Consumer<Throwable>() {
                                                                    @Override
                                                                    public void accept(Throwable throwable) {
                                                                        // When relogin or deactivation fails, the screen is
                                                                        // sent to sign-in.
                                                                        next.onNext(SignInActivity.class);
                                                                        state.onNext("redirect");
                                                                    }
                                                                }
                                                        )
                                                );
                                            } else {
                                                invalidateOfflineUserLanguage();
                                            }

                                            return;
                                        }
                                        // When the refresh cannot reach the server, the stored
                                        // user continues offline instead of failing.
                                        if (ExceptionChecker.isLast(throwable, UserRefreshTokenConnectionFailedException.class)) {
                                            invalidateOfflineUserLanguage();

                                            return;
                                        }
                                        // Hitting the anonymous user limit deletes every inactive
                                        // anonymous user, then registers a new one, queues a
                                        // sign-in event and continues online; a failure there ends
                                        // in an unexpected error.
                                        if (ExceptionChecker.isLast(throwable, AnonymousUsersLimitException.class)) {
                                            subscription(
                                                    userDeleteObservable.deleteAllAnonymousInactive()
                                                            .flatMap(new Function<Boolean, MaybeSource<User>>() {
                                                                @Override
                                                                public MaybeSource<User> apply(Boolean aBoolean) {
                                                                    return userAuthenticationObservable.registerAnonymous();
                                                                }
                                                            })
                                                            .subscribe(
                                                                    new Consumer<User>() {
                                                                        @Override
                                                                        public void accept(User user) {
                                                                            analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.SignInEvent());
                                                                            invalidateOnlineUser();
                                                                        }
                                                                    },
                                                                    new Consumer<Throwable>() {
                                                                        @Override
                                                                        public void accept(Throwable throwable) {
                                                                            messages.onNext(new ParameterizedMessage(R.string.unexpected_error));
                                                                            state.onNext("error");
                                                                        }
                                                                    }
                                                            )
                                            );
                                            return;
                                        }
                                        // A login that needs user action and a disabled anonymous
                                        // mode both lead to the sign-in screen with the "redirect"
                                        // state.
                                        if (ExceptionChecker.isLast(throwable, UserLoginRequiresActionException.class)) {
                                            next.onNext(SignInActivity.class);
                                            state.onNext("redirect");

                                            return;
                                        }
                                        if (ExceptionChecker.isLast(throwable, NoAnonymousUsersFeatureEnabledException.class)) {
                                            next.onNext(SignInActivity.class);
                                            state.onNext("redirect");

                                            return;
                                        }

                                        // Any other error ends the flow with the no connection
                                        // message and the "error" state.
                                        messages.onNext(new ParameterizedMessage(R.string.no_network_connection_available));
                                        state.onNext("error");
                                    }
                                }
                        )
        );
    }

    /**
     * Offline variant of the user step: logs an offline access for the active user, applies the
     * language stored in their preferences, then checks how long ago they were last online.
     */
    private void invalidateOfflineUserLanguage() {
        subscription(
                userObservable.fetchActive()
                        .flatMap(new Function<User, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final User user) {
                                // The logged entry is dropped; only the user is passed on.
                                return userLogObservable.logOnly(user.userId, "ACCESS_OFFLINE", null)
                                        .flatMap(new Function<UserLog, MaybeSource<User>>() {
                                            @Override
                                            public MaybeSource<User> apply(UserLog userLog) {
                                                return Maybe.just(user);
                                            }
                                        });
                            }
                        })
                        .subscribe(
                                new Consumer<User>() {
                                    @Override
                                    public void accept(User user) {
                                        // A user without preferences keeps the current locale.
                                        if (user != null && user.preferences != null) {
                                            localeManager.setLocale(context.get(), user.preferences.language);
                                        }

                                        // The offline access is logged before this check reads the
                                        // last ACCESS_ONLINE entry.
                                        checkOfflineUserForDeleteWarning(user);
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        // Errors do not stop start-up; the flow goes straight on
                                        // to the completion step.
                                        handlePreCompleteActions();
                                    }
                                }
                        )
        );
    }

    /**
     * Reads the user's last ACCESS_ONLINE entry and queues a message on messageCenter.user when
     * that access is old. Completion follows in every case.
     */
    private void checkOfflineUserForDeleteWarning(final User user) {
        subscription(
                userLogObservable.logFor(user.userId, "ACCESS_ONLINE")
                        .subscribe(
                                new Consumer<UserLog>() {
                                    @Override
                                    public void accept(UserLog userLog) {
                                        // An empty log entry means no recorded online access, so
                                        // no message is queued.
                                        if (!userLog.isEmpty()) {
                                            Date date = new Date();
                                            // The age is now minus the entry's updatedAt in
                                            // milliseconds. The limit of 15,778,800,000 ms is
                                            // 182.625 days, so an entry 200 days old
                                            // (17,280,000,000 ms) queues the message and one 100
                                            // days old does not.
                                            long diff = date.getTime() - userLog.updatedAt.getTime();
                                            // half a year since the last online access
                                            if (diff >= 15778800000L) {
                                                messageCenter.user.queue(3);
                                            }
                                        }

                                        // Completion runs whether or not the message was queued,
                                        // and also when reading the log fails.
                                        handlePreCompleteActions();
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        handlePreCompleteActions();
                                    }
                                }
                        )
        );
    }

    /**
     * Online variant of the user step: logs an online access, settles the user's preferences, lets
     * the language from the server take precedence, then applies that language as the locale
     * before completion.
     */
    private void invalidateOnlineUser() {
        subscription(
                userObservable.fetchActive()
                        .flatMap(new Function<User, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final User user) {
                                // The ACCESS_ONLINE entry written here is what
                                // checkOfflineUserForDeleteWarning reads on a later offline start.
                                return userLogObservable.logOnly(user.userId, "ACCESS_ONLINE", null)
                                        .flatMap(new Function<UserLog, MaybeSource<User>>() {
                                            @Override
                                            public MaybeSource<User> apply(UserLog userLog) {
                                                return Maybe.just(user);
                                            }
                                        });
                            }
                        })
                        .flatMap(new Function<User, MaybeSource<UserPreferences>>() {
                            @Override
                            public MaybeSource<UserPreferences> apply(final User user) {
                                // A user without stored preferences gets fallback preferences
                                // built from their id and the current locale language, so the
                                // locale stays the same.
                                UserPreferences preferences = user.preferences;
                                if (preferences == null) {
                                    preferences = new UserPreferences(user.userId, null, localeManager.getLanguage());
                                }

                                final UserPreferences finalPreferences = preferences;

                                // Maybe.defaultIfEmpty returns a Single, so toMaybe turns it back
                                // for the chain. The server's preferences are used when it sends
                                // some, otherwise the fallback.
                                return userObservable.invalidateOnlineUserPreferences(user)
                                        .defaultIfEmpty(finalPreferences)
                                        .toMaybe();
                            }
                        })
                        .flatMap(new Function<UserPreferences, MaybeSource<UserPreferences>>() {
                            @Override
                            public MaybeSource<UserPreferences> apply(final UserPreferences userPreferences) {
                                // When the language invalidation emits nothing, the preferences
                                // from the step before are passed on unchanged.
                                return languageObservable.invalidateOnlineUserLanguage()
                                        .defaultIfEmpty(userPreferences)
                                        .toMaybe();
                            }
                        })
                        .subscribe(
                                new Consumer<UserPreferences>() {
                                    @Override
                                    public void accept(UserPreferences userPreferences) {
                                        // The locale is set from the final preferences before
                                        // completion, so the next screen starts in that language.
                                        if (userPreferences != null) {
                                            localeManager.setLocale(context.get(), userPreferences.language);
                                        }

                                        // Errors at any stage also lead to completion, so a failed
                                        // preference or language sync never keeps the user on the
                                        // splash screen.
                                        handlePreCompleteActions();
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        handlePreCompleteActions();
                                    }
                                }
                        )
        );
    }

    /**
     * Joining point of the online and offline user paths; it subscribes to the application profile
     * completion stream once and calls complete when that stream reports true.
     */
    private void handlePreCompleteActions() {
        // Several paths can reach this method, including the paths after a doInitialize restart,
        // so the flag lets only the first call subscribe; later calls do nothing.
        if (!firstTimeOpenedServiceInitialized) {
            firstTimeOpenedServiceInitialized = true;
            subscription(
                    applicationProfileService.complete.subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) {
                            // true sends the queued analytics on and finishes start-up. false
                            // calls check on the profile service, and the same subscription
                            // handles any later value from the stream.
                            if (aBoolean) {
                                analyticsEventManager.proceed();
                                complete();
                            } else {
                                applicationProfileService.check();
                            }
                        }
                    })
            );
        }
    }

    /**
     * Final step: gives the stored deep link path to the deep links manager and picks the last
     * navigation from its answer.
     */
    private void complete() {
        subscription(
                deepLinksManager.handle(intentDataPath)
                        .subscribe(
                                new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean aBoolean) {
                                        // false means the deep link was not handled here, so the
                                        // main screen opens with "complete"; true emits only
                                        // "justFinish" and no target on next.
                                        if (!aBoolean) {
                                            next.onNext(MainActivity.class);
                                            state.onNext("complete");
                                        } else {
                                            state.onNext("justFinish");
                                        }
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        // A failure while handling the deep link falls back to the
                                        // main screen, just as an unhandled link does.
                                        next.onNext(MainActivity.class);
                                        state.onNext("complete");
                                    }
                                }
                        )
        );
    }
}
