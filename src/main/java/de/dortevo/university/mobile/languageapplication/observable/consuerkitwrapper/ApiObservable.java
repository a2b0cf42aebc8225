/*
 * Wraps the ConsumerKitWrapperRao latest-version request in a lazy Maybe that runs on the RxJava
 * io scheduler once it is subscribed.
 */
package de.dortevo.university.mobile.languageapplication.observable.consuerkitwrapper;

import de.dortevo.university.mobile.languageapplication.api.rao.ConsumerKitWrapperRao;

import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    private final ConsumerKitWrapperRao consumerKitWrapperRao;

    public ApiObservable(ConsumerKitWrapperRao consumerKitWrapperRao) {
        this.consumerKitWrapperRao = consumerKitWrapperRao;
    }

    public ApiObservable() {
        this(Fi.get(ConsumerKitWrapperRao.class));
    }

    //  returns the latest version

    public Maybe<String> fetchLatestVersion(final String consumerKitWrapperLatestVersion) {
        return Maybe
                .fromCallable(
                        new Callable<String>() {
                            @Override
                            public String call() {
                                try {
                                    // A caught exception returns null. RxJava 2 fromCallable
                                    // completes without a value on null, so both a failure and a
                                    // null reply from ConsumerKitWrapperRao reach callers as an
                                    // empty Maybe, never as an error.
                                    return consumerKitWrapperRao.fetchLatestVersion(consumerKitWrapperLatestVersion);
                                } catch (Exception e) {
                                    return null;
                                }
                            }
                        }
                )
                .subscribeOn(Schedulers.io());
    }
}
