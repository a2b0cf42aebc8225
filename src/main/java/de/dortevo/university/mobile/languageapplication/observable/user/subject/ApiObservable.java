/*
 * Wraps UserRao.visitSubject as a lazy Maybe that runs on the io scheduler and emits the
 * UserOnlineProfile the call returns.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.subject;

import de.dortevo.university.mobile.languageapplication.api.rao.UserRao;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOnlineProfile;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {

    private final UserRao userRao;

    public ApiObservable(final UserRao userRao) {
        this.userRao = userRao;
    }

    public ApiObservable() {
        this(Fi.get(UserRao.class));
    }

    public Maybe<UserOnlineProfile> visitSubject(final String apiEndpointVisitedSubject, final Subject subject, final User user) {
        return Maybe.fromCallable(new Callable<UserOnlineProfile>() {
            public UserOnlineProfile call() throws Exception {
                // Every exception is swallowed and returned as null, and Maybe.fromCallable turns
                // null into empty completion. Callers therefore see a failed visit only as an
                // empty Maybe, never as onError.
                try {
                    return userRao.visitSubject(apiEndpointVisitedSubject, subject, user);
                } catch (Exception e) {
                    return null;
                }
            }
        }).subscribeOn(Schedulers.io());
    }
}
