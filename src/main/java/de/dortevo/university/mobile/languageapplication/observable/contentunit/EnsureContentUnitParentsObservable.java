/*
 * Confirms that content units are available locally and, for any that fetchLocal does not find,
 * fetches the subject, chapter and unit named by the index data, reporting the outcome as a
 * Boolean. For a missing unit, the index lists are loaded once through IndexObservable and kept in
 * a field, then scanned for a content entry with the same id. The matching subject, chapter and
 * unit fetches then run in sequence. Each fetch maps a value to true and an error to false, and
 * results are combined so that any false makes the overall answer false. Units already found
 * locally give true without any fetch.
 */
package de.dortevo.university.mobile.languageapplication.observable.contentunit;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.index.ChapterIndex;
import de.dortevo.university.mobile.languageapplication.data.entity.index.ContentIndex;
import de.dortevo.university.mobile.languageapplication.data.entity.index.SubjectIndex;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.index.IndexObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class EnsureContentUnitParentsObservable {
    /**
     * Holds the index lists from the first fetch that emitted a value. It stays null until then,
     * is never cleared, and later reconstructions on this instance reuse it.
     */
    private List<List<SubjectIndex>> indexes;

    private final SubjectObservable subjectObservable;
    private final ChapterObservable chapterObservable;
    private final ContentUnitObservable contentUnitObservable;
    private final IndexObservable indexObservable;

    public EnsureContentUnitParentsObservable(
            final SubjectObservable subjectObservable,
            final ChapterObservable chapterObservable,
            final ContentUnitObservable contentUnitObservable,
            final IndexObservable indexObservable
    ) {
        this.subjectObservable = subjectObservable;
        this.chapterObservable = chapterObservable;
        this.contentUnitObservable = contentUnitObservable;
        this.indexObservable = indexObservable;
    }

    public EnsureContentUnitParentsObservable() {
        this(
                Fi.get(SubjectObservable.class),
                Fi.get(ChapterObservable.class),
                Fi.get(ContentUnitObservable.class),
                Fi.get(IndexObservable.class)
        );
    }

    /**
     * concat runs the per-id checks one after another, not in parallel. The result is true unless
     * some check emitted false. For example, checks giving [true, false] yield false. An empty id
     * list, or checks that all complete empty, give an empty list and therefore true.
     */
    public Maybe<Boolean> check(final List<Long> contentUnitIds) {
        final List<Maybe<Boolean>> maybes = new ArrayList<>();
        for (Long contentUnitId : contentUnitIds) {
            maybes.add(check(contentUnitId.longValue()));
        }
        return Maybe.concat(maybes)
                .toList()
                .toMaybe()
                .flatMap(new Function<List<Boolean>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final List<Boolean> booleans) {
                        return Maybe.just(!booleans.contains(false));
                    }
                });
    }

    /**
     * isEmpty turns the local lookup into a Boolean where true means nothing was found, which
     * starts the reconstruction. An error from fetchLocal propagates instead of becoming false.
     */
    public Maybe<Boolean> check(final long contentUnitId) {
        return contentUnitObservable.fetchLocal(contentUnitId)
                .isEmpty()
                .toMaybe()
                .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final Boolean aBoolean) {
                        if (aBoolean) {
                            return reconstruct(contentUnitId);
                        } else {
                            return Maybe.just(true);
                        }
                    }
                });
    }

    /**
     * Walks every subject, chapter and method-keyed content list, and builds the fetch chain for
     * the first content entry whose id matches. The loops end there, so later duplicates are
     * ignored.
     */
    private Maybe<Boolean> reconstruct(final long contentUnitId) {
        return fetchIndexes()
                .flatMap(new Function<List<List<SubjectIndex>>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final List<List<SubjectIndex>> subjectIndexes) {
                        for (List<SubjectIndex> subjectIndexList : subjectIndexes) {
                            for (SubjectIndex subjectIndex : subjectIndexList) {
                                for (ChapterIndex chapterIndex : subjectIndex.getChapterIndex()) {
                                    for (Map.Entry<String, List<ContentIndex>> stringListEntry : chapterIndex.getContentUnitsByMethodIndex().entrySet()) {
                                        for (ContentIndex contentIndex : stringListEntry.getValue()) {
                                            if (contentIndex.getId().longValue() == contentUnitId) {
                                                // concat subscribes to the subject fetch first, then
                                                // the chapter fetch, then the unit fetch, each only
                                                // after the previous one finishes.
                                                return Maybe.concat(
                                                        fetchSubject(subjectIndex.getId().longValue()),
                                                        fetchChapter(chapterIndex.getId()),
                                                        fetchContentUnit(contentIndex.getId().longValue(), chapterIndex.getId())
                                                )
                                                        .toList()
                                                        .toMaybe()
                                                        .flatMap(new Function<List<Boolean>, MaybeSource<Boolean>>() {
                                                            @Override
                                                            public MaybeSource<Boolean> apply(final List<Boolean> booleans) {
                                                                // Only errors produce false. A fetch that completes
                                                                // empty adds nothing to the list, so it does not
                                                                // make the result false.
                                                                return Maybe.just(!booleans.contains(false));
                                                            }
                                                        });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // No index entry names this content unit, so it cannot be reconstructed.
                        return Maybe.just(false);
                    }
                });
    }

    /**
     * A fetched subject becomes true, and any error is swallowed into false. An empty fetch stays
     * empty.
     */
    private Maybe<Boolean> fetchSubject(final long subjectId) {
        return subjectObservable.fetch(subjectId)
                .flatMap(new Function<Subject, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final Subject subject) {
                        return Maybe.just(true);
                    }
                })
                .onErrorResumeWith(Maybe.just(false));
    }

    private Maybe<Boolean> fetchChapter(final long chapterId) {
        return chapterObservable.fetch(chapterId)
                .flatMap(new Function<Chapter, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final Chapter chapter) {
                        return Maybe.just(true);
                    }
                })
                .onErrorResumeWith(Maybe.just(false));
    }

    /**
     * Follows the same true/false mapping as fetchSubject, passing the index's chapter id along
     * with the unit id.
     */
    private Maybe<Boolean> fetchContentUnit(final long contentUnitId, final long chapterId) {
        return contentUnitObservable.fetch(contentUnitId, chapterId)
                .flatMap(new Function<ContentUnit, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final ContentUnit contentUnit) {
                        return Maybe.just(true);
                    }
                })
                .onErrorResumeWith(Maybe.just(false));
    }

    /**
     * When indexes is set, firstElement takes the cached lists and cancels before concat
     * subscribes to the fetchAll Maybe. That Maybe is still built, because
     * indexObservable.fetchAll is called while the arguments are evaluated. If fetchAll completes
     * empty, defaultIfEmpty supplies an empty list, so reconstruct finds no match and returns
     * false. Since defaultIfEmpty yields a Single, toMaybe converts it back.
     */
    private Maybe<List<List<SubjectIndex>>> fetchIndexes() {
        return Maybe.concat(
                indexes != null ? Maybe.just(indexes) : Maybe.empty(),
                indexObservable.fetchAll()
                        .doOnSuccess(new Consumer<List<List<SubjectIndex>>>() {
                            @Override
                            public void accept(final List<List<SubjectIndex>> lists) {
                                indexes = lists;
                            }
                        })
        )
                .firstElement()
                .defaultIfEmpty(new ArrayList<List<SubjectIndex>>())
                .toMaybe();
    }
}
