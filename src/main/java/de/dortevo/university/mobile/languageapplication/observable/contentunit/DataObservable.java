/*
 * Wraps blocking DAO calls for content units and their keywords in RxJava Maybes subscribed on the
 * io scheduler, so each query runs only when subscribed and off the caller's thread. Reads attach
 * keywords to the fetched unit, and store rewrites a unit's keyword set. Other methods list zipped
 * content URLs, map local file names back to units, and rebuild a subject, chapter and
 * content-unit tree from a flat list of units. The two DAOs are the only state and are fixed at
 * construction.
 */
package de.dortevo.university.mobile.languageapplication.observable.contentunit;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.ContentUnitDao;
import de.dortevo.university.mobile.languageapplication.data.dao.KeywordDao;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Keyword;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.tools.Assets;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    private final ContentUnitDao contentUnitDao;
    private final KeywordDao keywordDao;

    public DataObservable(
            final ContentUnitDao contentUnitDao,
            final KeywordDao keywordDao
    ) {
        this.contentUnitDao = contentUnitDao;
        this.keywordDao = keywordDao;
    }

    /**
     * Takes both DAOs from ApplicationDatabase lookups through Fi.get and delegates to the
     * two-argument constructor.
     */
    public DataObservable() {
        this(
                Fi.get(ApplicationDatabase.class).contentUnitDao(),
                Fi.get(ApplicationDatabase.class).keywordDao()
        );
    }

    /**
     * When the DAO finds no row and returns null, populateContentUnit skips it and fromCallable
     * completes the Maybe empty instead of emitting a value.
     */
    public Maybe<ContentUnit> fetch(final long id) {
        return Maybe.fromCallable(new Callable<ContentUnit>() {
            @Override
            public ContentUnit call() {
                final ContentUnit contentUnit = contentUnitDao.fetchById(id);
                populateContentUnit(contentUnit);
                return contentUnit;
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<ContentUnit> store(final ContentUnit contentUnit) {
        return Maybe.fromCallable(new Callable<ContentUnit>() {
            @Override
            public ContentUnit call() {
                // The old keywords are deleted before the unit and its current keywords are kept,
                // so keywords removed from the list do not remain. A null keywords list leaves the
                // unit with no keywords at all.
                keywordDao.deleteByContentUnitId(contentUnit.id);
                contentUnitDao.keep(contentUnit);
                if (contentUnit.keywords != null) {
                    for (Keyword keyword : contentUnit.keywords) {
                        keywordDao.keep(keyword);
                    }
                }
                return contentUnit;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Passes the DAO's list straight through; a null result would complete the Maybe empty.
     */
    public Maybe<List<String>> fetchAllZippedContentUrls() {
        return Maybe.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                return contentUnitDao.fetchAllZippedContentUrls();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Each file name is turned into a lookup mask by Assets.reversedOfflineAssetPathMask. Names
     * with no matching unit are skipped, so the result keeps input order but may be shorter. An
     * empty input emits an empty list rather than completing empty.
     */
    public Maybe<List<ContentUnit>> fetchAllForZippedContents(final List<String> localFileNames) {
        return Maybe.fromCallable(new Callable<List<ContentUnit>>() {
            @Override
            public List<ContentUnit> call() {
                final List<ContentUnit> contentUnits = new ArrayList<>();
                for (String localFileName : localFileNames) {
                    final ContentUnit contentUnit = contentUnitDao.fetchByZippedContentMask(Assets.reversedOfflineAssetPathMask(localFileName));
                    if (contentUnit != null) {
                        contentUnits.add(contentUnit);
                    }
                }
                return contentUnits;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The per-call caches mean each chapter and subject is queried once and the same instance is
     * reused, so children from many units collect on one object. A chapter lookup that returns
     * null is not cached, so it is queried again for every unit that points to it, and those units
     * are left out. For example, units A (chapter 5, index 2) and B (chapter 5, index 1) give one
     * chapter query, chapter 5 holding [B, A], one subject query, and that subject appearing once
     * in the result.
     */
    public Maybe<List<Subject>> reconstructToTopContentUnits(final List<ContentUnit> contentUnits) {
        return Maybe.fromCallable(new Callable<List<Subject>>() {
            @Override
            public List<Subject> call() {
                final List<Subject> subjects = new ArrayList<>();
                final Map<Long, Subject> subjectsCache = new HashMap<>();
                final Map<Long, Chapter> chaptersCache = new HashMap<>();
                final Comparator<Subject> subjectsComparator = new Comparator<Subject>() {
                    @Override
                    public int compare(final Subject o1, final Subject o2) {
                        return Integer.compare(o1.index, o2.index);
                    }
                };
                final Comparator<Chapter> chaptersComparator = new Comparator<Chapter>() {
                    @Override
                    public int compare(final Chapter o1, final Chapter o2) {
                        return Integer.compare(o1.index, o2.index);
                    }
                };
                final Comparator<ContentUnit> contentUnitsComparator = new Comparator<ContentUnit>() {
                    @Override
                    public int compare(final ContentUnit o1, final ContentUnit o2) {
                        return Integer.compare(o1.index, o2.index);
                    }
                };

                Subject subject;
                Chapter chapter;
                for (final ContentUnit contentUnit : contentUnits) {
                    // chapterId must be non-null, because the longValue call below would throw and
                    // the Maybe would report the error.
                    final Long chapterId = contentUnit.chapterId;
                    if (!chaptersCache.containsKey(chapterId)) {
                        chapter = contentUnitDao.fetchChapterById(chapterId.longValue());
                        if (chapter != null) {
                            chaptersCache.put(chapterId, chapter);
                        }
                    }
                    chapter = chaptersCache.get(chapterId);

                    if (chapter != null) {
                        if (chapter.contentUnits == null) {
                            chapter.contentUnits = new ArrayList<>();
                        }
                        // The contains check keeps a unit from being added twice (as judged by
                        // equals) when the input repeats it. The list is re-sorted by index after
                        // each insert.
                        if (!chapter.contentUnits.contains(contentUnit)) {
                            chapter.contentUnits.add(contentUnit);
                            Collections.sort(chapter.contentUnits, contentUnitsComparator);
                        }

                        final long subjectId = chapter.subjectId;
                        if (!subjectsCache.containsKey(subjectId)) {
                            subject = contentUnitDao.fetchSubjectById(subjectId);
                            if (subject != null) {
                                subjectsCache.put(subjectId, subject);
                                // A subject is added to the result only when it is first fetched,
                                // so each one appears once, and the list is re-sorted by index
                                // each time.
                                subjects.add(subject);
                                Collections.sort(subjects, subjectsComparator);
                            }
                        }
                        subject = subjectsCache.get(subjectId);

                        if (subject != null) {
                            if (subject.chapters == null) {
                                subject.chapters = new ArrayList<>();
                            }
                            // Each chapter is attached to its subject once, and the chapters stay
                            // ordered by index.
                            if (!subject.chapters.contains(chapter)) {
                                subject.chapters.add(chapter);
                                Collections.sort(subject.chapters, chaptersComparator);
                            }
                        }
                    }
                }

                return subjects;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Unlike store, this only keeps the unit row and leaves its stored keywords unchanged.
     */
    public Maybe<ContentUnit> edit(final ContentUnit contentUnit) {
        return Maybe.fromCallable(new Callable<ContentUnit>() {
            @Override
            public ContentUnit call() {
                contentUnitDao.keep(contentUnit);
                return contentUnit;
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<ContentUnit> delete(final ContentUnit contentUnit) {
        return Maybe.fromCallable(new Callable<ContentUnit>() {
            @Override
            public ContentUnit call() {
                // Emits the same object passed in after the DAO delete.
                contentUnitDao.delete(contentUnit);
                return contentUnit;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The null check covers fetchById finding nothing. Keywords are assigned onto the passed
     * object in place.
     */
    private void populateContentUnit(final ContentUnit contentUnit) {
        if (contentUnit != null) {
            contentUnit.keywords = keywordDao.fetchByContentUnitId(contentUnit.id);
        }
    }
}
