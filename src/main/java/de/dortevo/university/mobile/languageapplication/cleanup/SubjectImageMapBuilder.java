/*
 * Lists the background URL of each locally stored subject, labelled "image", the same label
 * MethodImageMapBuilder uses. Entries follow subject order one to one without filtering, so null
 * or repeated URLs are kept. Any error becomes an empty Maybe.
 */
package de.dortevo.university.mobile.languageapplication.cleanup;

import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class SubjectImageMapBuilder implements PathMapBuildable {

    private final SubjectObservable subjectObservable;

    public SubjectImageMapBuilder(
            final SubjectObservable subjectObservable
    ) {
        this.subjectObservable = subjectObservable;
    }

    public SubjectImageMapBuilder() {
        this(Fi.get(SubjectObservable.class));
    }

    @Override
    public String getType() {
        return "image";
    }

    @Override
    public Maybe<List<String>> generate() {
        // An emitted empty subject list gives Maybe.just of an empty list. An upstream error
        // completes empty, because the recovery sits after flatMap.
        return subjectObservable.fetchAllLocal()
                .flatMap(new Function<List<Subject>, MaybeSource<List<String>>>() {
                    @Override
                    public MaybeSource<List<String>> apply(
                            final List<Subject> subjects
                    ) throws Throwable {
                        List<String> result = new ArrayList<>();
                        for (Subject subject: subjects) {
                            result.add(subject.backgroundUrl);
                        }
                        return Maybe.just(result);
                    }
                })
                .onErrorResumeWith(Maybe.empty());
    }
}
