/*
 * Exposes AssetsDao reads and writes of Asset records as lazy Maybes that run on the io scheduler
 * when subscribed. No call catches exceptions, so DAO failures reach subscribers as onError, and a
 * null result completes the Maybe empty.
 */
package de.dortevo.university.mobile.languageapplication.observable.assets;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.AssetsDao;
import de.dortevo.university.mobile.languageapplication.data.entity.Asset;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {

    private final AssetsDao assetsDao;

    public DataObservable(final AssetsDao assetsDao) {
        this.assetsDao = assetsDao;
    }

    /**
     * Delegates with the DAO returned by assetsDao() on the result of
     * Fi.get(ApplicationDatabase.class).
     */
    public DataObservable() {
        this(
                Fi
                        .get(ApplicationDatabase.class)
                        .assetsDao()
        );
    }

    /**
     * Completes empty when fetchById returns null for this id.
     */
    public Maybe<Asset> fetch(final long id) {
        return Maybe
                .fromCallable(new Callable<Asset>() {
                    @Override
                    public Asset call() {
                        return assetsDao.fetchById(id);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    public Maybe<List<Asset>> fetchByType(final String type) {
        return Maybe
                .fromCallable(new Callable<List<Asset>>() {
                    @Override
                    public List<Asset> call() {
                        return assetsDao.fetchByType(type);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * After store returns, emits the same Asset instance that was passed in; nothing is read back
     * from the DAO.
     */
    public Maybe<Asset> store(final Asset asset) {
        return Maybe
                .fromCallable(new Callable<Asset>() {
                    @Override
                    public Asset call() {
                        assetsDao.store(asset);
                        return asset;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

}
