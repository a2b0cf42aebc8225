/*
 * Combines the local database, the remote API and a separate cache into language lookups,
 * resolving endpoint URLs first through ApiEndpointsObservable. Language lists are read
 * database-first: the stored list wins if it is non-empty and its first entry is up to date,
 * otherwise the API is asked and an up-to-date answer is written back, and as a last resort the
 * stored list is read again whatever its state. Lookup by code builds on that, and fromCache
 * copies the cached list into the database.
 */
package de.dortevo.university.mobile.languageapplication.observable.language;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOnlineProfile;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.LanguagesUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class LanguageObservable {
    private final ApiObservable apiObservable;
    private final DataObservable dataObservable;
    private final CacheObservable cacheObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;
    private final UserObservable userObservable;

    public LanguageObservable(
        final ApiObservable apiObservable,
        final DataObservable dataObservable,
        final CacheObservable cacheObservable,
        final ApiEndpointsObservable apiEndpointsObservable,
        final UserObservable userObservable
    ) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.cacheObservable = cacheObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
        this.userObservable = userObservable;
    }

    public LanguageObservable() {
        this(
            Fi.get(ApiObservable.class),
            Fi.get(DataObservable.class),
            Fi.get(CacheObservable.class),
            Fi.get(ApiEndpointsObservable.class),
            Fi.get(UserObservable.class)
        );
    }

    /**
     * Completes empty if no endpoints are fetched; otherwise the languages endpoint feeds the
     * database-first lookup below.
     */
    public Maybe<List<Language>> fetchAll() {
        return apiEndpointsObservable.fetch().flatMap(new Function<ApiEndpoints, MaybeSource<List<Language>>>() {
            @Override
            public MaybeSource<List<Language>> apply(final ApiEndpoints apiEndpoints) {
                return fetchAll(Hal.safe(apiEndpoints.languages));
            }
        });
    }

    private Maybe<List<Language>> fetchAll(final String apiEndpointLanguages) {
        // Kept in a variable because the same lazy read is subscribed twice, first as the
        // preferred candidate and again as the fallback at the end, each time querying the table
        // afresh.
        final Maybe<List<Language>> cached = dataObservable.fetchAll();

        // Concat subscribes to its sources one at a time and firstElement cancels after the first
        // item that passes the filter, so when the stored list is fresh the API is never called.
        return Maybe
                .concat(
                        cached,
                        apiObservable
                                .fetchAll(apiEndpointLanguages)
                                .doOnSuccess(new Consumer<List<Language>>() {
                                    @Override
                                    public void accept(final List<Language> languages) {
                                        // Only an up-to-date, non-empty API list is written back;
                                        // the write is fire-and-forget with its errors suppressed,
                                        // so a failed save never fails the lookup.
                                        if (languages.size() > 0 && languages.get(0).isUpToDate()) {
                                            dataObservable.storeAll(languages).onErrorComplete().subscribe();
                                        }
                                    }
                                })
                )
                .filter(new Predicate<List<Language>>() {
                    @Override
                    public boolean test(final List<Language> languages) {
                        // The first element's isUpToDate decides for the whole list, and an empty
                        // list never passes.
                        return languages.size() > 0 && languages.get(0).isUpToDate();
                    }
                })
                .concatWith(cached)
                .firstElement()
                .doOnEvent(new BiConsumer<List<Language>, Throwable>() {
                    @Override
                    public void accept(final List<Language> languages, final Throwable throwable) throws LanguagesUndefinedException {
                        // doOnEvent receives a null value when the chain completed empty or
                        // failed, and the exception then replaces that outcome. Example: the
                        // stored list is stale and the API request fails and completes empty; the
                        // fallback read then emits the stale stored list unfiltered, even if it is
                        // an empty list, so the exception fires only when that last read also
                        // yields nothing.
                        if (languages == null) {
                            throw new LanguagesUndefinedException();
                        }
                    }
                });
    }

    /**
     * Content languages skip the database entirely and come straight from the API, so a failed
     * request simply completes empty.
     */
    public Maybe<List<Language>> fetchAllContentLanguages() {
        return apiEndpointsObservable.fetch().flatMap(new Function<ApiEndpoints, MaybeSource<List<Language>>>() {
            @Override
            public MaybeSource<List<Language>> apply(final ApiEndpoints apiEndpoints) {
                return fetchAllContentLanguages(Hal.safe(apiEndpoints.contentLanguages));
            }
        });
    }

    private Maybe<List<Language>> fetchAllContentLanguages(final String apiEndpointContentLanguages) {
        return apiObservable.fetchAllContentLanguages(apiEndpointContentLanguages);
    }

    /**
     * Scans the list from fetchAll in order and emits the first entry whose code equals the
     * argument; no match completes empty, while an error from fetchAll propagates.
     */
    public Maybe<Language> fetchByLanguageCode(final String code) {
        return fetchAll().flatMap(new Function<List<Language>, MaybeSource<Language>>() {
            @Override
            public MaybeSource<Language> apply(final List<Language> languages) {
                for (Language language: languages) {
                    if (language.code.equals(code)) {
                        return Maybe.just(language);
                    }
                }

                return Maybe.empty();
            }
        });
    }

    /**
     * take the language from the active user's online profile and store it in the user's preferences
     */
    public Maybe<UserPreferences> invalidateOnlineUserLanguage() {
        // Carries the user from the first step to the second, whose function only receives the
        // online profile.
        AtomicReference<User> userAtomicReference = new AtomicReference<>();

        return userObservable.fetchActive().flatMap(new Function<User, MaybeSource<UserOnlineProfile>>() {
            @Override
            public MaybeSource<UserOnlineProfile> apply(final User user) {
                userAtomicReference.set(user);
                return userObservable.fetchUserOnlineProfile(user);
            }
        }).flatMap(new Function<UserOnlineProfile, MaybeSource<UserPreferences>>() {
            @Override
            public MaybeSource<UserPreferences> apply(final UserOnlineProfile userOnlineProfile) {
                // The user's existing preferences object is modified in place before it is stored,
                // so every holder of that object sees the new language.
                UserPreferences userPreferences = userAtomicReference.get().preferences;
                userPreferences.language = userOnlineProfile.language;
                return userObservable.storeUserPreferences(userPreferences);
            }
        });
    }

    /**
     * Copies the cached list into the database, replacing its contents; an absent or failing cache
     * completes empty and leaves the database untouched.
     */
    public Maybe<List<Language>> fromCache() {
        return cacheObservable.fetchAll().flatMap(new Function<List<Language>, MaybeSource<List<Language>>>() {
            @Override
            public MaybeSource<List<Language>> apply(final List<Language> languages) {
                return dataObservable.storeAll(languages);
            }
        });
    }
}
