/*
 * Checks whether the chapters stored locally for one subject differ from those the API offers. It
 * reports progress as ChapterUpdateStatus codes on status and, when differences exist, a
 * ChaptersUpdateDifference on differences. check() first resolves the active user's active subject
 * and then calls check(long), which stores the subject id and runs a pipeline: local chapters
 * first, then API chapters, then a comparison of both lists. Every subscription goes into one
 * CompositeDisposable, which dispose() clears while resetting the stored subject id, so the
 * checker can be reused for a later check.
 */
package de.dortevo.university.mobile.languageapplication.update;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Dates;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class ChapterUpdateChecker {
    private final UserObservable userObservable;
    private final SubjectObservable subjectObservable;
    private final ChapterObservable chapterObservable;
    private final AssetsObservable assetsObservable;

    /**
     * Carries progress codes from ChapterUpdateStatus; a PublishSubject only delivers to
     * subscribers present at emission time, so listeners must subscribe before calling check.
     */
    public final PublishSubject<Integer> status;
    /**
     * Emits one ChaptersUpdateDifference for each check that finds at least one chapter to add,
     * update or remove, right after status reports STATUS_UPDATES_AVAILABLE.
     */
    public final PublishSubject<ChaptersUpdateDifference> differences;

    private final CompositeDisposable compositeDisposable;

    /**
     * Holds the subject of the running or last check; the pipeline and getSubjectId() both read
     * it, and it is 0 after dispose().
     */
    private long subjectId;


    public ChapterUpdateChecker(
            final UserObservable userObservable,
            final SubjectObservable subjectObservable,
            final ChapterObservable chapterObservable,
            final AssetsObservable assetsObservable
    ) {
        this.userObservable = userObservable;
        this.subjectObservable = subjectObservable;
        this.chapterObservable = chapterObservable;
        this.assetsObservable = assetsObservable;

        status = PublishSubject.create();
        differences = PublishSubject.create();
        compositeDisposable = new CompositeDisposable();

        status.onNext(ChapterUpdateStatus.STATUS_IDLE);
    }

    public ChapterUpdateChecker() {
        this(
                Fi.get(UserObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(ChapterObservable.class),
                Fi.get(AssetsObservable.class)
        );
    }


    public void dispose() {
        // clear() disposes the running subscriptions but, unlike dispose(), keeps the container
        // usable for later checks.
        compositeDisposable.clear();
        subjectId = 0;
    }

    public long getSubjectId() {
        return subjectId;
    }


    /**
     * Resolves the subject to check from the active user; if either lookup completes without a
     * value or fails, the result is STATUS_ERROR and subjectId is left unchanged.
     */
    public void check() {
        status.onNext(ChapterUpdateStatus.STATUS_FETCHING_ACTIVE_SUBJECT);

        compositeDisposable.add(
            userObservable.fetchActive()
                .flatMap((Function<User, MaybeSource<Subject>>) user -> subjectObservable.fetchActiveFor(user))
                .subscribe(
                        subject -> check(subject.id),
                        throwable -> status.onNext(ChapterUpdateStatus.STATUS_ERROR),
                        () -> status.onNext(ChapterUpdateStatus.STATUS_ERROR)
                )
        );
    }

    public void check(final long subjectId) {
        // Must be stored before the pipeline starts, since the pipeline reads this field rather
        // than a parameter.
        this.subjectId = subjectId;

        retrieveChapterListDifferences();
    }


    /**
     * Without local chapters the API is never queried and the check ends in STATUS_ERROR; the same
     * happens when the API yields an empty list or none. Otherwise both lists go to
     * compareChapterListDifferences.
     */
    private void retrieveChapterListDifferences() {
        status.onNext(ChapterUpdateStatus.STATUS_FETCHING_FROM_DATA);

        // Each stage passes only one list downstream, so both lists are kept here for the final
        // consumer.
        AtomicReference<List<Chapter>> atomicChaptersApi = new AtomicReference<>();
        AtomicReference<List<Chapter>> atomicChaptersData = new AtomicReference<>();

        compositeDisposable.add(
                chapterObservable.fetchAllFromData(subjectId)
                        .defaultIfEmpty(new ArrayList<>())
                        .toMaybe()
                        .flatMap(new Function<List<Chapter>, MaybeSource<List<Chapter>>>() {
                            @Override
                            public MaybeSource<List<Chapter>> apply(final List<Chapter> chapters) {
                                atomicChaptersData.set(chapters);

                                if (!chapters.isEmpty()) {
                                    status.onNext(ChapterUpdateStatus.STATUS_FETCHING_FROM_API);

                                    return chapterObservable.fetchAllFromApi(subjectId);
                                } else {
                                    // Skips the API call; the empty Maybe is replaced by an empty
                                    // list further down, which makes the final consumer report
                                    // STATUS_ERROR.
                                    return Maybe.empty();
                                }
                            }
                        })
                        .defaultIfEmpty(new ArrayList<>())
                        .toMaybe()
                        .flatMap(new Function<List<Chapter>, MaybeSource<List<Chapter>>>() {
                            @Override
                            public MaybeSource<List<Chapter>> apply(final List<Chapter> chaptersApi) {
                                // Reached on every path without an error, so the consumer below
                                // never reads null here.
                                atomicChaptersApi.set(chaptersApi);

                                return Maybe.just(chaptersApi);
                            }
                        })
                        .defaultIfEmpty(new ArrayList<>())
                        .subscribe(
                                new Consumer<List<Chapter>>() {
                                    @Override
                                    public void accept(final List<Chapter> chapters) {
                                        // An empty API list counts as failure even when local
                                        // chapters exist, so no removals are reported in that
                                        // case.
                                        if (atomicChaptersApi.get().size() > 0) {
                                            status.onNext(ChapterUpdateStatus.STATUS_COMPARING);

                                            compareChapterListDifferences(
                                                    atomicChaptersApi.get(),
                                                    atomicChaptersData.get()
                                            );
                                        } else {
                                            status.onNext(ChapterUpdateStatus.STATUS_ERROR);
                                        }
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        status.onNext(ChapterUpdateStatus.STATUS_ERROR);
                                    }
                                }
                        )
        );
    }

    /**
     * Matches chapters by id with nested loops, O(n·m). Example: API ids 1, 2, 3 against local ids
     * 2, 3, 4 give 1 to add and 4 to remove, while 2 and 3 are updated only if their timestamps
     * call for it.
     */
    private void compareChapterListDifferences(
            final List<Chapter> chaptersApi,
            final List<Chapter> chaptersData
    ) {
        List<Chapter> toBeAdded = new ArrayList<>();
        List<Chapter> toBeUpdated = new ArrayList<>();
        List<Chapter> toBeRemoved = new ArrayList<>();

        boolean dataChapterFound;
        boolean shouldBeUpdated;
        for (Chapter apiChapter: chaptersApi) {
            dataChapterFound = false;
            shouldBeUpdated = false;
            for (Chapter dataChapter : chaptersData) {
                if (apiChapter.id == dataChapter.id) {
                    // Because && binds tighter than ||, the last two groups form a single clause:
                    // exactly one side has remoteUpdatedAt. Children timestamps count only when
                    // both sides have one, so a missing remoteChildrenUpdatedAt on one side alone
                    // marks nothing outdated.
                    dataChapterFound = true;
                    // outdated if timestamps differ, or if only one side has an update timestamp
                    shouldBeUpdated = (
                            (apiChapter.remoteChildrenUpdatedAt != null)
                                    && (dataChapter.remoteChildrenUpdatedAt != null)
                                    && (Dates.compare(
                                            apiChapter.remoteChildrenUpdatedAt,
                                            dataChapter.remoteChildrenUpdatedAt
                                    ) != 0)
                    ) || (
                            (apiChapter.remoteUpdatedAt != null)
                                    && (dataChapter.remoteUpdatedAt != null)
                                    && (Dates.compare(
                                            apiChapter.remoteUpdatedAt,
                                            dataChapter.remoteUpdatedAt
                                    ) != 0)
                    ) || (
                            (apiChapter.remoteUpdatedAt != null)
                                    || (dataChapter.remoteUpdatedAt != null)
                    ) && (
                            (apiChapter.remoteUpdatedAt == null)
                                    || (dataChapter.remoteUpdatedAt == null)
                    );

                    // Only the first local chapter with a matching id is compared.
                    break;
                }
            }

            // Both added and updated entries are taken from the API list, so they carry the API's
            // values.
            if (!dataChapterFound) {
                toBeAdded.add(apiChapter);
            } else if (shouldBeUpdated) {
                toBeUpdated.add(apiChapter);
            }
        }

        boolean apiChapterFound;
        // continue out moves to the next local chapter as soon as a match is found, so only
        // unmatched ones fall through to removal.
        out:
        for (Chapter dataChapter: chaptersData) {
            apiChapterFound = false;
            for (Chapter apiChapter : chaptersApi) {
                if (apiChapter.id == dataChapter.id) {
                    apiChapterFound = true;

                    continue out;
                }
            }

            if (!apiChapterFound) {
                toBeRemoved.add(dataChapter);
            }
        }

        // Only a non-empty difference is published; its status is emitted first, so status
        // listeners see UPDATES_AVAILABLE before the difference arrives.
        if (
               (toBeAdded.size() == 0)
            && (toBeUpdated.size() == 0)
            && (toBeRemoved.size() == 0) 
        ) {
            status.onNext(ChapterUpdateStatus.STATUS_UPDATES_NOT_AVAILABLE);
        } else {
            status.onNext(ChapterUpdateStatus.STATUS_UPDATES_AVAILABLE);

            differences.onNext(
                    new ChaptersUpdateDifference(
                            toBeAdded,
                            toBeUpdated,
                            toBeRemoved
                    )
            );
        }
    }
}
