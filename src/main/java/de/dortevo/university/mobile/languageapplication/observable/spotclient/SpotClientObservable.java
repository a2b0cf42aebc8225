/*
 * Adds path building and result checks on top of the spot-server API wrapper. homepage uses the
 * given url as is, while identify and ping append a fixed path to it. Each method turns a missing
 * response into its own exception, so subscribers never receive a completion without a value.
 */
package de.dortevo.university.mobile.languageapplication.observable.spotclient;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotServer;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotServerConfiguration;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.SpotHomepageException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.SpotIdentifyException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.SpotPingException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.functions.BiConsumer;

import org.jalvavo.instancefactory.Fi;

public class SpotClientObservable {
    @NonNull private final ApiObservable apiObservable;

    public SpotClientObservable(@NonNull final ApiObservable apiObservable) {
        this.apiObservable = apiObservable;
    }

    public SpotClientObservable() {
        this(
            Fi.get(ApiObservable.class)
        );
    }

    @NonNull
    public @CheckResult(suggest = "Use subscribe() to make this call work") Maybe<SpotServer> homepage(
        @NonNull final String url
    ) {
        return apiObservable.
            homepage(url).
            doOnEvent(new BiConsumer<SpotServer, Throwable>() {
                @Override
                public void accept(final SpotServer spotServer, final Throwable throwable)
                    throws SpotHomepageException {

                    // doOnEvent is called with a null value on both empty completion and error.
                    // Empty completion becomes a SpotHomepageException, and an existing error is
                    // replaced by a CompositeException holding the original error and this one.
                    if (spotServer == null) {
                        throw new SpotHomepageException();
                    }
                }
            });
    }

    @NonNull
    public @CheckResult(suggest = "Use subscribe() to make this call work") Maybe<SpotServerConfiguration> identify(
        @NonNull final String url
    ) {
        // For a base url "base", the request goes to "base/identify".
        return apiObservable.
            identify(url + "/identify").
            doOnEvent(new BiConsumer<SpotServerConfiguration, Throwable>() {
                @Override
                public void accept(
                    final SpotServerConfiguration spotServerConfiguration,
                    final Throwable throwable
                ) throws SpotIdentifyException {

                    // Same check as homepage: an empty or failed request surfaces as a
                    // SpotIdentifyException, combined with any original error.
                    if (spotServerConfiguration == null) {
                        throw new SpotIdentifyException();
                    }
                }
            });
    }

    @NonNull
    public @CheckResult(suggest = "Use subscribe() to make this call work") Maybe<PingResponse> ping(
        @NonNull final String url
    ) {
        // Builds "base/ping" from "base" in the same way identify builds its path, and an empty
        // response becomes a SpotPingException.
        return apiObservable.
            ping(url + "/ping").
            doOnEvent(new BiConsumer<PingResponse, Throwable>() {
                @Override
                public void accept(final PingResponse pingResponse, final Throwable throwable)
                    throws SpotPingException {

                    if (pingResponse == null) {
                        throw new SpotPingException();
                    }
                }
            });
    }
}
