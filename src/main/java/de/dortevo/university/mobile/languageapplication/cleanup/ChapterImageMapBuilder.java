/*
 * Gathers the icon URL of each chapter fetched from data and reports them under the image type,
 * which Cleaner merges with the paths from the other builders that use image.
 */
package de.dortevo.university.mobile.languageapplication.cleanup;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class ChapterImageMapBuilder implements PathMapBuildable {

    private final ChapterObservable chapterObservable;

    public ChapterImageMapBuilder(final ChapterObservable chapterObservable) {
        this.chapterObservable = chapterObservable;
    }
    public ChapterImageMapBuilder() {
        this(Fi.get(ChapterObservable.class));
    }

    @Override
    public String getType() {
        return "image";
    }

    @Override
    public Maybe<List<String>> generate() {
        // A list of N chapters gives N URLs in the same order, including repeats when chapters
        // share an icon. Errors become an empty Maybe, so Cleaner keeps running without these
        // paths.
        return chapterObservable
                .fetchAllFromData()
                .flatMap(new Function<List<Chapter>, MaybeSource<List<String>>>() {
                    @Override
                    public MaybeSource<List<String>> apply(List<Chapter> chapters) {
                        final List<String> urls = new ArrayList<>();
                        for (Chapter chapter : chapters) {
                            urls.add(chapter.iconUrl);
                        }
                        return Maybe.just(urls);
                    }
                })
                .onErrorResumeWith(Maybe.empty());
    }

}
