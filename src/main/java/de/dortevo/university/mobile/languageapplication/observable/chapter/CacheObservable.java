/*
 * Reads the cached chapter list through ChapterCao inside a Maybe that runs on the RxJava IO
 * scheduler once subscribed.
 */
package de.dortevo.university.mobile.languageapplication.observable.chapter;

import de.dortevo.university.mobile.languageapplication.cache.cao.ChapterCao;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class CacheObservable {
    private final ChapterCao chapterCao;

    public CacheObservable(final ChapterCao chapterCao) {
        this.chapterCao = chapterCao;
    }

    public CacheObservable() {
        this(Fi.get(ChapterCao.class));
    }

    /**
     * Any Exception from the cache read is caught and turned into null, so a cache failure and a
     * null result both show up as an empty completion. A non-null list, even an empty one, is
     * emitted.
     */
    public Maybe<List<Chapter>> fetchAll() {
        return Maybe
                .fromCallable(new Callable<List<Chapter>>() {
                    @Override
                    public List<Chapter> call() {
                        try {
                            return chapterCao.fetchAll();
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }
}
