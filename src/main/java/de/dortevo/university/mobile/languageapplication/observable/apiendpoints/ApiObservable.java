/*
 * Loads the endpoint set from the remote API through ApiEndpointsRao, wrapped as a lazy Maybe that
 * runs on the IO scheduler.
 */
package de.dortevo.university.mobile.languageapplication.observable.apiendpoints;

import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.api.rao.ApiEndpointsRao;
import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    @NonNull
    private final ApiEndpointsRao apiEndpointsRao;

    public ApiObservable(@NonNull final ApiEndpointsRao apiEndpointsRao) {
        this.apiEndpointsRao = apiEndpointsRao;
    }

    public ApiObservable() {
        this(Fi.get(ApiEndpointsRao.class));
    }

    @NonNull
    public Maybe<ApiEndpoints> fetch() {
        return Maybe.fromCallable(new Callable<ApiEndpoints>() {
            @Override
            public ApiEndpoints call() {
                // Any exception becomes null, which makes fromCallable complete empty instead of
                // failing, so ApiEndpointsObservable.fetch() moves on to its fallbacks. A null
                // from the RAO behaves the same.
                try {
                    return apiEndpointsRao.fetch();
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
