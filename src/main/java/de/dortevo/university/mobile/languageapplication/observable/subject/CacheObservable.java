/*
 * Exposes the SubjectCao's subject list as a lazy Maybe run on the io scheduler when subscribed.
 * Any Exception from the cache, like a null result, ends in an empty completion rather than an
 * error.
 */
package de.dortevo.university.mobile.languageapplication.observable.subject;

import de.dortevo.university.mobile.languageapplication.cache.cao.SubjectCao;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class CacheObservable {
    private final SubjectCao subjectCao;

    public CacheObservable(final SubjectCao subjectCao) {
        this.subjectCao = subjectCao;
    }

    public CacheObservable() {
        this(
                Fi.get(SubjectCao.class)
        );
    }

    public Maybe<List<Subject>> fetchAll() {
        return Maybe
                .fromCallable(new Callable<List<Subject>>() {
                    @Override
                    public List<Subject> call() {
                        // Catching here means the subscriber cannot tell a cache failure from an
                        // absent list.
                        try {
                            return subjectCao.fetchAll();
                        } catch (Exception e) {
                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.io());
    }
}
