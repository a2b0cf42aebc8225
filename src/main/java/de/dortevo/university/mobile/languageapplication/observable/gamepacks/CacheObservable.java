/*
 * Exposes GamePacksCao reads, either all packs or those for one tag, as RxJava Maybes that run on
 * the io scheduler when subscribed. Exceptions are caught and mapped to null, so a failed or null
 * read completes empty rather than erroring. As a result, GamePacksObservable.fromCache stores
 * nothing when the cache yields no list.
 */
package de.dortevo.university.mobile.languageapplication.observable.gamepacks;

import de.dortevo.university.mobile.languageapplication.cache.cao.GamePacksCao;
import de.dortevo.university.mobile.languageapplication.data.entity.GamePack;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class CacheObservable {
    private final GamePacksCao gamePacksCao;

    public CacheObservable(final GamePacksCao gamePacksCao) {
        this.gamePacksCao = gamePacksCao;
    }

    /**
     * Takes its GamePacksCao from Fi.get when none is injected.
     */
    public CacheObservable() {
        this(Fi.get(GamePacksCao.class));
    }

    public Maybe<List<GamePack>> fetchAll() {
        return Maybe.<List<GamePack>>fromCallable(
                new Callable<List<GamePack>>() {
                    @Override
                    public List<GamePack> call() {
                        try {
                            return gamePacksCao.fetchAll();
                        } catch (Exception e) {
                            // Swallowing here turns any cache failure into an empty Maybe.
                            return null;
                        }
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Tagged variant; the tag is handed to the cache unchanged.
     */
    public Maybe<List<GamePack>> fetchAll(final String tag) {
        return Maybe.<List<GamePack>>fromCallable(
                new Callable<List<GamePack>>() {
                    @Override
                    public List<GamePack> call() {
                        try {
                            return gamePacksCao.fetchAll(tag);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
        ).subscribeOn(Schedulers.io());
    }
}
