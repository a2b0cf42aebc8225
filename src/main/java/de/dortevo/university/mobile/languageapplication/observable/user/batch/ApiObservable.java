/*
 * Wraps the two remote calls of UserRao as RxJava Maybe sources. Each method builds its source
 * with Maybe.fromCallable, so the request runs only when subscribed and runs again on every new
 * subscription. subscribeOn(Schedulers.io()) moves that work to the IO scheduler. A null result
 * completes the Maybe empty, and a thrown exception reaches the subscriber as an error.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.batch;

import de.dortevo.university.mobile.languageapplication.api.rao.UserRao;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserBatchResponse;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {

    private final UserRao userRao;

    public ApiObservable(final UserRao userRao) {
        this.userRao = userRao;
    }

    /**
     * Delegates to the main constructor, passing the value of Fi.get(UserRao.class).
     */
    public ApiObservable() {
        this(
            Fi.get(UserRao.class)
        );
    }



    public Maybe<UserBatchResponse> generateUsers(
            final String apiEndpointGenerateUsers,
            final User requestor,
            final int quantity,
            final String flag
    ) {
        // The arguments are captured as finals and forwarded unchanged to UserRao, and no
        // validation of quantity or flag happens here.
        return Maybe.fromCallable(new Callable<UserBatchResponse>() {
            @Override
            public UserBatchResponse call() throws Exception {
                return userRao.generateUsers(
                        apiEndpointGenerateUsers,
                        requestor,
                        quantity,
                        flag
                );
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<UserBatchResponse> pollGeneratedUsers(
            final String apiEndpointGenerateUsers,
            final User requestor
    ) {
        // Takes the same endpoint argument as generateUsers but forwards no quantity or flag.
        return Maybe.fromCallable(new Callable<UserBatchResponse>() {
            @Override
            public UserBatchResponse call() throws Exception {
                return userRao.pollGeneratedUsers(
                        apiEndpointGenerateUsers,
                        requestor
                );
            }
        }).subscribeOn(Schedulers.io());
    }

}
