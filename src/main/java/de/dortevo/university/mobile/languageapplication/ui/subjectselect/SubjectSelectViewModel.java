/*
 * Loads the active user and the available subjects, cuts the subjects down to one per language,
 * and lets the user pick a language before moving on to a level selection screen. Results reach
 * the screen only through the public PublishSubject fields, and state carries the strings
 * "loading", "ready", "error" and "navigate". initialize has to finish first, because it stores
 * currentUser, which selectSubject passes to the online profile calls. Each chain is handed to the
 * inherited subscription method, and retry just runs initialize again.
 */
package de.dortevo.university.mobile.languageapplication.ui.subjectselect;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOnlineProfile;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.data.tools.Languages;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.LocaleManager;
import de.dortevo.university.mobile.languageapplication.management.RemoteConfig;
import de.dortevo.university.mobile.languageapplication.management.SpanishCourseManager;
import de.dortevo.university.mobile.languageapplication.management.TimeZoneManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.LocalPreferenceManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.SpecialSettingsPreferenceManager;
import de.dortevo.university.mobile.languageapplication.message.MessageCenter;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.rafter.Rafter;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.levelselect.LevelSelectActivity;
import de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished.LevelSelectUnPublishedActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jalvavo.instancefactory.Fi;

public class SubjectSelectViewModel extends BaseViewModel {
    private final SubjectObservable subjectObservable;
    private final UserObservable userObservable;
    private final LocaleManager localeManager;
    private final LocalPreferenceManager localPreferenceManager;
    private final RemoteConfig remoteConfig;
    private final MessageCenter messageCenter;
    /**
     * Held weakly, so get() returns null once the referent is cleared, and that null would be
     * passed as is to setLocale.
     */
    private final WeakReference<Context> context;

    private User currentUser;

    /**
     * Zero means no stored subject, and only a positive id triggers the language lookup in
     * initialize.
     */
    private long selectedSubjectId = 0;

    /**
     * Set while the CONTENT chain in selectSubject runs and cleared in both its success and error
     * callbacks, so a second tap during that time is ignored.
     */
    private boolean isSelectionInProgress;

    /**
     * Counts empty subject results while the spot client is connected. Nothing in this class
     * resets it, so across all initialize calls there are at most five automatic retries.
     */
    private int fails;

    /**
     * PublishSubjects emit only to current subscribers, so the view has to subscribe before
     * initialize or selectSubject emits, or it misses those values.
     */
    public final PublishSubject<String> state;
    public final PublishSubject<List<Subject>> subjects;
    public final PublishSubject<String> selectedLanguage;
    public final PublishSubject<List<Language>> languages;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<User> user;
    public final PublishSubject<Boolean> showNewSpanishCoursesPopup;

    public SubjectSelectViewModel(
        final @NonNull UserObservable userObservable,
        final @NonNull SubjectObservable subjectObservable,
        final @NonNull LocaleManager localeManager,
        final @NonNull SpecialSettingsPreferenceManager specialSettingsPreferenceManager,
        final @NonNull LocalPreferenceManager localPreferenceManager,
        final @NonNull TimeZoneManager timeZoneManager,
        final @NonNull RemoteConfig remoteConfig,
        final @NonNull MessageCenter messageCenter,
        final @NonNull @SuppressLint("StaticFieldLeak") Context context) {
        super();

        this.userObservable = userObservable;
        this.subjectObservable = subjectObservable;
        this.localeManager = localeManager;
        this.localPreferenceManager = localPreferenceManager;
        this.remoteConfig = remoteConfig;
        this.messageCenter = messageCenter;
        this.context = new WeakReference<>(context);

        state = PublishSubject.create();
        subjects = PublishSubject.create();
        selectedLanguage = PublishSubject.create();
        languages = PublishSubject.create();
        next = PublishSubject.create();
        user = PublishSubject.create();
        showNewSpanishCoursesPopup = PublishSubject.create();
    }

    @SuppressWarnings("unused")
    public SubjectSelectViewModel() {
        this(
            Fi.get(UserObservable.class),
            Fi.get(SubjectObservable.class),
            Fi.get(LocaleManager.class),
            Fi.get(SpecialSettingsPreferenceManager.class),
            Fi.get(LocalPreferenceManager.class),
            Fi.get(TimeZoneManager.class),
            Fi.get(RemoteConfig.class),
            Fi.get(MessageCenter.class),
            Fi.get(ApplicationContext.class));
    }

