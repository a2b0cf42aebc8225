/*
 * Wraps ApiEndpointsDao reads and writes as lazy Maybes on the IO scheduler. Each DAO call runs
 * only when the returned Maybe is subscribed. No exceptions are caught here, so DAO exceptions
 * surface as Maybe errors.
 */
package de.dortevo.university.mobile.languageapplication.observable.apiendpoints;

import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.ApiEndpointsDao;
import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    @NonNull
    private final ApiEndpointsDao apiEndpointsDao;

    public DataObservable(@NonNull final ApiEndpointsDao apiEndpointsDao) {
        this.apiEndpointsDao = apiEndpointsDao;
    }

    public DataObservable() {
        this(Fi.get(ApplicationDatabase.class).apiEndpointsDao());
    }

    @NonNull
    public Maybe<ApiEndpoints> fetch() {
        return Maybe.fromCallable(new Callable<ApiEndpoints>() {
            @Override
            public ApiEndpoints call() {
                // A null result, meaning no stored row, makes the Maybe complete empty.
                return apiEndpointsDao.fetch();
            }
        }).subscribeOn(Schedulers.io());
    }

    @NonNull
    public Maybe<ApiEndpoints> store(@NonNull final ApiEndpoints apiEndpoints) {
        return Maybe.fromCallable(new Callable<ApiEndpoints>() {
            @Override
            public ApiEndpoints call() {
                apiEndpointsDao.store(apiEndpoints);

                // Emits the same instance it was given, once the DAO call has returned.
                return apiEndpoints;
            }
        }).subscribeOn(Schedulers.io());
    }

    @NonNull
    public Maybe<Boolean> resetUpdatedAt() {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                apiEndpointsDao.resetUpdatedAt();
                // The constant true only signals completion; it carries no result from the DAO.
                return true;
            }
        }).subscribeOn(Schedulers.io());
    }
}
