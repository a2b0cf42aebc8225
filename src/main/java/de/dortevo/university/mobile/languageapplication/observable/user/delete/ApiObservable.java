/*
 * Wraps the three account-deletion calls of UserRao as lazy Maybe sources: requesting deletion,
 * cancelling it and querying its status. Each method captures its endpoint and user. The UserRao
 * call runs only when a subscriber arrives, and then on the RxJava io scheduler.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.delete;

import de.dortevo.university.mobile.languageapplication.api.rao.UserRao;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserDeleteStatus;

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
     * Default constructor, which takes its UserRao from Fi.get.
     */
    public ApiObservable() {
        this(Fi.get(UserRao.class));
    }

    /**
     * A null return from UserRao completes the Maybe empty, and a thrown exception reaches the
     * subscriber as onError. subscribeOn keeps the network call off the subscribing thread.
     */
    public Maybe<UserDeleteStatus> deleteRequest(final String apiEndpointUserDelete, final User user) {
        return Maybe.fromCallable(new Callable<UserDeleteStatus>() {
            public UserDeleteStatus call() throws Exception {
                return userRao.deleteRequest(apiEndpointUserDelete, user);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Uses the same lazy io-thread wrapping as deleteRequest, but withdraws a pending deletion.
     */
    public Maybe<UserDeleteStatus> cancelDeleteRequest(final String apiEndpointUserDelete, final User user) {
        return Maybe.fromCallable(new Callable<UserDeleteStatus>() {
            public UserDeleteStatus call() throws Exception {
                return userRao.cancelDeleteRequest(apiEndpointUserDelete, user);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits the deletion state the server reports, or completes empty if UserRao returns null.
     */
    public Maybe<UserDeleteStatus> deleteStatus(final String apiEndpointUserDelete, final User user) {
        return Maybe.fromCallable(new Callable<UserDeleteStatus>() {
            public UserDeleteStatus call() throws Exception {
                return userRao.deleteStatus(apiEndpointUserDelete, user);
            }
        }).subscribeOn(Schedulers.io());
    }
}
