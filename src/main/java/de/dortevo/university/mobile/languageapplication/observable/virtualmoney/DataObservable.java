/*
 * Exposes the virtual-money DAO as RxJava sources whose work runs on the io scheduler. One-shot
 * reads and writes go through Maybe, and a continuous read goes through the DAO's own Observable.
 */
package de.dortevo.university.mobile.languageapplication.observable.virtualmoney;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.VirtualMoneyDao;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    private final VirtualMoneyDao virtualMoneyDao;

    public DataObservable(final VirtualMoneyDao virtualMoneyDao) {
        this.virtualMoneyDao = virtualMoneyDao;
    }

    public DataObservable() {
        this(Fi.get(ApplicationDatabase.class).virtualMoneyDao());
    }

    public Maybe<VirtualMoney> fetch(final User user) {
        return Maybe.fromCallable(new Callable<VirtualMoney>() {
            @Override
            public VirtualMoney call() {
                // user.userId is read only on subscription. A null row from the DAO makes the
                // Maybe complete empty.
                return virtualMoneyDao.fetchByUserId(user.userId);
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<VirtualMoney> store(final VirtualMoney virtualMoney) {
        return Maybe.fromCallable(new Callable<VirtualMoney>() {
            @Override
            public VirtualMoney call() {
                // Emits the very object passed in once the DAO call returns, without reading
                // anything back.
                virtualMoneyDao.store(virtualMoney);

                return virtualMoney;
            }
        }).subscribeOn(Schedulers.io());
    }

    public Observable<VirtualMoney> fetchObservable(final User user) {
        // Here user.userId is read when this method is called, not on subscription. Only the
        // subscription is moved to the io scheduler.
        return virtualMoneyDao.fetchByUserIdObservable(user.userId).subscribeOn(Schedulers.io());
    }
}
