/*
 * Stores one LRS progress entry for an anonymous user, then runs LrsProgressUploader twice. In the
 * first run the scores endpoint fails, so the run ends with errors, the entry is kept among the
 * failed ones and the backend has no score. In the retry run the server works, both stored lists
 * end empty and the backend holds the score. upload() subscribes to the uploader's progress before
 * starting it and returns the first negative value.
 */
package de.dortevo.university.mobile.languageapplication.lrs;

import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsTransformObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import io.reactivex.rxjava3.observers.TestObserver;
import java.util.Date;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Progress upload: stored lesson results go to the backend; failed ones wait for RetryLrsProgressFailed. */
public class LrsProgressUploaderTest extends ApiTestCase {
    /**
     * One answer, correct, with a max score of 1: 1 of 1 right, which the backend records as 5
     * fifths.
     */
    private static final String ALL_RIGHT = "{\"contentUnitId\":111,\"answers\":[{\"correct\":true,\"maxScore\":1,\"weight\":1}]}";

    @Test
    public void uploadsStoredResultsAndRetriesTheFailedOnes() {
        User user = await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
        LrsObservable lrs = Fi.get(LrsObservable.class);
        // The headers JSON carries the user's bearer token, and the request goes to the
        // consumerKitStoreService endpoint.
        await(lrs.store(new LrsProgress(user.userId, "POST", "{\"Authorization\":\"Bearer " + user.accessToken + "\"}",
                ApiEndpoints.getApiEndpoints().consumerKitStoreService, ALL_RIGHT, new Date())));

        backend.failRequests("/statistics/api/v1/scores/universal");
        assertEquals(LrsProgressUploader.STATUS_COMPLETE_WITH_ERRORS, upload(false), 0);
        assertEquals(1, await(lrs.fetchAllFailed()).size());
        assertTrue(backend.scores().isEmpty());

        // null removes the failing path, so the retry run reaches the backend.
        backend.failRequests(null);
        assertEquals(LrsProgressUploader.STATUS_COMPLETE, upload(true), 0);
        assertEquals(0, await(lrs.fetchAll()).size());
        assertEquals(0, await(lrs.fetchAllFailed()).size());
        assertEquals(111, backend.scores().get(0).contentUnitId);
        // 5 fifths is the full score from ALL_RIGHT.
        assertEquals(5, backend.scores().get(0).fifths);
    }

    /** Runs the uploader as Main starts it, or as RetryLrsProgressFailed retries it; its final status. */
    private static float upload(boolean retry) {
        LrsProgressUploader uploader = Fi.get(LrsProgressUploader.class);
        // Final statuses are the negative values, and the filter keeps only those; subscribing
        // before start or retry means the final value cannot be missed.
        TestObserver<Float> done = uploader.progress.filter(status -> status < 0).test();
        if (retry) uploader.retry(); else uploader.start();
        // Blocks until the first final status has arrived.
        done.awaitCount(1);
        return done.values().get(0);
    }
}
