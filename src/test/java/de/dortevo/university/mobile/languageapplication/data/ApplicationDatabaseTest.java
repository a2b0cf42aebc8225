/*
 * Exercises the Room database the app gets from Fi: the schema version on a fresh install,
 * switching to another database file and back, and round trips through the DAOs for users and
 * offline login, languages, subjects, chapters and content units, scores and LRS progress, virtual
 * money and avatar items. Every test body runs through io(), which blocks the test thread until
 * the body finishes on Schedulers.io(). Before each test the shared db field is set and a
 * signed-up user u1 is kept, so the rows the tests store belong to an existing user.
 */
package de.dortevo.university.mobile.languageapplication.data;

import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed;
import de.dortevo.university.mobile.languageapplication.data.entity.RegistrableUser;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectChapterTestItem;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarItemDressed;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarItemPurchased;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.DataObservable;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.observers.TestObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.jalvavo.instancefactory.Fi;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The database as the app reaches it (Fi.get), created on a fresh install, and a round trip through the DAOs of
 * each group the app uses.
 */
public class ApplicationDatabaseTest extends AppTestCase {
    /**
     * Milliseconds in one day, 86,400,000; used to place failure times relative to now.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Set in openDatabase and read by the tests, always from inside io(), after blockingAwait has
     * returned.
     */
    private ApplicationDatabase db;
    private User user;

    @Before
    public void openDatabase() {
        io(() -> {
            db = Fi.get(ApplicationDatabase.class);
            user = new User("u1", "anna", null, User.SIGNED_UP, "token", "refresh", true);
            db.userDao().keep(user);
        });
    }

    @Test
    public void freshInstallIsCurrentVersionAndFiFollowsTheChosenFile() {
        io(() -> {
            // Must equal the version ApplicationDatabase declares, so a new schema version means
            // changing this number.
            assertEquals(94, db.getOpenHelper().getWritableDatabase().getVersion());
            // With a file name set, Fi hands out a different instance backed by that file, and
            // that file has no active user yet.
            ApplicationDatabase.changeDatabase("spot.application.db");
            try {
                assertNotSame(db, Fi.get(ApplicationDatabase.class));
                assertNull(Fi.get(ApplicationDatabase.class).userDao().fetchActive());
            } finally {
                ApplicationDatabase.changeDatabase(null);
                ApplicationDatabase.deleteDatabase("spot.application.db");
            }
            assertSame(db, Fi.get(ApplicationDatabase.class));
        });
    }

    @Test
    public void usersAndOfflineAuthentication() {
        io(() -> {
            User anonymous = new User("u2", "guest", null, User.ANONYMOUS, null, null, true);
            db.userDao().keep(anonymous);
            // Keeping u1 again with a new username replaces its row. The count stays 2, the
            // username lookup finds u1 under the new name, and u2 stays the active user.
            db.userDao().deactivateExcept("u2");
            db.userDao().keep(new User("u1", "anna2", null, User.SIGNED_UP, "token", "refresh", false));
            assertEquals(2, db.userDao().fetchCount());
            assertEquals("u1", db.userDao().fetchByUsername("anna2").userId);
            assertEquals("u2", db.userDao().fetchActive().userId);

            User anna = db.userDao().fetch("u1");
            DataObservable authentication = new DataObservable();
            // A password and a secret code are stored for the user. Login by name and password
            // returns the user, or null on a wrong password. Login by code needs the code alone.
            authentication.storePasswordInUserOfflineAuthentication(anna, "secret").blockingGet();
            authentication.storeSecretCodeInUserOfflineAuthentication(anna, "1234").blockingGet();
            assertEquals("u1", authentication.login(new RegistrableUser("anna2", "secret")).blockingGet().userId);
            assertNull(authentication.login(new RegistrableUser("anna2", "wrong")).blockingGet());
            assertEquals("u1", authentication.login("1234").blockingGet().userId);

            db.userDao().delete(anna);
            // Deleting the user also leaves no offline authentication row for it.
            assertNull(db.userOfflineAuthenticationDao().fetchByUser("u1"));
        });
    }

    @Test
    public void languagesSubjectsChaptersAndContentUnits() {
        io(() -> {
            Date date = new Date(1_700_000_000_000L);
            // the parsers give every language id 0
            new de.dortevo.university.mobile.languageapplication.observable.language.DataObservable().storeAll(Arrays.asList(
                    new Language(0, "English", "en", "en", "English", date),
                    new Language(0, "German", "de", "de", "Deutsch", date))).blockingGet();
            // Both languages are stored even though both arrive with id 0.
            assertEquals(2, db.languageDao().fetchCount());
            db.subjectDao().keep(new Subject(7, 0, "Old", "en", null, null, date, date, date));
            // Keeping a subject with the same id 7 replaces the first one, so fetchById returns
            // the title "English".
            db.subjectDao().keep(new Subject(7, 0, "English", "en", null, null, date, date, date));
            db.chapterDao().keep(new Chapter(12, 2, 7, "Second", null, null, date, date, date));
            // Chapter 12 (position 2) is kept before chapter 11 (position 1), yet the fetch
            // returns "First" first, so the order of the results is not the order of insertion.
            db.chapterDao().keep(new Chapter(11, 1, 7, "First", null, null, date, date, date));
            // Unit 100 belongs to chapter 11 and has type TEST; the LIKE mask "%/100.zip" below
            // matches the end of its zipped content URL.
            db.contentUnitDao().keep(new ContentUnit(100, 11L, 0, "Test", "TEST", null, null, null, null, null,
                    "https://cdn/100.zip", 10, null, date));

            assertEquals("English", db.subjectDao().fetchById(7).title);
            assertEquals(date, db.subjectDao().fetchAllByLanguage("en").get(0).updatedAt);
            List<Chapter> chapters = db.chapterDao().fetchAllBySubjectId(7);
            assertEquals("First", chapters.get(0).title);
            assertEquals(2, chapters.size());
            assertEquals("Test", db.contentUnitDao().fetchByZippedContentMask("%/100.zip").title);
            List<SubjectChapterTestItem> tests = db.subjectDao().fetchAllSubjectChapterTestItems("en", 1);
            // The single TEST unit in subject 7 (language en) comes back as one item with testId
            // 100.
            assertEquals(1, tests.size());
            assertEquals(100, tests.get(0).testId);
        });
    }

