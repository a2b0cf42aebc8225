/*
 * Reads and writes subjects in the local database through the subject, chapter and content unit
 * DAOs, each operation wrapped in a lazy Maybe that runs on the io scheduler when subscribed. Two
 * methods join the three DAOs to build test id pairs: for a chapter they look for the first
 * content unit that ContentUnits.isTest accepts and record it, or null where there is none. Writes
 * emit the objects they were handed, and DAO exceptions reach the subscriber as errors. The DAOs
 * are set once in the constructor and shared by all methods.
 */
package de.dortevo.university.mobile.languageapplication.observable.subject;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.ChapterDao;
import de.dortevo.university.mobile.languageapplication.data.dao.ContentUnitDao;
import de.dortevo.university.mobile.languageapplication.data.dao.SubjectDao;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ChapterTestPair;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectTestPair;
import de.dortevo.university.mobile.languageapplication.data.tools.ContentUnits;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    private final SubjectDao subjectDao;
    private final ChapterDao chapterDao;
    private final ContentUnitDao contentUnitDao;

    public DataObservable(
            final SubjectDao subjectDao,
            final ChapterDao chapterDao,
            final ContentUnitDao contentUnitDao
    ) {
        this.subjectDao = subjectDao;
        this.chapterDao = chapterDao;
        this.contentUnitDao = contentUnitDao;
    }

    /**
     * Takes the three DAOs from the ApplicationDatabase returned by Fi.get, one call per DAO.
     */
    public DataObservable() {
        this(
                Fi.get(ApplicationDatabase.class).subjectDao(),
                Fi.get(ApplicationDatabase.class).chapterDao(),
                Fi.get(ApplicationDatabase.class).contentUnitDao()
        );
    }

    /**
     * A null list from the DAO completes empty; an empty list is emitted.
     */
    public Maybe<List<Subject>> fetchAll() {
        return Maybe
                .fromCallable(new Callable<List<Subject>>() {
                    @Override
                    public List<Subject> call() {
                        return subjectDao.fetchAll();
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * A null from fetchById ends the Maybe empty rather than with an error.
     */
    public Maybe<Subject> fetch(final long id) {
        return Maybe
                .fromCallable(new Callable<Subject>() {
                    @Override
                    public Subject call() {
                        return subjectDao.fetchById(id);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits one pair per chapter of every subject in the given language, not one per subject. Only
     * a chapter whose index is 11 is searched for a test; every other chapter, and an index-11
     * chapter without one, adds a pair with null chapter and content unit ids. Example: subject 3
     * with chapters indexed 10, 11 and 12, where the index-11 chapter has id 40 and holds test
     * unit 77, gives (3, null, null), (3, 40, 77), (3, null, null). A subject with no chapters
     * adds nothing.
     */
    public Maybe<List<SubjectTestPair>> fetchSubjectsTestIds(final String language) {
        return Maybe
                .fromCallable(new Callable<List<SubjectTestPair>>() {
                    @Override
                    public List<SubjectTestPair> call() {
                        List<SubjectTestPair> subjectTestPairs = new ArrayList<>();

                        List<Subject> subjects = subjectDao.fetchAllByLanguage(language);
                        for (Subject subject : subjects) {
                            // One chapter query per subject and one content unit query per
                            // index-11 chapter, all on the same io thread.
                            List<Chapter> chapters = chapterDao.fetchAllBySubjectId(subject.id);
                            for (Chapter chapter : chapters) {
                                // Tracks whether this chapter already produced a pair, so the
                                // fallback below adds one only when it did not.
                                boolean finalTestAdded = false;

                                if (chapter.index == 11) {
                                    List<ContentUnit> contentUnits = contentUnitDao.fetchByChapterId(chapter.id);
                                    for (ContentUnit contentUnit : contentUnits) {
                                        if (ContentUnits.isTest(contentUnit)) {
                                            subjectTestPairs.add(
                                                    new SubjectTestPair(
                                                            subject.id,
                                                            chapter.id,
                                                            contentUnit.id
                                                    )
                                            );
                                            finalTestAdded = true;
                                            // Stops at the first test in DAO order, so later tests
                                            // in the same chapter are ignored.
                                            break;
                                        }

                                    }
                                }

                                if (!finalTestAdded) {
                                    subjectTestPairs.add(
                                            new SubjectTestPair(
                                                    subject.id,
                                                    null,
                                                    null
                                            )
                                    );
                                }
                            }
                        }

                        return subjectTestPairs;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Unlike fetchSubjectsTestIds, every chapter of the subject is searched, whatever its index,
     * and each yields exactly one pair: its first test unit, or null. Example: chapter 5 with
     * units 8 (not a test), 9 and 10 (both tests) gives (5, 9); chapter 6 with no test gives (6,
     * null). If the DAO returns no chapters, the empty list is still emitted as a value.
     */
    public Maybe<List<ChapterTestPair>> fetchSubjectTestIds(final long id) {
        return Maybe
                .fromCallable(new Callable<List<ChapterTestPair>>() {
                    @Override
                    public List<ChapterTestPair> call() {
                        List<ChapterTestPair> chapterTestPairs = new ArrayList<>();

                        List<Chapter> chapters = chapterDao.fetchAllBySubjectId(id);
                        for (Chapter chapter : chapters) {
                            boolean finalTestAdded = false;

                            List<ContentUnit> contentUnits = contentUnitDao.fetchByChapterId(chapter.id);
                            for (ContentUnit contentUnit : contentUnits) {
                                if (ContentUnits.isTest(contentUnit)) {
                                    chapterTestPairs.add(
                                            new ChapterTestPair(
                                                    chapter.id,
                                                    contentUnit.id
                                            )
                                    );
                                    finalTestAdded = true;
                                    break;
                                }

                            }

                            if (!finalTestAdded) {
                                chapterTestPairs.add(
                                        new ChapterTestPair(
                                                chapter.id,
                                                null
                                        )
                                );
                            }
                        }

                        return chapterTestPairs;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Each subject is kept in its own DAO call, so if one throws, the subjects before it stay
     * written and the subscriber gets the error. Emits the same list it was given; an empty list
     * is emitted as is.
     */
    public Maybe<List<Subject>> storeAll(final List<Subject> subjects) {
        return Maybe
                .fromCallable(new Callable<List<Subject>>() {
                    @Override
                    public List<Subject> call() {
                        for (Subject subject : subjects) {
                            subjectDao.keep(subject);
                        }

                        return subjects;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits the argument itself after keep returns.
     */
    public Maybe<Subject> store(final Subject subject) {
        return Maybe
                .fromCallable(new Callable<Subject>() {
                    @Override
                    public Subject call() {
                        subjectDao.keep(subject);
                        return subject;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Echoes the deleted subject back; a DAO exception becomes an error instead.
     */
    public Maybe<Subject> delete(final Subject subject) {
        return Maybe
                .fromCallable(new Callable<Subject>() {
                    @Override
                    public Subject call() {
                        subjectDao.delete(subject);
                        return subject;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits true whenever the DAO call returns, so false is never emitted; a failure arrives as an
     * error.
     */
    public Maybe<Boolean> resetUpdatedAt() {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        subjectDao.resetUpdatedAt();
                        return true;
                    }
                })
                .subscribeOn(Schedulers.io());
    }
}
