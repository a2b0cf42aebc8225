/*
 * Backs a policies screen whose results reach observers only through the public PublishSubjects.
 * select(position) opens one of four pages: terms, privacy policy, cookie settings or a teacher
 * PDF. Terms and privacy publish a URL, using a locally archived copy when offline with a valid
 * archive and re-archiving when online. The cookie page publishes the stored consent flags, and
 * saveCookieSettings writes them back in a fixed chain. initialize() loads the active user that
 * the privacy URL language and the teacher tab depend on, and since subjects do not replay,
 * observers must subscribe before the emitting calls.
 */
package de.dortevo.university.mobile.languageapplication.ui.policies;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;
import de.dortevo.university.mobile.languageapplication.management.FacebookManager;
import de.dortevo.university.mobile.languageapplication.management.TeacherManager;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.PrivacyPreferenceManager;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.common.WebViewArchive;
import de.dortevo.university.mobile.languageapplication.ui.document.DocumentActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jalvavo.instancefactory.Fi;

public class PoliciesViewModel extends BaseViewModel {
    /**
     * Values published on viewType, one per page, so observers can tell which page is being shown.
     */
    public static final String TERMS_CONDITIONS = "terms_conditions";
    public static final String PRIVACY_POLICY = "privacy_policy";
    public static final String COOKIE_SETTINGS = "cookie_settings";

    private final UserObservable userObservable = Fi.get(UserObservable.class);
    private final TeacherManager teacherManager = Fi.get(TeacherManager.class);
    private final PrivacyPreferenceManager privacyPreferenceManager = Fi.get(PrivacyPreferenceManager.class);
    private final CrashlyticsManager crashlyticsManager = Fi.get(CrashlyticsManager.class);
    private final AnalyticsEventManager analyticsEventManager = Fi.get(AnalyticsEventManager.class);
    private final FacebookManager facebookManager = Fi.get(FacebookManager.class);
    /**
     * Only a weak reference to the application context is held, so context.get() may return null,
     * and that null is then passed straight to the archive calls.
     */
    private final WeakReference<Context> context = new WeakReference<>(Fi.get(ApplicationContext.class));
    private final WebViewArchive webViewArchive = new WebViewArchive();

    /**
     * Active user set by initialize(); it stays null until fetchActive emits, and in that case
     * getPrivacyPolicyUrl uses the "default" language.
     */
    private User user;

    /**
     * PublishSubjects do not replay, so an observer subscribing after an emission misses it; each
     * value is pushed once by the methods below.
     */
    public final PublishSubject<String> viewType = PublishSubject.create();
    public final PublishSubject<String> url = PublishSubject.create();
    /**
     * Current consent flags for the cookie page, filled by initCookieView from the stored
     * preferences.
     */
    public final PublishSubject<Boolean> crashlyticsStatus = PublishSubject.create();
    public final PublishSubject<Boolean> analyticsStatus = PublishSubject.create();
    public final PublishSubject<Boolean> facebookStatus = PublishSubject.create();
    public final PublishSubject<Boolean> showTeacherTab = PublishSubject.create();
    /**
     * Emits true once saveCookieSettings has finished the whole chain and its delay.
     */
    public final PublishSubject<Boolean> resultDone = PublishSubject.create();

    /**
     * Carries "loading" and "ready" from saveCookieSettings and "redirect" from
     * teacherPrivacyDocument.
     */
    public final PublishSubject<String> state = PublishSubject.create();
    /**
     * next and redirectParameters together describe an activity switch; teacherPrivacyDocument
     * sends the parameters before the target class.
     */
    public final PublishSubject<Class<? extends AppCompatActivity>> next = PublishSubject.create();
    public final PublishSubject<Map<String, Serializable>> redirectParameters = PublishSubject.create();

    /**
     * Loads the active user and stores it; a teacher causes showTeacherTab to emit true, while for
     * other users no false value is ever sent.
     */
    public void initialize() {
        subscription(
                userObservable.fetchActive().subscribe(
                        new Consumer<User>() {
                            @Override
                            public void accept(
                                    final User _user
                            ) {
                                user = _user;
                                if (teacherManager.isTeacher(user)) {
                                    showTeacherTab.onNext(true);
                                }
                            }
                        },
                        new Consumer<Throwable>() {
                            // Errors from fetchActive are dropped, leaving user null.
                            @Override
                            public void accept(
                                    final Throwable throwable
                            ) {
                            }
                        }
                )
        );
    }

    /**
     * Only releases the web view archive helper.
     */
    public void destroy() {
        webViewArchive.destroy();
    }

