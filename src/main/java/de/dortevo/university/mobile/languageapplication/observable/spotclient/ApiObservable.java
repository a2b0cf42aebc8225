/*
 * Turns the three spot-server requests, homepage, identify and ping, into lazy Maybes that run on
 * the IO scheduler. Each call passes its endpoint string through unchanged, and
 * SpotClientObservable builds the identify and ping paths. Exceptions from a request are not
 * caught, so they reach the subscriber as onError, while a null response completes the Maybe
 * empty.
 */
package de.dortevo.university.mobile.languageapplication.observable.spotclient;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.api.rao.SpotClientRao;
import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotServer;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotServerConfiguration;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    @NonNull private final SpotClientRao spotClientRao;

    public ApiObservable(@NonNull final SpotClientRao spotClientRao) {
        this.spotClientRao = spotClientRao;
    }

    public ApiObservable() {
        this(
            Fi.get(SpotClientRao.class)
        );
    }

    @NonNull
    public @CheckResult(suggest = "Use subscribe() to make this call work") Maybe<SpotServer> homepage(
        @NonNull final String apiEndpointSpotHomepage
    ) {
        // The request is made only once subscribed, and it is repeated for each subscriber.
        return Maybe.
            fromCallable(new Callable<SpotServer>() {
                @Override
                public SpotServer call() throws Exception {
                    return spotClientRao.homepage(
                        apiEndpointSpotHomepage
                    );
                }
            }).
            subscribeOn(Schedulers.io());
    }

    @NonNull
    public @CheckResult(suggest = "Use subscribe() to make this call work") Maybe<SpotServerConfiguration> identify(
        @NonNull final String apiEndpointSpotIdentify
    ) {
        return Maybe.
            fromCallable(new Callable<SpotServerConfiguration>() {
                @Override
                public SpotServerConfiguration call() throws Exception {
                    // Identify and ping follow the same pattern as homepage; only the request
                    // method and result type differ.
                    return spotClientRao.identify(
                        apiEndpointSpotIdentify
                    );
                }
            }).
            subscribeOn(Schedulers.io());
    }

    @NonNull
    public @CheckResult(suggest = "Use subscribe() to make this call work") Maybe<PingResponse> ping(
        @NonNull final String apiEndpointSpotPing
    ) {
        return Maybe.
            fromCallable(new Callable<PingResponse>() {
                @Override
                public PingResponse call() throws Exception {
                    return spotClientRao.ping(
                        apiEndpointSpotPing
                    );
                }
            }).
            subscribeOn(Schedulers.io());
    }
}
