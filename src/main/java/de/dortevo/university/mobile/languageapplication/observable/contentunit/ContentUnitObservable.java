/*
 * Serves content units from the local store first and the API second, building the request address
 * for each id from the API endpoint templates. Public methods fetch the endpoints, expand the
 * contentUnit or contentUnitVisit template with the id through Hal.safe, and pass the address to a
 * private overload. fetch caches a remote result locally, while fetchRemote and fetchRaw go only
 * to the network and store nothing. Once the endpoints are found, all three raise
 * ContentUnitUndefinedException when no unit comes back. The remaining methods hand zipped-content
 * lookups and store, edit and delete straight to DataObservable.
 */
package de.dortevo.university.mobile.languageapplication.observable.contentunit;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnitNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.ContentUnitUndefinedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.HashMap;
import java.util.List;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class ContentUnitObservable {
    private final ApiObservable                                     apiObservable;
    private final DataObservable                                    dataObservable;
    private final ApiEndpointsObservable                            apiEndpointsObservable;

    public ContentUnitObservable(
            final ApiObservable apiObservable,
            final DataObservable dataObservable,
            final ApiEndpointsObservable apiEndpointsObservable
    ) {
        this.apiObservable = apiObservable;
        this.dataObservable = dataObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
    }

    public ContentUnitObservable() {
        this(
                Fi.get(ApiObservable.class),
                Fi.get(DataObservable.class),
                Fi.get(ApiEndpointsObservable.class)
        );
    }

    /**
     * If the endpoints Maybe is empty, the result is empty without any undefined-unit error,
     * because that check sits on the inner chain. For id 42, the template is expanded with a map
     * holding the single entry "id" to 42.
     */
    public Maybe<ContentUnit> fetch(final long id, final Long chapterId) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<ContentUnit>>() {
                    @Override
                    public MaybeSource<ContentUnit> apply(final ApiEndpoints apiEndpoints) {
                        return fetch(
                                Hal.safe(
                                        apiEndpoints.contentUnit,
                                        new HashMap<String, Object>() {{
                                            // The double-brace initializer creates an anonymous
                                            // HashMap subclass that captures id; it holds only the
                                            // "id" key.
                                            put("id", id);
                                        }}
                                ),
                                id,
                                chapterId
                        );
                    }
                });
    }

    /**
     * Parameters come as address, unit id, chapter id, while apiObservable.fetch expects address,
     * chapter id, unit id; the call below passes them in the API's order.
     */
    private Maybe<ContentUnit> fetch(
            final String apiEndpointContentUnit,
            final long contentUnitId,
            final Long chapterId
    ) {
        // concat subscribes to the API source only after the local lookup completes empty, and
        // firstElement keeps the first unit, so a stored unit is returned without a network
        // request.
        return Maybe.concat(
                dataObservable.fetch(
                        contentUnitId
                ),
                apiObservable.fetch(
                        apiEndpointContentUnit,
                        chapterId,
                        contentUnitId
                )
                        .flatMap(new Function<ContentUnit, MaybeSource<ContentUnit>>() {
                            @Override
                            public MaybeSource<ContentUnit> apply(final ContentUnit contentUnit) {
                                // A unit from the API is stored before it is emitted; what
                                // dataObservable.store emits is what the caller receives.
                                return dataObservable.store(contentUnit);
                            }
                        })
        )
                .firstElement()
                .doOnEvent(new BiConsumer<ContentUnit, Throwable>() {
                    @Override
                    public void accept(
                            final ContentUnit contentUnit,
                            final Throwable throwable
                    ) throws ContentUnitUndefinedException {
                        // doOnEvent also fires on completion and on error with a null unit. An
                        // empty result therefore becomes a ContentUnitUndefinedException error,
                        // and an upstream error throws here as well.
                        if (contentUnit == null) {
                            throw new ContentUnitUndefinedException();
                        }
                    }
                });
    }

    /**
     * Reads only the local store and completes empty when the unit is absent, with no
     * undefined-unit error.
     */
    public Maybe<ContentUnit> fetchLocal(final long contentUnitId) {
        return dataObservable.fetch(contentUnitId);
    }

    /**
     * Requests the unfiltered variant for the user through the contentUnit template, without
     * consulting or updating the local store.
     */
    public Maybe<ContentUnitNoFilter> fetchRemote(final long id, final User user) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<ContentUnitNoFilter>>() {
                    @Override
                    public MaybeSource<ContentUnitNoFilter> apply(final ApiEndpoints apiEndpoints) {
                        return fetchRemote(
                                Hal.safe(
                                        apiEndpoints.contentUnit,
                                        new HashMap<String, Object>() {{
                                            put("id", id);
                                        }}
                                ),
                                user
                        );
                    }
                });
    }

    private Maybe<ContentUnitNoFilter> fetchRemote(
            final String apiEndpointContentUnit,
            final User user
    ) {
        return apiObservable.fetchRemote(
                        apiEndpointContentUnit,
                        user
                )
                .doOnEvent(new BiConsumer<ContentUnit, Throwable>() {
                    @Override
                    public void accept(
                            final ContentUnit contentUnit,
                            final Throwable throwable
                    ) throws ContentUnitUndefinedException {
                        // An empty API answer, which includes any exception ApiObservable caught,
                        // surfaces here as ContentUnitUndefinedException.
                        if (contentUnit == null) {
                            throw new ContentUnitUndefinedException();
                        }
                    }
                });
    }

    /**
     * Requests the raw unit for the user through the contentUnit template; nothing is read from or
     * written to the local store.
     */
    public Maybe<ContentUnit> fetchRaw(final long id, final User user) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<ContentUnit>>() {
                    @Override
                    public MaybeSource<ContentUnit> apply(final ApiEndpoints apiEndpoints) {
                        return fetchRaw(
                                Hal.safe(
                                        apiEndpoints.contentUnit,
                                        new HashMap<String, Object>() {{
                                            put("id", id);
                                        }}
                                ),
                                user
                        );
                    }
                });
    }

    private Maybe<ContentUnit> fetchRaw(
            final String apiEndpointContentUnit,
            final User user
    ) {
        return apiObservable.fetchRaw(
                        apiEndpointContentUnit,
                        user
                )
                .doOnEvent(new BiConsumer<ContentUnit, Throwable>() {
                    @Override
                    public void accept(
                            final ContentUnit contentUnit,
                            final Throwable throwable
                    ) throws ContentUnitUndefinedException {
                        // Same conversion of an empty or failed API answer into
                        // ContentUnitUndefinedException.
                        if (contentUnit == null) {
                            throw new ContentUnitUndefinedException();
                        }
                    }
                });
    }

    /**
     * Plain delegation to DataObservable, with no endpoint lookup or network call.
     */
    public Maybe<List<String>> fetchAllZippedContentUrls() {
        return dataObservable.fetchAllZippedContentUrls();
    }

    public Maybe<List<ContentUnit>> fetchAllForZippedContents(final List<String> localFileNames) {
        return dataObservable.fetchAllForZippedContents(localFileNames);
    }

    public Maybe<List<Subject>> reconstructToTopContentUnits(final List<ContentUnit> contentUnits) {
        return dataObservable.reconstructToTopContentUnits(contentUnits);
    }

    /**
     * Sends a visit through the contentUnitVisit template. Unlike the fetch methods it has no
     * undefined check, so a failed request simply completes empty.
     */
    public Maybe<Boolean> visit(final long id, final User user) {
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final ApiEndpoints apiEndpoints) {
                        return visit(
                                Hal.safe(
                                        apiEndpoints.contentUnitVisit,
                                        new HashMap<String, Object>() {{
                                            put("id", id);
                                        }}
                                ),
                                user
                        );
                    }
                });
    }

    private Maybe<Boolean> visit(
            final String apiEndpointContentUnitVisit,
            final User user
    ) {
        return apiObservable.visit(apiEndpointContentUnitVisit, user);
    }

    /**
     * store, edit and delete return DataObservable's Maybe unchanged and only touch the local
     * store.
     */
    public Maybe<ContentUnit> store(final ContentUnit contentUnit) {
        return dataObservable.store(contentUnit);
    }

    public Maybe<ContentUnit> edit(final ContentUnit contentUnit) {
        return dataObservable.edit(contentUnit);
    }

    public Maybe<ContentUnit> delete(final ContentUnit contentUnit) {
        return dataObservable.delete(contentUnit);
    }
}
