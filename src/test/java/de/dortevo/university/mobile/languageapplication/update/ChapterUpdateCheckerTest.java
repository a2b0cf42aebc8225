/*
 * Checks that ChapterUpdateChecker, after signing in with the inherited backend, reports no
 * updates for the stored chapters of id 1. Once one stored chapter is overwritten with changed
 * dates, it must report updates available and list exactly that chapter as to be updated, with
 * nothing to add or remove. The test subscribes to the checker's status and differences streams
 * before calling check and collects their emissions into lists. It then polls the status list with
 * await until a final status arrives.
 */
package de.dortevo.university.mobile.languageapplication.update;

import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.chapter.DataObservable;
import de.dortevo.university.mobile.languageapplication.download.OnlineUser;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The course's stored chapters compared with the server's, as the main and downloads screens check them. */
public class ChapterUpdateCheckerTest extends AppTestCase {

    @Test
    public void aChapterChangedOnTheServerIsReportedForUpdateAndAnUnchangedCourseIsNot() throws Exception {
        OnlineUser.signIn(backend);
        List<Chapter> stored = Fi.get(ChapterObservable.class).fetchAll(1).blockingGet();
        ChapterUpdateChecker checker = Fi.get(ChapterUpdateChecker.class);
        // A copy-on-write list lets the subscription callbacks append while the test thread reads
        // the last element.
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        List<ChaptersUpdateDifference> differences = new CopyOnWriteArrayList<>();
        checker.status.subscribe(statuses::add);
        checker.differences.subscribe(differences::add);

        // Uses the same id 1 as fetchAll, so the checker compares against the chapters just read.
        checker.check(1);
        await(statuses);
        assertEquals(ChapterUpdateStatus.STATUS_UPDATES_NOT_AVAILABLE, (int) statuses.get(statuses.size() - 1));

        // the local copy of "Numbers" is older than the server's
        Chapter numbers = stored.get(1);
        // blockingGet waits until the altered chapter is stored, so the next check already sees
        // it.
        Fi.get(DataObservable.class).store(new Chapter(numbers.id, numbers.index, numbers.subjectId, numbers.title,
                numbers.section, numbers.iconUrl, new Date(0), numbers.remoteChildrenUpdatedAt, new Date())).blockingGet();
        // Without clearing, the terminal status of the first check would end the next wait at once
        // and be read as its result.
        statuses.clear();
        checker.check(1);
        await(statuses);

        assertEquals(ChapterUpdateStatus.STATUS_UPDATES_AVAILABLE, (int) statuses.get(statuses.size() - 1));
        // differences is never cleared, so index 0 is the first difference emitted since
        // subscribing.
        ChaptersUpdateDifference difference = differences.get(0);
        assertEquals(1, difference.toBeUpdated.size());
        assertEquals(numbers.id, difference.toBeUpdated.get(0).id);
        assertTrue(difference.toBeAdded.isEmpty() && difference.toBeRemoved.isEmpty());
    }

    /**
     * Polls at most 200 times 50 ms, about 10 seconds. It stops on any status numerically at or
     * above STATUS_UPDATES_AVAILABLE, or on STATUS_ERROR, and returns without failing on timeout.
     */
    private static void await(List<Integer> statuses) throws InterruptedException {
        for (int i = 0; i < 200 && (statuses.isEmpty() || statuses.get(statuses.size() - 1) < ChapterUpdateStatus.STATUS_UPDATES_AVAILABLE
                && statuses.get(statuses.size() - 1) != ChapterUpdateStatus.STATUS_ERROR); i++) {
            Thread.sleep(50);
        }
    }
}