    /**
     * Maps a tab index to a page: 0 terms, 1 privacy policy, 2 cookie settings, 3 teacher privacy
     * document; any other value does nothing.
     */
    public void select(
            final int position
    ) {
        if (position == 0) {
            initTerms();
        } else if (position == 1) {
            initPrivacy();
        } else if (position == 2) {
            initCookieView();
        } else if (position == 3) {
            teacherPrivacyDocument();
        }
    }

    /**
     * Persists the three consent flags in a strict order, each flatMap applying one flag to its
     * manager before writing the next preference, and finally records consent. state becomes
     * "loading" first, and "ready" and resultDone follow one second after setConsent emits. If any
     * preference Maybe completes without a value, the remaining steps and the final consumer are
     * skipped and state stays "loading".
     */
    public void saveCookieSettings(
            final boolean hasCrashlytics,
            final boolean hasAnalytics,
            final boolean hasFacebook
    ) {
        state.onNext("loading");
        subscription(
                privacyPreferenceManager.setCrashlyticsState(hasCrashlytics)
                        .flatMap(
                                new Function<Boolean, MaybeSource<Boolean>>() {
                                    @Override
                                    public MaybeSource<Boolean> apply(final Boolean aBoolean) {
                                        // The emitted value is ignored; only the requested flag
                                        // decides between enable() and disable().
                                        if (hasCrashlytics) {
                                            crashlyticsManager.enable();
                                        } else {
                                            crashlyticsManager.disable();
                                        }
                                        return privacyPreferenceManager.setAnalyticsState(hasAnalytics);
                                    }
                                }
                        )
                        .flatMap(
                                new Function<Boolean, MaybeSource<Boolean>>() {
                                    @Override
                                    public MaybeSource<Boolean> apply(final Boolean aBoolean) {
                                        if (hasAnalytics) {
                                            analyticsEventManager.enable();
                                        } else {
                                            analyticsEventManager.disable();
                                        }

                                        // Messaging auto-init is switched on whatever value
                                        // hasAnalytics has.
                                        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                                        return privacyPreferenceManager.setFacebookState(hasFacebook);
                                    }
                                }
                        )
                        .flatMap(
                                new Function<Boolean, MaybeSource<Boolean>>() {
                                    @Override
                                    public MaybeSource<Boolean> apply(final Boolean aBoolean) {
                                        if (hasFacebook) {
                                            facebookManager.enable();
                                        } else {
                                            facebookManager.disable();
                                        }
                                        return privacyPreferenceManager.setConsent();
                                    }
                                }
                        )
                        .delay(1, TimeUnit.SECONDS)
                        .subscribe(
                                new Consumer<Boolean>() {
                                    @Override
                                    public void accept(
                                            final Boolean aBoolean
                                    ) {
                                        // Runs after the one-second delay, which by RxJava default
                                        // emits on the computation scheduler, so these subjects
                                        // fire off the main thread.
                                        state.onNext("ready");
                                        resultDone.onNext(true);
                                    }
                                }
                        )
        );
    }

    /**
     * Same chain as saveCookieSettings with all three flags set to true.
     */
    public void acceptAllCookies() {
        saveCookieSettings(true, true, true);
    }

    /**
     * Chooses the privacy URL by the user's preferred language and falls back to the "default" key
     * when the user, the preferences or a matching entry is missing. For example, language "de"
     * with a "de" entry returns that entry, while language "xx" with no entry returns the
     * "default" one.
     */
    public String getPrivacyPolicyUrl() {
        String language = "default";
        if (user != null && user.preferences != null &&
                Settings.documentPrivacyPolicyUrl.containsKey(user.preferences.language)
        ) {
            language = user.preferences.language;
        }
        return Settings.documentPrivacyPolicyUrl.get(language);
    }

    /**
     * Publishes the terms URL and then TERMS_CONDITIONS on viewType, so observers receive the URL
     * before the page type. Both subscribeOn and observeOn put the mapping on the main thread.
     */
    private void initTerms() {
        subscription(
                Maybe.just(true)
                        .map(
                                new Function<Boolean, Boolean>() {
                                    @Override
                                    public Boolean apply(
                                            final Boolean aBoolean
                                    ) {
                                        // The archived copy is used only when it is valid and
                                        // isOnline() is false; offline without a valid archive,
                                        // the live URL is still published.
                                        if (webViewArchive.isArchiveValid(context.get(),
                                                "https://languages.example/legal/terms") && !isOnline()
                                        ) {
                                            // getArchiveFilePath gives the local path of the
                                            // stored copy, which is published in place of the web
                                            // address.
                                            url.onNext(
                                                    webViewArchive.getArchiveFilePath(
                                                            context.get(),
                                                            "https://languages.example/legal/terms"
                                                    )
                                            );
                                        } else {
                                            // When online, the page is re-archived in a separate
                                            // main-thread subscription while the live URL is
                                            // published at once, so a later offline visit can find
                                            // a valid archive.
                                            if (isOnline()) {
                                                subscription(
                                                        Maybe.just(true)
                                                                .subscribeOn(AndroidSchedulers.mainThread())
                                                                .observeOn(AndroidSchedulers.mainThread())
                                                                .map(
                                                                        new Function<Boolean, Boolean>() {
                                                                            @Override
                                                                            public Boolean apply(
                                                                                    final Boolean aBoolean
                                                                            ) {
                                                                                webViewArchive.archiveUrl(
                                                                                        context.get(),
                                                                                        "https://languages.example/legal/terms"
                                                                                );
                                                                                return true;
                                                                            }
                                                                        }
                                                                )
                                                                .subscribe()
                                                );
                                            }
                                            url.onNext("https://languages.example/legal/terms");
                                        }

                                        viewType.onNext(TERMS_CONDITIONS);

                                        return true;
                                    }
                                }
                        )
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe()
        );
    }

