/*
 * Tests the home screen's update prompt against timestamps kept in LocalPreferenceManager. The
 * first test drives MainViewModel directly. Each load clears the collected prompt codes, reruns
 * initialize, idles 3 s and returns what showOneYearUpdate emitted. Between loads the stored
 * checkpoint and cancel timestamps are moved back to cross each period. The second test starts
 * MainActivity with an old checkpoint and presses the dialog's cancel button.
 */
package de.dortevo.university.mobile.languageapplication.ui.main;

import android.app.Dialog;
import android.content.Intent;

import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.download.OnlineUser;
import de.dortevo.university.mobile.languageapplication.management.localpreference.LocalPreferenceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jalvavo.instancefactory.Fi;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The home screen's check for an app update and what its dialogs' buttons do to it. */
public class AppUpdateCheckTest extends AppTestCase {
    /**
     * Seconds, not milliseconds, because every timestamp here is compared with now =
     * currentTimeMillis / 1000.
     */
    private static final long DAY = 24 * 3600;

    @Test
    public void promptsAYearAfterTheFirstStartOrAMonthAfterACancelAndNotRightAfterAnUpdate() throws Exception {
        OnlineUser.signIn(backend);
        LocalPreferenceManager preferences = Fi.get(LocalPreferenceManager.class);
        MainViewModel home = new MainViewModel();
        // A copy-on-write list holds the emitted codes, so load can clear it and the test can read
        // it while the subscription adds to it.
        List<Integer> prompts = new CopyOnWriteArrayList<>();
        home.showOneYearUpdate.subscribe(prompts::add);
        long now = System.currentTimeMillis() / 1000;

        // first start of this version: the checkpoint is set, nothing is shown
        assertEquals("[]", load(home, prompts).toString());
        assertTrue(preferences.getUpdateCheckpointTimestamp() >= now);

        // Moving the checkpoint back 366 days while keeping its stored version changes only the
        // elapsed time, and one load then emits the one-year prompt.
        preferences.saveUpdateCheckpoint(now - 366 * DAY, preferences.getUpdateCheckpointVersion());
        assertEquals("[" + MainViewModel.SHOW_ONE_YEAR_UPDATE + "]", load(home, prompts).toString());

        // after a "cancel" in a dialog the shorter period counts
        preferences.saveOneMonthUpdateCanceled(now - 31 * DAY);
        assertEquals("[" + MainViewModel.SHOW_ONE_MONTH_UPDATE + "]", load(home, prompts).toString());

        // "update": the store has no update for this build, so no flow starts and no link is offered
        home.startAppUpdate(null);
        idle(1);
        // After the update attempt the next load emits nothing.
        assertEquals("[]", load(home, prompts).toString());
    }

    @Test
    public void theHomeScreenShowsTheUpdateDialogAndItsCancelPostponesThePrompt() throws Exception {
        OnlineUser.signIn(backend);
        LocalPreferenceManager preferences = Fi.get(LocalPreferenceManager.class);
        // A checkpoint at timestamp 1 lies decades in the past, so the home screen shows the
        // dialog as soon as it starts.
        preferences.saveUpdateCheckpoint(1, 200000396);
        long now = System.currentTimeMillis() / 1000;

        start(MainActivity.class, new Intent(), 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancelBtn).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(preferences.getUpdateCheckpointCanceled());
        // The cancel sets the cancel flag and restarts the checkpoint at the current time or
        // later.
        assertTrue(preferences.getUpdateCheckpointTimestamp() >= now);
    }

    /**
     * Clearing first means the returned list holds only what this one initialize emitted.
     */
    private static List<Integer> load(MainViewModel home, List<Integer> prompts) throws InterruptedException {
        prompts.clear();
        home.initialize();
        idle(3);
        return prompts;
    }
}
