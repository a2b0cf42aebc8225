/*
 * Lets the user pick the app language from a list sorted by transcription and optionally filtered
 * by a search query. initialize chains the active user, their online profile and all languages,
 * then pre-selects the user's current language code. currentLanguages, filtered, currentlySelected
 * and currentlySelectedIndex are shared by search, clear and onItemClickListener, and positions
 * always refer to whichever list was last emitted on languages. Choosing a different code stores
 * preferences and, when present, the online profile. It then applies the locale and emits
 * SplashScreenActivity on next with state "complete". Network status is mirrored onto active.
 */
package de.dortevo.university.mobile.languageapplication.ui.language;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOnlineProfile;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.LocaleManager;
import de.dortevo.university.mobile.languageapplication.management.RemoteConfig;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.observable.language.LanguageObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.splashscreen.SplashScreenActivity;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.jalvavo.instancefactory.Fi;

public class LanguageViewModel extends BaseViewModel {
    private final LocaleManager localeManager;
    private final LanguageObservable languageObservable;
    private final UserObservable userObservable;
    private final AnalyticsEventManager analyticsEventManager;
    private final RemoteConfig remoteConfig;
    /**
     * Held weakly so the view model does not keep the context alive; context.get() can return null
     * once the context is collected.
     */
    private final WeakReference<Context> context;

    private User currentUser = null;
    /**
     * Language code from the user's preferences, compared against Language.code to find the
     * pre-selection and to detect a change on click.
     */
    private String currentLanguage = null;
    private Language currentlySelected = null;
    /**
     * Position within the list currently shown, filtered or full, or -1 when currentlySelected is
     * not in it.
     */
    private int currentlySelectedIndex = 0;
    /**
     * Stays null when the user has no online profile; invalidateChanges then stores only
     * preferences.
     */
    private UserOnlineProfile currentUserOnlineProfile = null;

    /**
     * Full sorted list. filtered is non-null only while a non-empty search is active.
     */
    private List<Language> currentLanguages = new ArrayList<>();
    private List<Language> filtered;

    /**
     * Written by onItemClickListener and read by invalidateChanges, which does nothing while it is
     * false.
     */
    private boolean changed;

    public LanguageViewModel(final LocaleManager localeManager,
                             final LanguageObservable languageObservable,
                             final UserObservable userObservable,
                             final AnalyticsEventManager analyticsEventManager,
                             final RemoteConfig remoteConfig,
                             final Context context) {
        super();

        this.localeManager = localeManager;
        this.languageObservable = languageObservable;
        this.userObservable = userObservable;
        this.analyticsEventManager = analyticsEventManager;
        this.remoteConfig = remoteConfig;
        this.context = new WeakReference<>(context);

        state = PublishSubject.create();
        next = PublishSubject.create();
        active = PublishSubject.create();
        languages = PublishSubject.create();
        selected = PublishSubject.create();
        unselected = PublishSubject.create();
        search = PublishSubject.create();
        searching = PublishSubject.create();
        languageGlobeVisibility = PublishSubject.create();

        currentLanguages = new ArrayList<>();

        registerForNetworkStatus();
    }

    public LanguageViewModel() {
        this(Fi.get(LocaleManager.class),
                Fi.get(LanguageObservable.class),
                Fi.get(UserObservable.class),
                Fi.get(AnalyticsEventManager.class),
                Fi.get(RemoteConfig.class),
                Fi.get(ApplicationContext.class));
    }

