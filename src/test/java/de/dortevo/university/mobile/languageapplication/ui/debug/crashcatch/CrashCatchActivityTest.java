/*
 * Opens the crash screen with a stack trace and an activity log in its extras, taps its logo five
 * times and checks that the clipboard then holds the trace. It then waits for the screen to
 * finish, and checks that the stored mountain performance value is exactly one lower than before.
 */
package de.dortevo.university.mobile.languageapplication.ui.debug.crashcatch;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.management.localpreference.OptimizationPreferenceManager;
import de.dortevo.university.mobile.languageapplication.ui.signin.AccountTestCase;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The crash screen the crash catcher (CustomActivityOnCrash) opens with its extras. Without a restart
 * configuration in the intent it closes instead of restarting (and ending) the process.
 */
public class CrashCatchActivityTest extends AccountTestCase {

    @Test
    public void aCrashOnTheLevelScreenLowersTheMountainQualityAndFiveLogoTapsCopyTheDetails() {
        // This value is read before the crash screen starts, so the final comparison measures only
        // the change that this screen makes.
        int before = Fi.get(OptimizationPreferenceManager.class).mountainPerformance().blockingGet();
        // The activity log ends with LevelSelectActivity; the test expects the drop of one in the
        // mountain value for a crash on that screen.
        Intent crash = new Intent()
                .putExtra("cat.ereza.customactivityoncrash.EXTRA_STACK_TRACE", "java.lang.IllegalStateException: broken")
                .putExtra("cat.ereza.customactivityoncrash.EXTRA_ACTIVITY_LOG", "MainActivity created\nLevelSelectActivity created\n");
        CrashCatchActivity screen = start(CrashCatchActivity.class, crash, 0);
        // Five clicks trigger the copy, and the clipboard is read right after them without idling.
        for (int i = 0; i < 5; i++) screen.findViewById(R.id.dortevoLogo).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("IllegalStateException: broken"));

        // The result of until is ignored here; the assert on the next line reports a timeout.
        until(30, screen::isFinishing);
        assertTrue(screen.isFinishing());
        // For example, if the value was 3 before the crash screen ran, it must be 2 now.
        assertEquals(before - 1, (int) Fi.get(OptimizationPreferenceManager.class).mountainPerformance().blockingGet());
    }
}
