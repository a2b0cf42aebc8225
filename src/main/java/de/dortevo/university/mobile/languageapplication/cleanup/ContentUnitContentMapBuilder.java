/*
 * Supplies the zipped content URLs reported by the content unit observable as a string list
 * labelled "content". Any fetch error becomes an empty result, so the caller sees completion
 * rather than failure.
 */
package de.dortevo.university.mobile.languageapplication.cleanup;

import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable;

import io.reactivex.rxjava3.core.Maybe;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class ContentUnitContentMapBuilder implements PathMapBuildable {

    private final ContentUnitObservable contentUnitObservable;

    public ContentUnitContentMapBuilder(
            final ContentUnitObservable contentUnitObservable
    ) {
        this.contentUnitObservable = contentUnitObservable;
    }

    public ContentUnitContentMapBuilder() {
        this(Fi.get(ContentUnitObservable.class));
    }

    @Override
    public String getType() {
        return "content";
    }

    @Override
    public Maybe<List<String>> generate() {
        // The error becomes an empty Maybe, so subscribers get no list instead of an error signal.
        return contentUnitObservable.fetchAllZippedContentUrls()
                .onErrorResumeWith(Maybe.empty());
    }
}
