/*
 * Tests the teacher's sync menu, whose three buttons each open a sync screen for scores, virtual
 * money or the stored learning progress. The @Before step signs in two students and then a teacher
 * on the same device, so several users are stored there, and it opens the menu. The tests set up
 * backend data or a local progress row, follow the menu into a sync screen, press its sync button
 * and check the local store or the backend. The menu accepts only one navigation per 500 ms, so a
 * test that uses it twice sleeps in between, and the offline test first gives the active network
 * empty capabilities so that every sync refuses to start.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersync;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity;
import de.dortevo.university.mobile.languageapplication.ui.signin.AccountTestCase;
import de.dortevo.university.mobile.languageapplication.ui.teachersynclrs.TeacherSyncLrsActivity;
import de.dortevo.university.mobile.languageapplication.ui.teachersyncscores.TeacherSyncScoresActivity;
import de.dortevo.university.mobile.languageapplication.ui.teachersyncvirtualmoney.TeacherSyncVirtualMoneyActivity;
import java.util.Date;
import java.util.List;
import org.jalvavo.instancefactory.Fi;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The teacher syncs the class's devices data with the cloud, for every user stored on the device. */
public class TeacherSyncTest extends AccountTestCase {
    /**
     * Kept from sign-in so the tests can read that student's local score logs and build a progress
     * row with its id and access token.
     */
    private User sam;
    private User lea;
    private TeacherSyncActivity menu;

    /** Two students have used the teacher's device, then the teacher signed in and opened the sync menu. */
    @Before
    public void classDevice() {
        sam = signIn("sam", "secret123");
        lea = signIn("lea", "secret123");
        // The teacher signs in last, so the teacher and not a student is the active user when the
        // menu opens.
        signIn("tina", "secret123", "TEACHER");
        menu = start(TeacherSyncActivity.class, new Intent(), 1);
    }

    /**
     * Sam has a score on the backend and Lea has a balance there, so a single sync has to pull
     * data for more than just the active teacher.
     */
    @Test
    public void pullsScoresAndVirtualMoneyOfEveryStoredUser() throws InterruptedException {
        backend.addScore("sam", 111, 0.8);
        backend.account("lea").balance = 42;

        menu.findViewById(R.id.syncScores).performClick();
        // The menu's click starts the scores screen, and that screen is started here from the
        // intent the menu sent.
        TeacherSyncScoresActivity scores = start(TeacherSyncScoresActivity.class, started(menu, 2), 1);
        scores.findViewById(R.id.syncScores).performClick();
        // The sync counts as done once the screen shows its completion animation.
        assertTrue("the sync ends complete", until(30, () -> scores.findViewById(R.id.lottieAnimationComplete).getVisibility() == View.VISIBLE));
        List<ScoreLog> logs = await(Fi.get(ScoreObservable.class).fetchLocalScoreLogs(sam));
        // Exactly one score log for sam, for content unit 111, means the backend score was stored
        // once and not twice.
        assertEquals(1, logs.size());
        assertEquals(111, logs.get(0).contentUnitId);

        Thread.sleep(600); // the menu takes one navigation per 500 ms
        menu.findViewById(R.id.syncVirtualMoney).performClick();
        TeacherSyncVirtualMoneyActivity money = start(TeacherSyncVirtualMoneyActivity.class, started(menu, 2), 1);
        money.findViewById(R.id.syncVirtualMoney).performClick();
        // Lea's local balance is polled until it equals the 42 set on the backend, because the
        // money sync has no completion view to wait on.
        assertTrue(until(30, () -> {
            VirtualMoney stored = Fi.get(VirtualMoneyObservable.class).fetchLocalVirtualMoney(lea).blockingGet();
            return stored != null && stored.value == 42;
        }));
    }

    @Test
    public void uploadsTheProgressStoredOnTheDevice() {
        // The stored progress is a queued POST to the consumer kit store endpoint, with sam's
        // bearer token in its headers and a body for content unit 111.
        await(Fi.get(LrsObservable.class).store(new LrsProgress(sam.userId, "POST", "{\"Authorization\":\"Bearer " + sam.accessToken + "\"}",
                ApiEndpoints.getApiEndpoints().consumerKitStoreService,
                "{\"contentUnitId\":111,\"answers\":[{\"correct\":true,\"maxScore\":1,\"weight\":1}]}", new Date())));

        menu.findViewById(R.id.syncLrs).performClick();
        TeacherSyncLrsActivity lrs = start(TeacherSyncLrsActivity.class, started(menu, 2), 1);
        lrs.findViewById(R.id.syncLrs).performClick();

        // The upload has to reach the backend as a score for sam.
        assertTrue(until(30, () -> !backend.scores().isEmpty()));
        assertEquals(sam.userId, backend.scores().get(0).userId);
        // After uploading, the local progress queue has to be empty.
        assertTrue(until(30, () -> await(Fi.get(LrsObservable.class).fetchAll()).isEmpty()));
    }

    @Test
    public void eachSyncNeedsTheNetwork() throws Exception {
        ConnectivityManager connectivity = menu.getSystemService(ConnectivityManager.class);
        // Empty network capabilities on the active network make the device read as offline for all
        // three syncs.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        // Each row pairs a sync button's id (it is the same on the menu and on the screen it
        // opens) with the message that screen has to show while offline.
        int[][] syncs = {{R.id.syncLrs, R.string.teacher_sync_lrs_requires_network},
                {R.id.syncScores, R.string.teacher_sync_scores_requires_network},
                {R.id.syncVirtualMoney, R.string.teacher_sync_virtual_money_requires_network}};
        for (int[] sync : syncs) {
            menu.findViewById(sync[0]).performClick();
            BaseActivity screen = (BaseActivity) follow(menu, 1);
            // The messages are captured before the click, so only the message caused by the
            // offline sync attempt is counted.
            List<String> shown = messages(screen.getViewModel().messages);
            screen.findViewById(sync[0]).performClick();
            idle(1);

            // Exactly one message, the network-required text, and the progress layout stays
            // hidden, so the sync never started.
            assertEquals(List.of(text(sync[1])), shown);
            assertEquals(View.GONE, screen.findViewById(R.id.progressLayout).getVisibility());
            Thread.sleep(600); // the menu takes one navigation per 500 ms
        }
    }
}