    public void initialize() {
        state.onNext("loading");
        languageGlobeVisibility.onNext(remoteConfig.languageGlobeVisibility());

        // If there is no active user, the profile fetch is skipped, defaultIfEmpty supplies an
        // empty profile and languages still load; currentLanguage stays null, so nothing is
        // pre-selected.
        subscription(userObservable.fetchActive().flatMap(new Function<User, MaybeSource<UserOnlineProfile>>() {
            @Override
            public MaybeSource<UserOnlineProfile> apply(final User user) {
                currentUser = user;
                currentLanguage = user.preferences.language;
                return userObservable.fetchUserOnlineProfile(currentUser);
            }
        }).defaultIfEmpty(UserOnlineProfile.empty()).toMaybe().flatMap(new Function<UserOnlineProfile, MaybeSource<List<Language>>>() {
            @Override
            public MaybeSource<List<Language>> apply(final UserOnlineProfile userOnlineProfile) {
                // The empty placeholder is not kept, so currentUserOnlineProfile remains null and
                // no profile is stored later.
                if (!userOnlineProfile.isEmpty()) {
                    currentUserOnlineProfile = userOnlineProfile;
                }
                return languageObservable.fetchAll();
            }
        }).subscribe(new Consumer<List<Language>>() {
            @Override
            public void accept(final List<Language> fetchedLanguages) {
                // Builds new Language objects field by field, so the list kept and sorted here
                // holds none of the fetched instances.
                List<Language> clonedFetchedLanguages = new ArrayList<>();
                for (Language language : fetchedLanguages) {
                    clonedFetchedLanguages.add(new Language(
                            language.id,
                            language.name,
                            language.code,
                            language.detailCode,
                            language.transcription,
                            language.updatedAt
                    ));
                }
                // Case-insensitive order under Locale.ROOT, so "arabic" sorts before "Deutsch"
                // regardless of case.
                Collections.sort(clonedFetchedLanguages, new Comparator<Language>() {
                    @Override
                    public int compare(final Language o1, final Language o2) {
                        return o1.transcription.toLowerCase(Locale.ROOT).compareTo(o2.transcription.toLowerCase(Locale.ROOT));
                    }
                });
                currentLanguages.clear();
                currentLanguages.addAll(clonedFetchedLanguages);

                languages.onNext(clonedFetchedLanguages);

                int index = 0;
                boolean foundCurrent = false;
                for (Language language : clonedFetchedLanguages) {
                    index++;
                    if (language.code.equals(currentLanguage)) {
                        foundCurrent = true;
                        break;
                    }
                }
                index = foundCurrent ? index - 1 : -1;
                if (index != -1) {
                    currentlySelected = clonedFetchedLanguages.get(index);
                    selected.onNext(index);
                }
                // Stored even when -1, so a later search treats the user's language as not
                // selected.
                currentlySelectedIndex = index;

                networkManager.updateStatus();

                state.onNext("ready");
                registerSpotWifiChangesCallbacks();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(final Throwable throwable) {
                messages.top.error.onNext(new ParameterizedMessage(R.string.language_error_loading));
                state.onNext("error");
            }
        }));
    }

    /**
     * A non-empty query keeps languages whose name or transcription contains it, or whose code or
     * detailCode equals it, all compared in lower case. For example, "de" keeps code "de" as well
     * as any name containing "de".
     */
    public void search(final String search) {
        // An empty query restores the full list and re-selects currentlySelected by its position
        // there. If it is not set or not in the list, the stored index becomes -1 and nothing is
        // sent on selected.
        if (search.isEmpty()) {
            if (filtered != null) {
                filtered.clear();
                filtered = null;
            }
            searching.onNext(false);

            languages.onNext(currentLanguages);

            currentlySelectedIndex = currentLanguages.indexOf(currentlySelected);
            if (currentlySelectedIndex != -1) {
                selected.onNext(currentlySelectedIndex);
            }
        } else {
            filtered = new ArrayList<>();
            String lookingFor = search.toLowerCase(Locale.ROOT);
            for (Language inLanguage : currentLanguages) {
                if (inLanguage.name.toLowerCase(Locale.ROOT).contains(lookingFor) ||
                        inLanguage.transcription.toLowerCase(Locale.ROOT).contains(lookingFor) ||
                        inLanguage.code.toLowerCase(Locale.ROOT).equals(lookingFor) ||
                        inLanguage.detailCode.toLowerCase(Locale.ROOT).equals(lookingFor)) {
                    filtered.add(inLanguage);
                }
            }
            searching.onNext(true);

            languages.onNext(filtered);

            // If the selection is missing from the filtered list, unselected receives the previous
            // position so the view can drop that highlight, and the stored index becomes -1.
            int index = filtered.indexOf(currentlySelected);
            if (index != -1) {
                selected.onNext(index);
            } else {
                unselected.onNext(currentlySelectedIndex);
            }
            currentlySelectedIndex = index;
        }
    }

    public void clear() {
        // Meant for use while a search is active. Unlike search(""), it emits neither searching
        // false nor a selected position.
        filtered.clear();
        filtered = null;

        search.onNext("");

        languages.onNext(currentLanguages);
    }

    public void onItemClickListener(final int position) {
        // position is relative to the list last emitted, so the filtered list is used while a
        // search is active.
        List<Language> toWorkWith = filtered != null ? filtered : currentLanguages;
        // Positions past the end of that list are ignored without an analytics event.
        if (position >= toWorkWith.size()) {
            return;
        }

        currentlySelected = toWorkWith.get(position);
        currentlySelectedIndex = position;
        String languageCode = toWorkWith.get(position).code;
        // Clicking the language already in use leaves changed false, so only the analytics event
        // is sent.
        changed = !languageCode.equals(currentLanguage);

        if (changed) {
            currentLanguage = languageCode;
            if (currentUserOnlineProfile != null) {
                // Kept in step with currentLanguage so the stored profile carries the new code.
                currentUserOnlineProfile.language = currentlySelected.code;
            }

            invalidateChanges();
        }

        // Sent on every in-range click with currentLanguage, which is the new code when it changed
        // and the old one otherwise.
        analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.LanguageSelectedEvent(currentLanguage));
    }

