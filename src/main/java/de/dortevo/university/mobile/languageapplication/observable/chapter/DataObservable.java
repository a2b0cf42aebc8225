/*
 * Wraps the chapter, content-unit, keyword and latest-chapter DAO calls in RxJava Maybe sources
 * that run on the IO scheduler, and only once subscribed. Reads go through populateChapter, which
 * attaches each chapter's content units and each unit's keywords, so fetched chapters come back as
 * a full tree. store writes that tree back in chapter, unit, keyword order. When a callable
 * returns null its Maybe completes empty, and this is how a missing chapter or a missing
 * latest-chapter record shows up. An exception from a DAO reaches the subscriber as an error.
 */
package de.dortevo.university.mobile.languageapplication.observable.chapter;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.ChapterDao;
import de.dortevo.university.mobile.languageapplication.data.dao.ContentUnitDao;
import de.dortevo.university.mobile.languageapplication.data.dao.KeywordDao;
import de.dortevo.university.mobile.languageapplication.data.dao.LatestUserChapterDao;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Keyword;
import de.dortevo.university.mobile.languageapplication.data.entity.LatestUserChapter;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    /**
     * The DAOs are fixed at construction, and each Maybe below uses them when it runs, not when it
     * is built.
     */
    private final ChapterDao chapterDao;
    private final ContentUnitDao contentUnitDao;
    private final LatestUserChapterDao latestUserChapterDao;
    private final KeywordDao keywordDao;

    /**
     * This is the main constructor, and the no-argument constructor delegates to it.
     */
    public DataObservable(
            final ChapterDao chapterDao,
            final ContentUnitDao contentUnitDao,
            final LatestUserChapterDao latestUserChapterDao,
            final KeywordDao keywordDao
    ) {
        this.chapterDao = chapterDao;
        this.contentUnitDao = contentUnitDao;
        this.latestUserChapterDao = latestUserChapterDao;
        this.keywordDao = keywordDao;
    }

    /**
     * Calls Fi.get(ApplicationDatabase.class) once for each DAO and passes the four DAOs to the
     * main constructor.
     */
    public DataObservable() {
        this(
                Fi.get(ApplicationDatabase.class).chapterDao(),
                Fi.get(ApplicationDatabase.class).contentUnitDao(),
                Fi.get(ApplicationDatabase.class).latestUserChapterDao(),
                Fi.get(ApplicationDatabase.class).keywordDao()
        );
    }

    /**
     * Emits every chapter with its content units and keywords attached. Each chapter costs one
     * content-unit query plus one keyword query per unit, so three chapters of two units each make
     * 1 + 3 + 6 = 10 DAO calls.
     */
    public Maybe<List<Chapter>> fetchAll() {
        return Maybe
                .fromCallable(new Callable<List<Chapter>>() {
                    @Override
                    public List<Chapter> call() {
                        List<Chapter> chapters = chapterDao.fetchAll();
                        for (Chapter chapter : chapters) {
                            populateChapter(chapter);
                        }
                        return chapters;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Works like fetchAll but is limited to the chapters the DAO returns for subjectId; subjectId
     * is captured here and read only when the Maybe is subscribed.
     */
    public Maybe<List<Chapter>> fetchAll(long subjectId) {
        return Maybe
                .fromCallable(new Callable<List<Chapter>>() {
                    @Override
                    public List<Chapter> call() {
                        List<Chapter> chapters = chapterDao.fetchAllBySubjectId(subjectId);
                        for (Chapter chapter : chapters) {
                            populateChapter(chapter);
                        }
                        return chapters;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    public Maybe<Chapter> fetch(long id) {
        return Maybe
                .fromCallable(new Callable<Chapter>() {
                    @Override
                    public Chapter call() {
                        // fetchById may return null. populateChapter skips null, and returning
                        // null makes the Maybe complete empty instead of emitting.
                        Chapter chapter = chapterDao.fetchById(id);
                        populateChapter(chapter);
                        return chapter;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Writes the chapter first, then each content unit, then each unit's keywords, skipping null
     * lists, and emits the same chapter object after all writes. A failing keep stops the loops
     * and errors the Maybe, while the writes made before it stay in place.
     */
    public Maybe<Chapter> store(Chapter chapter) {
        return Maybe
                .fromCallable(new Callable<Chapter>() {
                    @Override
                    public Chapter call() {
                        chapterDao.keep(chapter);
                        if (chapter.contentUnits != null) {
                            for (ContentUnit contentUnit : chapter.contentUnits) {
                                contentUnitDao.keep(contentUnit);
                                if (contentUnit.keywords != null) {
                                    for (Keyword keyword : contentUnit.keywords) {
                                        keywordDao.keep(keyword);
                                    }
                                }
                            }
                        }
                        return chapter;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Stores only the chapter rows through chapterDao.keep; unlike store, it does not write the
     * chapters' content units or keywords.
     */
    public Maybe<List<Chapter>> storeAll(List<Chapter> chapters) {
        return Maybe
                .fromCallable(new Callable<List<Chapter>>() {
                    @Override
                    public List<Chapter> call() {
                        for (Chapter chapter : chapters) {
                            chapterDao.keep(chapter);
                        }
                        return chapters;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Looks up the latest-chapter record by subject.id and user.userId, and completes empty when
     * there is none. When a record exists, the chapter comes back without populateChapter, so its
     * content units are not loaded here.
     */
    public Maybe<Chapter> fetchLatest(User user, Subject subject) {
        return Maybe
                .fromCallable(new Callable<Chapter>() {
                    @Override
                    public Chapter call() {
                        LatestUserChapter latestUserChapter = latestUserChapterDao
                                .fetchBySubjectAndUser(subject.id, user.userId);
                        return latestUserChapter != null
                                ? chapterDao.fetchById(latestUserChapter.chapterId)
                                : null;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Records chapter as the user's latest for subject and emits the same chapter. user, subject
     * and chapter must be non-null, because their ids are read inside the callable and a null
     * turns into an error.
     */
    public Maybe<Chapter> storeLatest(User user, Subject subject, Chapter chapter) {
        return Maybe
                .fromCallable(new Callable<Chapter>() {
                    @Override
                    public Chapter call() {
                        latestUserChapterDao.store(
                                new LatestUserChapter(
                                        user.userId,
                                        subject.id,
                                        chapter.id
                                )
                        );
                        return chapter;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Deletes the chapter row and emits the object that was passed in; no content units or
     * keywords are removed here.
     */
    public Maybe<Chapter> delete(Chapter chapter) {
        return Maybe
                .fromCallable(new Callable<Chapter>() {
                    @Override
                    public Chapter call() {
                        chapterDao.delete(chapter);
                        return chapter;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Loads every chapter and scans for one whose id equals chapter.id. On a match it emits the
     * argument, not the stored row; otherwise null makes the Maybe complete empty.
     */
    public Maybe<Chapter> exists(Chapter chapter) {
        return Maybe
                .fromCallable(new Callable<Chapter>() {
                    @Override
                    public Chapter call() {
                        List<Chapter> chapters = chapterDao.fetchAll();
                        for (Chapter item : chapters) {
                            if (chapter.id == item.id) {
                                return chapter;
                            }
                        }
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits true once chapterDao.resetUpdatedAt returns. A DAO exception surfaces as an error, so
     * false is never emitted.
     */
    public Maybe<Boolean> resetUpdatedAt() {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        chapterDao.resetUpdatedAt();
                        return true;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Overwrites chapter.contentUnits with the units stored for chapter.id, and each unit's
     * keywords with those stored for its id. A null chapter is left alone so that fetch can pass a
     * missing row through.
     */
    private void populateChapter(final Chapter chapter) {
        if (chapter != null) {
            chapter.contentUnits = this.contentUnitDao.fetchByChapterId(chapter.id);
            if (chapter.contentUnits != null) {
                for (ContentUnit contentUnit : chapter.contentUnits) {
                    contentUnit.keywords = this.keywordDao.fetchByContentUnitId(contentUnit.id);
                }
            }
        }
    }
}