    public void initialize() {
        // The chain fetches the active user, then all subjects, fetches each subject again by id,
        // then sorts and dedupes before publishing.
        state.onNext("loading");
        subscription(
            userObservable
                .fetchActive()
                .flatMap((Function<User, MaybeSource<List<Subject>>>) user -> {
                    // The per-user calls run inside the chain before the subject fetch. This step
                    // also records currentUser and the stored subject id for later use.
                    checkForQueuedUserMessages(user);
                    checkForSpotMessages();
                    registerSpotWifiChangesCallbacks();
                    currentUser = user;
                    SubjectSelectViewModel.this.user.onNext(user);
                    // A null subjectId leaves selectedSubjectId at its previous value, which is 0
                    // on the first run.
                    if (user.preferences.subjectId != null) {
                        selectedSubjectId = user.preferences.subjectId;
                    }
                    return subjectObservable
                        .fetchAll();
                })
                .flatMap((Function<List<Subject>, MaybeSource<List<Subject>>>) _subjects -> {
                    // Maybe.concat subscribes to the per-id fetches one after another and keeps
                    // their order. An empty Maybe adds nothing, so the list can be shorter than
                    // the input.
                    List<Maybe<Subject>> list = new ArrayList<>();

                    for (Subject subject: _subjects) {
                        list.add(subjectObservable.fetch(subject.id));
                    }

                    return Maybe
                        .concat(list)
                        .toList()
                        .toMaybe();
                })
                .map((Function<List<Subject>, List<Subject>>) subjects -> {
                    // Sorts ascending by index. Collections.sort is stable, so subjects with an
                    // equal index keep the fetched order, and that order decides which one
                    // survives the filter below. For example, en(2), de(1), en(3) sorts to de(1),
                    // en(2), en(3) and leaves de(1), en(2).
                    Collections.sort(subjects, new Comparator<Subject>() {
                        @Override
                        public int compare(Subject o1, Subject o2) {
                            if (o1.index > o2.index) return 1;
                            else if (o1.index < o2.index) return -1;
                            else return 0;
                        }
                    });

                    // keep only the first subject of each language
                    List<String> filter = new ArrayList<>();
                    List<Subject> result = new ArrayList<>();
                    for (Subject subject: subjects) {
                        if (!filter.contains(subject.language)) {
                            filter.add(subject.language);
                            result.add(subject);
                        }
                    }

                    // Searches the full sorted list, not the filtered result, so a stored subject
                    // that was dropped as a later subject of its language still selects that
                    // language.
                    if (selectedSubjectId > 0) {
                        for (Subject subject: subjects) {
                            if (subject.id == selectedSubjectId) {
                                selectedLanguage.onNext(subject.language);
                                break;
                            }
                        }
                    }

                    return result;
                })
                .subscribe(new Consumer<List<Subject>>() {
                    @Override
                    public void accept(final List<Subject> _subjects) {
                        if (_subjects.size() > 0) {
                            subjects.onNext(_subjects);
                            state.onNext("ready");

                            // The popup is only considered when subjects loaded, the spot client
                            // is not connected, and the course manager allows it.
                            if (!isSpotClientConnected() && Fi.get(SpanishCourseManager.class).showSpanishMexico()) {
                                initializeNewSpanishCoursesPopup();
                            }
                        } else if (isSpotClientConnected() && ++fails <= 5) {
                            Rafter.NE("SubjectSelectViewModel", "initialize", String.format("SpotServer auto retry [%d / %d]", fails, 5));
                            subscription(
                                Maybe
                                    .just(true)
                                    .delay(2500, TimeUnit.MILLISECONDS)
                                    .subscribe(new Consumer<Boolean>() {
                                        @Override
                                        public void accept(final Boolean aBoolean) {
                                            retry();
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(final Throwable throwable) {

                                        }
                                    })
                            );
                        } else {
                            // Double-brace initialisation makes an anonymous HashMap subclass
                            // holding the "message" and "label" entries that the top error banner
                            // reads.
                            messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                put("message", new ParameterizedMessage(R.string.language_selection_subject_downloading_failed));
                                put("label", new ParameterizedMessage(R.string.language_selection_retry));
                            }});
                            state.onNext("error");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) {
                        // An error anywhere upstream produces the same banner and "error" state as
                        // running out of retries.
                        messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                            put("message", new ParameterizedMessage(R.string.language_selection_subject_downloading_failed));
                            put("label", new ParameterizedMessage(R.string.language_selection_retry));
                        }});
                        state.onNext("error");
                    }
                })
        );
    }

    private void initializeNewSpanishCoursesPopup() {
        // The preference is marked shown right after the true emission, in the same call, so this
        // path emits once per stored flag.
        boolean show = localPreferenceManager.isShowNewSpanishCoursesPopup();

        if (show) {
            showNewSpanishCoursesPopup.onNext(true);
            localPreferenceManager.setNewSpanishCoursesPopupShown();
        }
    }

    public void selectSubject(final String subjectLanguage) {
        // Converts the subject's language code once. Both the stored preferences and the locale
        // use the converted code, while selectedLanguage gets the original one.
        final String dictionaryLanguageCode = Languages.dortevoLanguageCodeToDictionaryLanguageCode(subjectLanguage);

        // Only the "CONTENT" picker setting saves the language and changes the locale before
        // navigating.
        if (remoteConfig.uiLanguagePicker().equals("CONTENT")) {
            if (isSelectionInProgress) {
                return;
            }

            state.onNext("loading");
            isSelectionInProgress = true;
            subscription(
                userObservable
                    .fetchActive()
                    .flatMap(new Function<User, MaybeSource<UserPreferences>>() {
                        @Override
                        public MaybeSource<UserPreferences> apply(final User user) {
                            // Changes the fetched user's preferences object in place and then
                            // stores it.
                            UserPreferences preferences = user.preferences;

                            preferences.language = dictionaryLanguageCode;

                            return userObservable
                                .storeUserPreferences(
                                    preferences
                                );
                        }
                    })
                    .flatMap(new Function<UserPreferences, MaybeSource<UserOnlineProfile>>() {
                        @Override
                        public MaybeSource<UserOnlineProfile> apply(final UserPreferences userPreferences) {
                            // Uses currentUser from initialize, not the user fetched above, so
                            // initialize must have succeeded first.
                            return userObservable
                                .fetchUserOnlineProfile(
                                    currentUser
                                );
                        }
                    })
                    .flatMap(new Function<UserOnlineProfile, MaybeSource<UserOnlineProfile>>() {
                        @Override
                        public MaybeSource<UserOnlineProfile> apply(final UserOnlineProfile userOnlineProfile) {
                            userOnlineProfile.language = dictionaryLanguageCode;

                            return userObservable
                                .storeUserOnlineProfile(
                                    userOnlineProfile,
                                    currentUser
                                );
                        }
                    })
                    .defaultIfEmpty(UserOnlineProfile.empty())
                    .subscribe(new Consumer<UserOnlineProfile>() {
                        @Override
                        public void accept(final UserOnlineProfile userOnlineProfile) {
                            isSelectionInProgress = false;
                            // The locale changes only after both stores have finished.
                            localeManager.setLocale(context.get(), dictionaryLanguageCode);
                            selectedLanguage.onNext(subjectLanguage);
                            next.onNext(LevelSelectActivity.class);
                            state.onNext("navigate");
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable throwable) {
                            // On failure the flag is cleared so the user can tap again, and no
                            // navigation happens.
                            isSelectionInProgress = false;
                            state.onNext("error");
                        }
                    })
            );
        } else {
            // Any other picker setting navigates at once, without saving anything or changing the
            // locale.
            selectedLanguage.onNext(subjectLanguage);
            next.onNext(LevelSelectActivity.class);
            state.onNext("navigate");
        }
    }

    public void unpublishedContent(final String languageCode) {
        // Passes the given code through without conversion and opens the unpublished level screen
        // instead.
        selectedLanguage.onNext(languageCode);
        next.onNext(LevelSelectUnPublishedActivity.class);
        state.onNext("navigate");
    }

    public void retry() {
        // Reruns the whole chain, including the per-user calls and a fresh "loading" emission.
        // fails keeps its count.
        initialize();
    }
}
