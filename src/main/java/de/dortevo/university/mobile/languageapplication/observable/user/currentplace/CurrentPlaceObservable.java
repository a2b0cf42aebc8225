/*
 * Reports the user's current screen index and title to the server's current-place endpoint, but
 * only while the SpotClient is connected. The request itself is delegated to ApiObservable after
 * the endpoint has been loaded.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.currentplace;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import org.jalvavo.instancefactory.Fi;

public class CurrentPlaceObservable {
    private final ApiObservable apiObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;
    private final SpotClient spotClient;

    public CurrentPlaceObservable(final ApiObservable apiObservable,
                                  final ApiEndpointsObservable apiEndpointsObservable,
                                  final SpotClient spotClient) {
        this.apiObservable = apiObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
        this.spotClient = spotClient;
    }

    public CurrentPlaceObservable() {
        this(
                Fi.get(ApiObservable.class),
                Fi.get(ApiEndpointsObservable.class),
                Fi.get(SpotClient.class)
        );
    }

    /**
     * A disconnected client short-circuits to false without loading endpoints or touching the
     * network. Otherwise the currentPlace endpoint is resolved and posted to, and any error from
     * either step becomes false. If the endpoint fetch completes empty, the result completes empty
     * as well.
     */
    public Maybe<Boolean> postScreenIndex(final User user, final int index, final String title) {
        if (!spotClient.isConnected()) {
            return Maybe.just(false);
        }
        return apiEndpointsObservable.fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final ApiEndpoints apiEndpoints) {
                        return doPostScreenIndex(apiEndpoints.currentPlace, user, index, title);
                    }
                }).onErrorReturnItem(false);
    }

    /**
     * Receives the currentPlace endpoint string as its first argument and forwards it, along with
     * the user, index and title, unchanged.
     */
    private Maybe<Boolean> doPostScreenIndex(final String apiEndpointGroupColor, final User user, final int index, final String title) {
        return apiObservable.postScreenIndex(apiEndpointGroupColor, user, index, title);
    }
}
