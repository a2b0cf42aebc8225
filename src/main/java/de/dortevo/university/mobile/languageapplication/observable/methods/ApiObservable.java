/*
 * Wraps the blocking remote call that loads the method list in a Maybe that runs on the RxJava io
 * scheduler once subscribed.
 */
package de.dortevo.university.mobile.languageapplication.observable.methods;

import de.dortevo.university.mobile.languageapplication.api.rao.MethodsRao;
import de.dortevo.university.mobile.languageapplication.data.entity.Method;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {

    private final MethodsRao methodsRao;

    public ApiObservable(MethodsRao methodsRao) {
        this.methodsRao = methodsRao;
    }

    public ApiObservable() {
        this(Fi.get(MethodsRao.class));
    }

    /**
     * Any exception from the remote call is caught and turned into null, which Maybe.fromCallable
     * signals as an empty completion, so callers see a failed request the same as no data.
     */
    public Maybe<List<Method>> fetchAll(final String apiEndpointMethods) {
        return Maybe.fromCallable(new Callable<List<Method>>() {
            @Override
            public List<Method> call() {
                try {
                    return methodsRao.fetchAll(apiEndpointMethods);
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
