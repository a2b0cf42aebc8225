/*
 * Turns the two blocking GamePacksRao fetches into RxJava Maybes that do their work on the io
 * scheduler, and only when subscribed. Any exception is swallowed and replaced by null.
 * Maybe.fromCallable turns that null into an empty completion, so callers see a missing result
 * instead of an error.
 */
package de.dortevo.university.mobile.languageapplication.observable.gamepacks;

import de.dortevo.university.mobile.languageapplication.api.rao.GamePacksRao;
import de.dortevo.university.mobile.languageapplication.data.entity.GamePack;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class ApiObservable {
    private final GamePacksRao gamePacksRao;

    public ApiObservable(final GamePacksRao gamePacksRao) {
        this.gamePacksRao = gamePacksRao;
    }

    /**
     * Obtains the GamePacksRao from Fi.get when none is injected.
     */
    public ApiObservable() {
        this(Fi.get(GamePacksRao.class));
    }

    public Maybe<List<GamePack>> fetchAll(final String apiEndPointGamePacks) {
        return Maybe.<List<GamePack>>fromCallable(
                new Callable<List<GamePack>>() {
                    @Override
                    public List<GamePack> call() {
                        try {
                            return gamePacksRao.fetchAll(apiEndPointGamePacks);
                        } catch (Exception e) {
                            // Null means empty completion, so downstream a failed request looks
                            // exactly like a response with no list.
                            return null;
                        }
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Same deferred, error-swallowing shape as fetchAll, but for an endpoint that
     * GamePacksObservable builds around a single tag.
     */
    public Maybe<List<GamePack>> fetchAllSingleTag(final String apiEndPointGamePacks) {
        return Maybe.<List<GamePack>>fromCallable(
                new Callable<List<GamePack>>() {
                    @Override
                    public List<GamePack> call() {
                        try {
                            return gamePacksRao.fetchAllSingleTag(apiEndPointGamePacks);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
        ).subscribeOn(Schedulers.io());
    }
}
