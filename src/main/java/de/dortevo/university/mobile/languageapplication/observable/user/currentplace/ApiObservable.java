/*
 * Wraps the blocking current-place POST in a Maybe that runs on RxJava's io scheduler.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.currentplace;

import de.dortevo.university.mobile.languageapplication.api.rao.CurrentPlaceRao;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    private final CurrentPlaceRao currentPlaceRao;

    public ApiObservable(final CurrentPlaceRao currentPlaceRao) {
        this.currentPlaceRao = currentPlaceRao;
    }

    public ApiObservable() {
        this(
                Fi.get(CurrentPlaceRao.class)
        );
    }

    /**
     * The post runs only on subscription. Any exception from the request is caught and emitted as
     * false, so this Maybe never signals that failure as an error.
     */
    public Maybe<Boolean> postScreenIndex(final String apiEndpointCurrentPlace, final User user, final int index, final String title) {
        return Maybe.fromCallable(() -> {
            try {
                return currentPlaceRao.post(apiEndpointCurrentPlace, user, index, title);
            } catch (Exception e) {
                return false;
            }
        }).subscribeOn(Schedulers.io());
    }
}
