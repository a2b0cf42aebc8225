/*
 * Bridges the method table's DAO to RxJava: reads, bulk writes and the updated-at reset each run
 * on the io scheduler when subscribed and report their outcome as a Maybe.
 */
package de.dortevo.university.mobile.languageapplication.observable.methods;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.MethodDao;
import de.dortevo.university.mobile.languageapplication.data.entity.Method;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {

    private final MethodDao methodDao;

    public DataObservable(MethodDao methodDao) {
        this.methodDao = methodDao;
    }

    public DataObservable() {
        this(Fi.get(ApplicationDatabase.class).methodDao());
    }

    /**
     * Unlike the API and cache wrappers, DAO exceptions are not caught and reach the subscriber as
     * errors; a null result completes empty.
     */
    public Maybe<List<Method>> fetchAll() {
        return Maybe.fromCallable(new Callable<List<Method>>() {
            @Override
            public List<Method> call() {
                return methodDao.fetchAll();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits the same list it was given once the DAO write returns, so callers can chain the stored
     * data onward.
     */
    public Maybe<List<Method>> storeAll(final List<Method> methods) {
        return Maybe.fromCallable(new Callable<List<Method>>() {
            @Override
            public List<Method> call() {
                methodDao.storeAll(methods);
                return methods;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits true once the DAO call returns; a DAO exception becomes an error instead.
     */
    public Maybe<Boolean> resetUpdatedAt() {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                methodDao.resetUpdatedAt();
                return true;
            }
        }).subscribeOn(Schedulers.io());
    }
}
