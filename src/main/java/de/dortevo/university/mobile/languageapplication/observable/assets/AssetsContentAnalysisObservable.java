/*
 * Builds the subject structure for content present on the device. It lists all local files through
 * AssetsObservable, keeps the names of zip archives and offline bundles, asks
 * ContentUnitObservable for the content units of those archives and rebuilds them into top-level
 * subjects. The steps are chained with flatMap, so each starts only after the previous one emits.
 * If a step completes without a value, the later ones never run and the result is empty.
 */
package de.dortevo.university.mobile.languageapplication.observable.assets;

import androidx.annotation.NonNull;

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class AssetsContentAnalysisObservable {
    @NonNull
    private final ContentUnitObservable contentUnitObservable;
    @NonNull
    private final AssetsObservable assetsObservable;

    public AssetsContentAnalysisObservable(@NonNull final ContentUnitObservable contentUnitObservable,
                                           @NonNull final AssetsObservable assetsObservable) {
        this.contentUnitObservable = contentUnitObservable;
        this.assetsObservable = assetsObservable;
    }

    public AssetsContentAnalysisObservable() {
        this(Fi.get(ContentUnitObservable.class), Fi.get(AssetsObservable.class));
    }

    @NonNull
    public Maybe<List<Subject>> fetchContentStructureWithExistingLocalFiles() {
        return assetsObservable.fetchAllLocalFiles()
                .flatMap(new Function<List<String>, MaybeSource<List<String>>>() {
                    @Override
                    public MaybeSource<List<String>> apply(@io.reactivex.rxjava3.annotations.NonNull List<String> paths)
                            throws Exception {
                        List<String> zipPaths = new ArrayList<>();

                        for (String path : paths) {
                            String name = new File(path).getName();

                            // Keeps only zip archives and offline bundles.
                            if (name.matches("([^\\.]*\\.zip)|([^\\.]*_offlinebundle)")) {
                                // Only the file name is kept, not the full path. matches() must
                                // cover the whole name and allows no dot before the suffix, so
                                // "lesson1.zip" and "unit3_offlinebundle" pass while
                                // "lesson.v2.zip" and "notes.txt" do not.
                                zipPaths.add(name);
                            }
                        }

                        // An empty list is still emitted when nothing matches, so
                        // fetchAllForZippedContents is then called with no names.
                        return Maybe.just(zipPaths);
                    }
                })
                .flatMap(new Function<List<String>, MaybeSource<List<ContentUnit>>>() {
                    @Override
                    public MaybeSource<List<ContentUnit>> apply(@io.reactivex.rxjava3.annotations.NonNull List<String> zipPaths)
                            throws Exception {
                        return contentUnitObservable.fetchAllForZippedContents(zipPaths);
                    }
                })
                .flatMap(new Function<List<ContentUnit>, MaybeSource<List<Subject>>>() {
                    @Override
                    public MaybeSource<List<Subject>> apply(@io.reactivex.rxjava3.annotations.NonNull List<ContentUnit> contentUnits)
                            throws Exception {
                        // The content units matched to the local archives are handed on as a
                        // whole, and the subjects emitted here are the final result.
                        return contentUnitObservable.reconstructToTopContentUnits(contentUnits);
                    }
                });
    }
}
