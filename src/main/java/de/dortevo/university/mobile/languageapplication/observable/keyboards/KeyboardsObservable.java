/*
 * Supplies keyboard layouts. It prefers stored ones that are still up to date; otherwise it
 * downloads, stores and returns the API version, and as a last step it falls back to whatever is
 * stored. Endpoints come from ApiEndpointsObservable, database access goes through DataObservable,
 * downloads through ApiObservable and cached keyboards through CacheObservable. The
 * single-language lookup can fall back further to a keyboard bundled in the app resources. A
 * separate check compares stored and remote update times without storing anything.
 */
package de.dortevo.university.mobile.languageapplication.observable.keyboards;

import android.content.res.Resources;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard;
import de.dortevo.university.mobile.languageapplication.data.tools.Strings;
import de.dortevo.university.mobile.languageapplication.data.tools.VirtualKeyboard;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.KeyboardUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.KeyboardsUndefinedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;

import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class KeyboardsObservable {
    private final ApiObservable apiObservable;
    private final DataObservable dataObservable;
    private final CacheObservable cacheObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;

    public KeyboardsObservable(
            final ApiObservable apiObservable,
            final DataObservable dataObservable,
            final CacheObservable cacheObservable,
            final ApiEndpointsObservable apiEndpointsObservable
    ) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.cacheObservable = cacheObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
    }

    public KeyboardsObservable() {
        this(
                Fi.get(ApiObservable.class),
                Fi.get(DataObservable.class),
                Fi.get(CacheObservable.class),
                Fi.get(ApiEndpointsObservable.class)
        );
    }

    /**
     * If the endpoints Maybe is empty, the result is empty and no KeyboardsUndefinedException is
     * raised.
     */
    public Maybe<List<Keyboard>> fetchAll() {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<List<Keyboard>>>() {
                    @Override
                    public MaybeSource<List<Keyboard>> apply(final ApiEndpoints apiEndpoints) {
                        return fetchAll(Hal.safe(apiEndpoints.keyboards + "/keyboard/all"));
                    }
                });
    }

    private Maybe<List<Keyboard>> fetchAll(
            final String apiEndpointKeyboards
    ) {
        // This Maybe is held in a variable because it is subscribed twice: first as the preferred
        // source, then again, unfiltered, as the last resort. Each subscription reads the database
        // afresh.
        final Maybe<List<Keyboard>> maybe = dataObservable.fetchAll();
        // Sources are tried in order, and the first list that passes the filter wins, so the
        // download matters only when the stored list fails the check. If neither passes, the
        // database is read again without the filter. After a successful download that read returns
        // the freshly stored list; otherwise it returns the stale stored one.
        return Maybe
                .concat(
                        maybe,
                        apiObservable
                                .fetchAll(apiEndpointKeyboards)
                                .flatMap(new Function<List<Keyboard>, MaybeSource<List<Keyboard>>>() {
                                    @Override
                                    public MaybeSource<List<Keyboard>> apply(List<Keyboard> chapters) {
                                        // A downloaded list is stored before it is checked, which
                                        // replaces the whole table even if the list then fails the
                                        // filter.
                                        return dataObservable.storeAll(chapters);
                                    }
                                })
                )
                .filter(new Predicate<List<Keyboard>>() {
                    @Override
                    public boolean test(List<Keyboard> keyboards) {
                        // The first keyboard's isUpToDate decides for the whole list, and an empty
                        // list never passes.
                        return keyboards.size() > 0 && keyboards.get(0).isUpToDate();
                    }
                })
                .concatWith(maybe)
                .firstElement()
                .doOnEvent(new BiConsumer<List<Keyboard>, Throwable>() {
                    @Override
                    public void accept(List<Keyboard> o, Throwable throwable) throws KeyboardsUndefinedException {
                        // An empty outcome reaches this callback with a null value and becomes a
                        // KeyboardsUndefinedException error. An upstream error also arrives here
                        // with a null value and throws.
                        if (o == null) {
                            throw new KeyboardsUndefinedException();
                        }
                    }
                });
    }

    public Maybe<Keyboard> fetchByLanguage(final String language) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Keyboard>>() {
                    @Override
                    public MaybeSource<Keyboard> apply(final ApiEndpoints apiEndpoints) {
                        // The language code is appended as the code query parameter of the
                        // single-keyboard URL.
                        return fetchByLanguage(Hal.safe(apiEndpoints.keyboards + "/keyboard?code=" + language), language);
                    }
                });
    }

    /**
     * Follows the same order as the list variant. An up-to-date stored keyboard comes first, then
     * a downloaded one once it has replaced the stored keyboard for that language, then the stored
     * keyboard regardless of age. If nothing is found, the result is a KeyboardUndefinedException.
     */
    private Maybe<Keyboard> fetchByLanguage(
            final String apiEndpointKeyboards,
            final String language
    ) {
        final Maybe<Keyboard> maybe = dataObservable.fetchByLanguage(language);
        return Maybe
                .concat(
                        maybe,
                        apiObservable
                                .fetchByLanguage(apiEndpointKeyboards, language)
                                .flatMap(new Function<Keyboard, MaybeSource<Keyboard>>() {
                                    @Override
                                    public MaybeSource<Keyboard> apply(Keyboard keyboard) {
                                        return dataObservable.store(keyboard);
                                    }
                                })
                )
                .filter(new Predicate<Keyboard>() {
                    @Override
                    public boolean test(Keyboard keyboard) {
                        return keyboard.isUpToDate();
                    }
                })
                .concatWith(maybe)
                .firstElement()
                .doOnEvent(new BiConsumer<Keyboard, Throwable>() {
                    @Override
                    public void accept(Keyboard o, Throwable throwable) throws KeyboardUndefinedException {
                        if (o == null) {
                            throw new KeyboardUndefinedException();
                        }
                    }
                });
    }

    /**
     * Any error from the lookup, including KeyboardUndefinedException, is replaced by a keyboard
     * read from the app resources for that language. An empty lookup, such as one caused by empty
     * endpoints, is not replaced and passes through empty.
     */
    public Maybe<Keyboard> fetchByLanguage(final Resources resources, final String packageName, final String language) {
        return fetchByLanguage(language)
                .onErrorResumeNext(new Function<Throwable, MaybeSource<? extends Keyboard>>() {
                    @Override
                    public MaybeSource<? extends Keyboard> apply(Throwable throwable) {
                        InputStream inputStream = VirtualKeyboard.getKeyboardInputStream(resources, packageName, language);
                        String keyboardText = Strings.inputStreamToString(inputStream);
                        Date currentDateTime = new Date();
                        // The fallback keyboard gets id 0 and the current time as its update time,
                        // and it is not stored.
                        Keyboard keyboard = new Keyboard(0L, language, keyboardText, currentDateTime);
                        return Maybe.just(keyboard);
                    }
                });
    }

    public Maybe<List<Keyboard>> fromCache() {
        return cacheObservable
                .fetchAll()
                .flatMap(new Function<List<Keyboard>, MaybeSource<List<Keyboard>>>() {
                    @Override
                    public MaybeSource<List<Keyboard>> apply(List<Keyboard> keyboards) {
                        // Cached keyboards replace the whole stored table. An empty cache read
                        // stores nothing and completes empty.
                        return dataObservable.storeAll(keyboards);
                    }
                });
    }

    public Maybe<Boolean> checkKeyboardUpdateAvailable() {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final ApiEndpoints apiEndpoints) {
                        // Emits whether the API has keyboards that are missing locally or newer
                        // than the stored ones. An empty endpoints Maybe gives an empty result.
                        return checkKeyboardUpdateAvailable(Hal.safe(apiEndpoints.keyboards + "/keyboard/all"));
                    }
                });
    }

    private Maybe<Boolean> checkKeyboardUpdateAvailable(
            final String apiEndpointKeyboards
    ) {
        return Maybe
                .concat(
                        dataObservable.fetchAll(),
                        apiObservable
                                .fetchAll(apiEndpointKeyboards)
                                .doOnEvent(new BiConsumer<List<Keyboard>, Throwable>() {
                                    @Override
                                    public void accept(List<Keyboard> o, Throwable throwable) throws KeyboardsUndefinedException {
                                        // A failed or empty download becomes a
                                        // KeyboardsUndefinedException error here, before
                                        // defaultIfEmpty, so the whole check fails instead of
                                        // reporting no update.
                                        if (o == null) {
                                            throw new KeyboardsUndefinedException();
                                        }
                                    }
                                })
                                .defaultIfEmpty(Collections.emptyList())
                                .toMaybe()
                )
                .toList()
                .toMaybe()
                .flatMap(new Function<List<List<Keyboard>>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(List<List<Keyboard>> concatList) {
                        boolean updateAvailable = false;

                        // The concatenation yields the stored list first and the remote list
                        // second, which requires the stored read to emit a value.
                        List<Keyboard> currentKeyboards = concatList.get(0);
                        List<Keyboard> remoteKeyboards = concatList.get(1);

                        // With equal sizes, each remote keyboard is matched by language against
                        // the stored update time, and a language not stored or a later remote time
                        // means an update. For example, stored de at 100 and en at 200 against
                        // remote de at 100 and en at 250 gives true because of en, while identical
                        // times give false.
                        if (!remoteKeyboards.isEmpty() && (currentKeyboards.size() == remoteKeyboards.size())) {
                            Map<String, Date> dates = new HashMap<>();
                            for (final Keyboard keyboard : currentKeyboards) {
                                dates.put(keyboard.language, keyboard.getUpdatedAt());
                            }
                            for (final Keyboard keyboard : remoteKeyboards) {
                                if (!dates.containsKey(keyboard.language) || (dates.get(keyboard.language).getTime() < keyboard.getUpdatedAt().getTime())) {
                                    updateAvailable = true;
                                    return Maybe.just(updateAvailable);
                                }
                            }
                        } else {
                            // Differing sizes mean an update whenever the remote list is
                            // non-empty, so two stored and three remote keyboards give true. An
                            // empty remote list always gives false.
                            if (!remoteKeyboards.isEmpty()) {
                                updateAvailable = true;
                            }
                        }

                        return Maybe.just(updateAvailable);
                    }
                });
    }
}
