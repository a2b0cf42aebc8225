/*
 * Before each test, stores one failed lesson-result upload for the signed-in student through
 * LrsObservable. Each test opens the retry screen, presses Retry next to the "1 items" row and
 * confirms. The first test expects the backend to receive the score for lesson 111 and the failed
 * store to be emptied. The second test makes the proxy requests fail and expects no score, one
 * stored failure and the row still shown.
 */
package de.dortevo.university.mobile.languageapplication.ui.retrylrsprogressfailed;

import android.app.Activity;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import java.util.Date;
import org.jalvavo.instancefactory.Fi;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Lesson results whose upload failed today are sent again from the retry screen (tall screen: five groups). */
@Config(qualifiers = "h1600dp")
public class RetryLrsProgressFailedActivityTest extends StudentTestCase {
    @Before
    public void aFailedUpload() {
        // Both date fields are given the same moment.
        Date now = new Date();
        await(Fi.get(LrsObservable.class).store(new LrsProgressFailed(user.userId, "POST",
                "{\"Authorization\":\"Bearer " + user.accessToken + "\",\"Content-Type\":\"application/json\"}",
                backend.getRootUrl() + "/lrsproxy/lrs/data/xAPI/statements?lesson_id=111",
                "{\"result\":{\"completion\":true,\"score\":{\"scaled\":1.0}}}", "timeout", now, now)));
    }

    @Test
    public void aFailedUploadIsSentAgain() {
        Activity retry = start(RetryLrsProgressFailedActivity.class, intent(RetryLrsProgressFailedActivity.class), 3);
        clickNextTo(retry, "1 items", "Retry");
        confirm();
        // The test waits for both conditions, since the score can arrive before the failed entry
        // is removed.
        until(60, () -> !backend.scores().isEmpty() && Fi.get(LrsObservable.class).fetchAllFailed().blockingGet().isEmpty());
        assertEquals(111, backend.scores().get(0).contentUnitId);
        assertTrue(await(Fi.get(LrsObservable.class).fetchAllFailed()).isEmpty());
    }

    @Test
    public void anUploadThatFailsAgainStaysFailed() {
        // Requests to the proxy path fail, so the resend fails too.
        backend.failRequests("/lrsproxy/");
        Activity retry = start(RetryLrsProgressFailedActivity.class, intent(RetryLrsProgressFailedActivity.class), 3);
        clickNextTo(retry, "1 items", "Retry");
        confirm();
        idle(3);
        assertTrue(backend.scores().isEmpty());
        assertEquals(1, await(Fi.get(LrsObservable.class).fetchAllFailed()).size());
        assertShows(retry, "1 items");
    }
}