    @Test
    public void scoresAndProgress() {
        io(() -> {
            Date date = new Date();
            // This unit has no chapter and is stored only so that scores can refer to unit 100.
            db.contentUnitDao().store(new ContentUnit(100, null, 0, "Unit", "LESSON", null, null, null, null, null,
                    null, 0, null, date));
            de.dortevo.university.mobile.languageapplication.observable.score.DataObservable scores =
                    new de.dortevo.university.mobile.languageapplication.observable.score.DataObservable();
            scores.store(new Score("u1", 100, 0.8, 0)).blockingGet();
            scores.store(new Score("u1", 100, 0.9, 2)).blockingGet();
            // A second score for the same user and unit replaces the first: the count stays 1 and
            // the calculated value is 2.
            assertEquals(2, db.scoreDao().fetchByUserIdAndContentUnitId("u1", 100).calculated);
            assertEquals(1, db.scoreDao().fetchCount());

            // store returns the new row id. Fetching by user and updatedAt finds the same row, and
            // mapHeaders parses the headers JSON, so "a" maps to "b".
            long id = db.lrsProgressDao().store(new LrsProgress("u1", "POST", "{\"a\":\"b\"}", "/xAPI", "{}", date));
            LrsProgress progress = db.lrsProgressDao().fetchByUserIdAndUpdatedAt("u1", date);
            assertEquals(id, progress.id);
            assertEquals("b", progress.mapHeaders().get("a"));

            long now = date.getTime();
            // Four failures are stored: 1 hour, 3 days, 10 days and 40 days before now.
            for (long failedAt : new long[]{now - 3600_000L, now - 3 * DAY, now - 10 * DAY, now - 40 * DAY}) {
                db.lrsProgressFailedDao().store(new LrsProgressFailed("u1", "POST", "{}", "/xAPI", "{}", "500",
                        new Date(failedAt), new Date(failedAt)));
            }
            // Only the 1-hour failure lies after now − 1 day.
            assertEquals(1, db.lrsProgressFailedDao().fetchAllAfter(new Date(now - DAY)).size());
            // The newer bound comes first. Between 1 and 7 days ago only the 3-day failure falls.
            assertEquals(now - 3 * DAY, db.lrsProgressFailedDao()
                    .fetchAllBetween(new Date(now - DAY), new Date(now - 7 * DAY)).get(0).failedAt.getTime());
            // Only the 40-day failure lies before now − 30 days.
            assertEquals(1, db.lrsProgressFailedDao().fetchAllBefore(new Date(now - 30 * DAY)).size());
            assertEquals(4, db.lrsProgressFailedDao().fetchByUserId("u1").size());
        });
    }

    @Test
    public void virtualMoneyEmitsOnChange() {
        io(() -> {
            // test() subscribes before any money row exists, so each later store can be seen as an
            // emission.
            TestObserver<VirtualMoney> money =
                    new de.dortevo.university.mobile.languageapplication.observable.virtualmoney.DataObservable()
                            .fetchObservable(user).test();
            db.virtualMoneyDao().store(new VirtualMoney("u1", 5));
            money.awaitCount(1);
            db.virtualMoneyDao().store(new VirtualMoney("u1", 7));
            double last = 5;
            // Polls up to 50 × 100 ms (5 s) until the latest emission holds 7. Earlier emissions
            // may still carry 5, so only the last value is read. The sleep in the for's update
            // part is allowed because an Action may throw.
            for (int i = 0; i < 50 && last != 7; i++, Thread.sleep(100)) {
                last = money.values().get(money.values().size() - 1).value;
            }
            money.dispose();
            // The delta of 0 makes the comparison exact.
            assertEquals(7, last, 0);
        });
    }

    @Test
    public void avatarItems() {
        io(() -> {
            db.userAvatarItemPurchasedDao().store(new UserAvatarItemPurchased("u1", 10));
            db.userAvatarItemPurchasedDao().store(new UserAvatarItemPurchased("u1", 11));
            db.userAvatarItemDressedDao().store(new UserAvatarItemDressed("u1", 10));
            db.userAvatarItemDressedDao().deleteByUserIdAndItemId("u1", 10);

            // Both purchases are kept; removing the dressed item leaves no dressed row, so the
            // fetch returns null.
            assertEquals(2, db.userAvatarItemPurchasedDao().fetchAllByUserId("u1").size());
            assertNull(db.userAvatarItemDressedDao().fetchByUserIdAndItemId("u1", 10));
        });
    }

    /** Room refuses the main thread (the test's thread here): the app reaches it on Schedulers.io() as well. */
    private static void io(Action body) {
        // blockingAwait returns false on a 30 s timeout, which fails the assertTrue; an exception
        // thrown in the body is rethrown here on the test thread.
        assertTrue(Completable.fromAction(body).subscribeOn(Schedulers.io()).blockingAwait(30, TimeUnit.SECONDS));
    }
}