    public void invalidateChanges() {
        if (changed) {
            // Writes the code into the fetched user's preferences and stores them, then stores the
            // online profile or passes an empty one. defaultIfEmpty means an empty step still
            // reaches the success handler, so the locale is applied and navigation happens.
            subscription(userObservable.fetchActive().flatMap(new Function<User, MaybeSource<UserPreferences>>() {
                @Override
                public MaybeSource<UserPreferences> apply(final User user) {
                    UserPreferences userPreferences = user.preferences;
                    userPreferences.language = currentLanguage;
                    return userObservable.storeUserPreferences(userPreferences);
                }
            }).flatMap(new Function<UserPreferences, MaybeSource<UserOnlineProfile>>() {
                @Override
                public MaybeSource<UserOnlineProfile> apply(final UserPreferences userOnlineProfile) {
                    if (currentUserOnlineProfile != null) {
                        return userObservable.storeUserOnlineProfile(currentUserOnlineProfile, currentUser);
                    } else {
                        return Maybe.just(UserOnlineProfile.empty());
                    }
                }
            }).defaultIfEmpty(UserOnlineProfile.empty()).subscribe(new Consumer<UserOnlineProfile>() {
                @Override
                public void accept(final UserOnlineProfile userOnlineProfile) {
                    // The locale is applied only after storage finished; then next and "complete"
                    // hand off to the splash screen.
                    localeManager.setLocale(context.get(), currentLanguage);

                    next.onNext(SplashScreenActivity.class);
                    state.onNext("complete");
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) {
                    messages.top.error.onNext(new ParameterizedMessage(R.string.language_error_loading));
                    state.onNext("error");
                }
            }));
        }
    }

    @Override
    protected void triggerNetworkStatus(final boolean isOnline) {
        if (isOnline) {
            active.onNext(true);
        } else {
            active.onNext(false);
        }
    }

    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<Boolean> active;
    public final PublishSubject<List<Language>> languages;
    public final PublishSubject<Integer> selected;
    public final PublishSubject<Integer> unselected;
    public final PublishSubject<String> search;
    public final PublishSubject<Boolean> searching;
    public final PublishSubject<Boolean> languageGlobeVisibility;
}