    /**
     * Same flow as initTerms but with the language-dependent URL from getPrivacyPolicyUrl. Here
     * the mapping runs on Schedulers.io(), so url and viewType are emitted from a background
     * thread, while the nested archiving is subscribed on the main thread.
     */
    private void initPrivacy() {
        subscription(
                Maybe.just(true)
                        .map(
                                new Function<Boolean, Boolean>() {
                                    @Override
                                    public Boolean apply(
                                            final Boolean aBoolean
                                    ) {
                                        // This local url shadows the url subject, which is why the
                                        // emissions below go through PoliciesViewModel.this.url.
                                        String url = getPrivacyPolicyUrl();
                                        if (webViewArchive.isArchiveValid(context.get(), url) &&
                                                !isOnline()
                                        ) {
                                            PoliciesViewModel.this.url.onNext(
                                                    webViewArchive.getArchiveFilePath(
                                                            context.get(),
                                                            url
                                                    )
                                            );
                                        } else {
                                            if (isOnline()) {
                                                subscription(
                                                        Maybe.just(true)
                                                                .subscribeOn(AndroidSchedulers.mainThread())
                                                                .map(
                                                                        new Function<Boolean, Boolean>() {
                                                                            @Override
                                                                            public Boolean apply(
                                                                                    final Boolean aBoolean
                                                                            ) {
                                                                                webViewArchive.archiveUrl(
                                                                                        context.get(),
                                                                                        url
                                                                                );
                                                                                return true;
                                                                            }
                                                                        }
                                                                )
                                                                .subscribe()
                                                );
                                            }
                                            PoliciesViewModel.this.url.onNext(url);
                                        }

                                        viewType.onNext(PRIVACY_POLICY);

                                        return true;
                                    }
                                }
                        )
                        .subscribeOn(Schedulers.io())
                        .subscribe()
        );
    }

    /**
     * Publishes COOKIE_SETTINGS first, then forwards each stored flag to its own status subject as
     * its read emits.
     */
    private void initCookieView() {
        viewType.onNext(COOKIE_SETTINGS);
        subscription(
                privacyPreferenceManager.isCrashlyticsAllowed()
                        .subscribe(
                                new Consumer<Boolean>() {
                                    @Override
                                    public void accept(
                                            final Boolean isAllowed
                                    ) {
                                        // A Maybe emits at most once, so later changes to the
                                        // preference are not pushed here.
                                        crashlyticsStatus.onNext(isAllowed);
                                    }
                                }
                        )
        );

        subscription(
                privacyPreferenceManager.isAnalyticsAllowed()
                        .subscribe(
                                new Consumer<Boolean>() {
                                    @Override
                                    public void accept(
                                            final Boolean isAllowed
                                    ) {
                                        analyticsStatus.onNext(isAllowed);
                                    }
                                }
                        )
        );

        subscription(
                privacyPreferenceManager.isFacebookAllowed()
                        .subscribe(
                                new Consumer<Boolean>() {
                                    @Override
                                    public void accept(
                                            final Boolean isAllowed
                                    ) {
                                        facebookStatus.onNext(isAllowed);
                                    }
                                }
                        )
        );
    }

    /**
     * Opens the teacher privacy PDF in DocumentActivity. It publishes the contentType and url
     * parameters, then the target class, then "redirect" on state, so the parameters and target
     * are already out when the redirect state arrives.
     */
    private void teacherPrivacyDocument() {
        // Double-brace initialisation creates an anonymous HashMap subclass that holds a reference
        // to this view model.
        redirectParameters.onNext(new HashMap<String, Serializable>() {{
            put("contentType", "pdf");
            put("url", "https://pdf-static.example/instructions/privacy_teacher.pdf");
        }});
        next.onNext(DocumentActivity.class);

        state.onNext("redirect");
    }
}
