/*
 * Lists the content URL of every method returned by the methods observable, labelled "image". The
 * list mirrors the method order one to one, so null URLs and duplicates pass through unchanged. An
 * error at any step ends as an empty Maybe instead of a failure.
 */
package de.dortevo.university.mobile.languageapplication.cleanup;

import de.dortevo.university.mobile.languageapplication.data.entity.Method;
import de.dortevo.university.mobile.languageapplication.observable.methods.MethodsObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class MethodImageMapBuilder implements PathMapBuildable {

    private final MethodsObservable methodsObservable;

    public MethodImageMapBuilder(
            final MethodsObservable methodsObservable
    ) {
        this.methodsObservable = methodsObservable;
    }

    public MethodImageMapBuilder() {
        this(Fi.get(MethodsObservable.class));
    }

    @Override
    public String getType() {
        return "image";
    }

    @Override
    public Maybe<List<String>> generate() {
        // onErrorResumeWith sits after flatMap, so it covers both the fetch and the mapping. For
        // example, three methods yield a three-element list.
        return methodsObservable.fetchAll()
                .flatMap(new Function<List<Method>, MaybeSource<List<String>>>() {
                    @Override
                    public MaybeSource<List<String>> apply(
                            final List<Method> methods
                    ) throws Throwable {
                        List<String> result = new ArrayList<>();
                        for (Method method: methods) {
                            result.add(method.contentUrl);
                        }
                        return Maybe.just(result);
                    }
                })
                .onErrorResumeWith(Maybe.empty());
    }
}
