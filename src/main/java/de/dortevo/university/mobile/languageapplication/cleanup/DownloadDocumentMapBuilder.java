/*
 * Collects the content URLs of locally stored downloadables that the assets cache reports as
 * present, labelled "document". generate reads all local subjects and fetches each subject's
 * downloadables by its language. It concatenates those lists in subject order into one flat list,
 * then keeps only the URLs whose asset exists. A failed downloadable fetch for one subject drops
 * only that subject's items, and the other subjects still contribute.
 */
package de.dortevo.university.mobile.languageapplication.cleanup;

import de.dortevo.university.mobile.languageapplication.cache.cao.AssetsCao;
import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.observable.downloadable.DownloadableObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class DownloadDocumentMapBuilder implements PathMapBuildable {

    private final DownloadableObservable downloadableObservable;
    private final SubjectObservable subjectObservable;
    /**
     * Consulted once per downloadable to keep only URLs whose asset exists.
     */
    private final AssetsCao assetsCao;

    public DownloadDocumentMapBuilder(
            final DownloadableObservable downloadableObservable,
            final SubjectObservable subjectObservable,
            final AssetsCao assetsCao
    ) {
        this.downloadableObservable = downloadableObservable;
        this.subjectObservable = subjectObservable;
        this.assetsCao = assetsCao;
    }

    public DownloadDocumentMapBuilder() {
        this(
                Fi.get(DownloadableObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(AssetsCao.class)
        );
    }

    @Override
    public String getType() {
        return "document";
    }

    @Override
    public Maybe<List<String>> generate() {
        return subjectObservable.fetchAllLocal()
                .flatMap(new Function<List<Subject>, MaybeSource<List<List<Downloadable>>>>() {
                    @Override
                    public MaybeSource<List<List<Downloadable>>> apply(
                            final List<Subject> subjects
                    ) throws Throwable {
                        // Builds one Maybe per subject, in subject order. Each fetch recovers from
                        // errors by completing empty, so Maybe.concat skips it rather than failing
                        // the whole chain.
                        List<Maybe<List<Downloadable>>> maybes = new ArrayList<>();
                        for (Subject subject: subjects) {
                            maybes.add(downloadableObservable
                                    .fetchAllLocal(subject.language)
                                    .onErrorResumeWith(Maybe.empty())
                            );
                        }
                        // Concatenation subscribes to the sources one after another, so the outer
                        // list keeps subject order, and toList collects only the lists that were
                        // emitted. With zero subjects it yields an empty list, which toMaybe emits
                        // as a value rather than as an empty Maybe.
                        return Maybe.concat(maybes)
                                .toList()
                                .toMaybe();
                    }
                })
                .map(new Function<List<List<Downloadable>>, List<Downloadable>>() {
                    @Override
                    public List<Downloadable> apply(
                            final List<List<Downloadable>> lists
                    ) throws Throwable {
                        // Flattens the per-subject lists while keeping their order; for example,
                        // lists of sizes 2 and 3 give one list of 5.
                        List<Downloadable> result = new ArrayList<>();
                        for (List<Downloadable> tempResult: lists) {
                            result.addAll(tempResult);
                        }
                        return result;
                    }
                })
                .map(new Function<List<Downloadable>, List<String>>() {
                    @Override
                    public List<String> apply(
                            final List<Downloadable> downloadables
                    ) throws Throwable {
                        List<String> result = new ArrayList<>();
                        for (Downloadable downloadable: downloadables) {
                            // An exception from the existence check drops that URL just like a
                            // missing asset, so one bad entry does not abort the rest of the
                            // filter.
                            try {
                                if (assetsCao.assetExists(downloadable.contentUrl)) {
                                    result.add(downloadable.contentUrl);
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                        return result;
                    }
                });
    }
}
