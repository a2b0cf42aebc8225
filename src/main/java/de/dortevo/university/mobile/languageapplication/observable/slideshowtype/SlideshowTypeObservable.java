/*
 * Combines the local database, the remote API and the cache into the slideshow-type lookups that
 * callers use. fetchAll first resolves the API endpoints. It then prefers a local result that
 * covers every requested id, falls back to a network fetch that is stored locally, and finally
 * takes whatever the database holds. fromCache copies each cached type into the database one at a
 * time and emits the stored list.
 */
package de.dortevo.university.mobile.languageapplication.observable.slideshowtype;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class SlideshowTypeObservable {
    @NonNull private final ApiObservable apiObservable;
    @NonNull private final DataObservable dataObservable;
    @NonNull private final CacheObservable cacheObservable;
    @NonNull private final ApiEndpointsObservable apiEndpointsObservable;

    public SlideshowTypeObservable(
        @NonNull final ApiObservable apiObservable,
        @NonNull final DataObservable dataObservable,
        @NonNull final CacheObservable cacheObservable,
        @NonNull final ApiEndpointsObservable apiEndpointsObservable
    ) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.cacheObservable = cacheObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
    }

    public SlideshowTypeObservable() {
        this(
            Fi.get(ApiObservable.class),
            Fi.get(DataObservable.class),
            Fi.get(CacheObservable.class),
            Fi.get(ApiEndpointsObservable.class)
        );
    }

    @NonNull
    public @CheckResult(suggest = "Use subscribe() to make this call work") Maybe<List<SlideshowType>> fetchAll(
        @NonNull final User user,
        @NonNull final List<Long> slideshowIds
    ) {
        // If the endpoint lookup completes empty, flatMap never runs and the whole result is empty
        // rather than an empty list.
        return apiEndpointsObservable.
            fetch().
            flatMap(new Function<ApiEndpoints, MaybeSource<List<SlideshowType>>>() {
                @Override
                public MaybeSource<List<SlideshowType>> apply(final ApiEndpoints apiEndpoints)
                    throws Throwable {

                    return doFetchAll(
                        Hal.safe(apiEndpoints.slideshowTypes),
                        user,
                        slideshowIds
                    );
                }
            });
    }

    // The first complete list, local or fetched and stored, wins;
    // otherwise the local list as it is, otherwise an empty list.
    private Maybe<List<SlideshowType>> doFetchAll(
        @NonNull final String apiEndpointSlideshowTypes,
        @NonNull final User user,
        @NonNull final List<Long> slideshowIds
    ) {
        // The same cold Maybe is used twice below. The database is queried once at the start and
        // again after any network result has been stored.
        Maybe<List<SlideshowType>> maybe = dataObservable.
            fetchAll(slideshowIds);

        // concat subscribes to the network fetch only after the local query completes. A remote
        // failure arrives here as empty, because ApiObservable turns it into completion.
        return Maybe.concat(
                maybe,
                apiObservable.
                    fetchAll(
                        apiEndpointSlideshowTypes,
                        user,
                        slideshowIds
                    ).
                    flatMap(new Function<List<SlideshowType>, MaybeSource<List<SlideshowType>>>() {
                        @Override
                        public MaybeSource<List<SlideshowType>> apply(
                            final List<SlideshowType> slideshowTypes
                        ) throws Throwable {

                            // Remote results are stored before the size check. Even a list that
                            // the filter then drops ends up in the database and can appear in the
                            // second local query.
                            return dataObservable.storeAll(slideshowTypes);
                        }
                    })
            ).
            filter(new Predicate<List<SlideshowType>>() {
                @Override
                public boolean test(final List<SlideshowType> slideshowTypes)
                    throws Throwable {

                    // Completeness is judged by count only. For ids [3, 7, 9], a local list of two
                    // types is rejected and a remote list of three passes. Duplicate ids count
                    // twice, so [3, 3] needs two entries.
                    return slideshowTypes.size() == slideshowIds.size();
                }
            }).
            concatWith(
                maybe
            ).
            defaultIfEmpty(
                new ArrayList<>()
            ).
            firstElement();
    }

    @NonNull
    public @CheckResult(suggest = "Use subscribe() to make this call work") Maybe<List<SlideshowType>> fromCache() {
        // An empty or failed cache read leaves the result empty, because flatMap then has nothing
        // to map.
        return cacheObservable.
            fetchAll().
            flatMap(new Function<List<SlideshowType>, MaybeSource<List<SlideshowType>>>() {
                @Override
                public MaybeSource<List<SlideshowType>> apply(
                    final List<SlideshowType> slideshowTypes
                ) throws Throwable {

                    // Each store Maybe is only built here; none of them writes until concat
                    // subscribes to it.
                    List<Maybe<SlideshowType>> data = new ArrayList<>();
                    for (SlideshowType slideshowType : slideshowTypes) {
                        data.add(
                            dataObservable.store(slideshowType)
                        );
                    }

                    // concat subscribes to the writes one after another in cache order, and toList
                    // gathers the emitted types. A cache list with no entries therefore yields an
                    // empty list, and any failed write turns the whole result into an error.
                    return Maybe.concat(
                        data
                    ).
                    toList().
                    toMaybe();
                }
            });
    }
}
