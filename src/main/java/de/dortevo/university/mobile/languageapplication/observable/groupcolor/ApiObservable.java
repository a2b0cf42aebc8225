/*
 * Defers a GroupColorRao lookup of a user's group color to the io scheduler as a Maybe;
 * GroupColorObservable calls it with an endpoint it has already resolved.
 */
package de.dortevo.university.mobile.languageapplication.observable.groupcolor;

import de.dortevo.university.mobile.languageapplication.api.rao.GroupColorRao;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    private final GroupColorRao groupColorRao;

    public ApiObservable(final GroupColorRao groupColorRao) {
        this.groupColorRao = groupColorRao;
    }

    public ApiObservable() {
        this(Fi.get(GroupColorRao.class));
    }

    public Maybe<Integer> fetchGroupColorByUserId(final String apiEndpointGroupColor, final User user) {
        return Maybe.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Runs once per subscription; a null color completes the Maybe empty and a thrown
                // exception becomes its error.
                return groupColorRao.fetchByUserId(apiEndpointGroupColor, user);
            }
        }).subscribeOn(Schedulers.io());
    }
}
