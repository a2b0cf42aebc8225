/*
 * Wraps GamePackDao operations on the local database as RxJava Maybes that run on the io scheduler
 * when subscribed. Unlike the API and cache wrappers there is no try/catch, so DAO exceptions
 * reach subscribers as errors, while a null query result still completes empty. Writes emit the
 * very objects they were given, which lets GamePacksObservable chain on the stored lists. The two
 * storeAll variants replace rather than append: one calls deleteAll with no argument first, the
 * other deleteAll with the tag.
 */
package de.dortevo.university.mobile.languageapplication.observable.gamepacks;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.GamePackDao;
import de.dortevo.university.mobile.languageapplication.data.entity.GamePack;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    private final GamePackDao gamePackDao;

    public DataObservable(final GamePackDao gamePackDao) {
        this.gamePackDao = gamePackDao;
    }

    /**
     * Gets the DAO from the ApplicationDatabase returned by Fi.get.
     */
    public DataObservable() {
        this(Fi.get(ApplicationDatabase.class).gamePackDao());
    }

    public Maybe<List<GamePack>> fetchAll(final String tag) {
        return Maybe.<List<GamePack>>fromCallable(
                new Callable<List<GamePack>>() {
                    @Override
                    public List<GamePack> call() {
                        return gamePackDao.fetchAll(tag);
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Emits the same GamePack after the insert so callers can continue with it.
     */
    public Maybe<GamePack> store(final GamePack gamePack) {
        return Maybe.<GamePack>fromCallable(
                new Callable<GamePack>() {
                    @Override
                    public GamePack call() {
                        gamePackDao.store(gamePack);

                        return gamePack;
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    public Maybe<List<GamePack>> fetchAll() {
        return Maybe.<List<GamePack>>fromCallable(
                new Callable<List<GamePack>>() {
                    @Override
                    public List<GamePack> call() {
                        return gamePackDao.fetchAll();
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Like store, emits the given instance after the DAO update; GamePacksObservable uses this to
     * mark packs as locally persisted.
     */
    public Maybe<GamePack> update(final GamePack gamePack) {
        return Maybe.<GamePack>fromCallable(
                new Callable<GamePack>() {
                    @Override
                    public GamePack call() {
                        gamePackDao.update(gamePack);

                        return gamePack;
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    public Maybe<List<GamePack>> storeAll(final List<GamePack> gamePacks) {
        return Maybe.<List<GamePack>>fromCallable(
                new Callable<List<GamePack>>() {
                    @Override
                    public List<GamePack> call() {
                        // Clearing before inserting means packs absent from the new list do not
                        // survive, and GamePacksObservable re-reads the local list afterwards
                        // expecting the new contents.
                        gamePackDao.deleteAll();

                        gamePackDao.storeAll(gamePacks);

                        return gamePacks;
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    public Maybe<List<GamePack>> storeAll(final List<GamePack> gamePacks, final String tag) {
        return Maybe.<List<GamePack>>fromCallable(
                new Callable<List<GamePack>>() {
                    @Override
                    public List<GamePack> call() {
                        // Only rows for this tag are cleared, so packs stored under other tags
                        // stay in place.
                        gamePackDao.deleteAll(tag);

                        gamePackDao.storeAll(gamePacks);

                        return gamePacks;
                    }
                }
        ).subscribeOn(Schedulers.io());
    }
}
