/*
 * Checks the cleanup screen, on a tall screen so the chart and the list both fit. In the first
 * test every chapter of course 1 is downloaded, with chapters 11 and 12 polled until both are
 * offline. Cleanup is then opened from the downloads menu and the English entry is removed through
 * a confirmation. Afterwards neither the entry nor the offline copy of chapter 11 may remain. In
 * the second test nothing has been downloaded, so no language entry appears and only the SD card
 * option is shown.
 */
package de.dortevo.university.mobile.languageapplication.ui.cleanup;

import android.app.Activity;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.ui.downloads.DownloadsActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cleanup shows what each course language takes on the device and frees it (tall screen: chart and list). */
@Config(qualifiers = "h1600dp")
public class CleanupActivityTest extends StudentTestCase {
    @Test
    public void aDownloadedLanguageIsFreed() {
        chooseCourse(1);
        Activity downloads = start(DownloadsActivity.class, intent(DownloadsActivity.class), 3);
        click(downloads, "Download all");
        ChapterObservable chapters = Fi.get(ChapterObservable.class);
        // Downloading runs after the click, so both chapters are polled for up to 60 before
        // cleanup is opened.
        assertTrue(until(60, () -> chapters.availableOffline(11).blockingGet() && chapters.availableOffline(12).blockingGet()));
        // The menu click starts cleanup; idle lets the intent be issued before it is read.
        shadowOf(downloads).clickMenuItem(R.id.action_cleanup);
        idle(1);

        Activity cleanup = start(CleanupActivity.class, opened(downloads), 3);
        click(cleanup, "English");
        confirm();
        // The poll's result is not used; the two assertions below fail with their own messages if
        // time runs out.
        until(60, () -> !Screen.read(cleanup).contains("English") && !chapters.availableOffline(11).blockingGet());
        assertFalse(Screen.read(cleanup).contains("English"));
        assertFalse(Fi.get(ChapterObservable.class).availableOffline(11).blockingGet());
    }

    @Test
    public void nothingDownloadedNothingToFree() {
        chooseCourse(1);
        Activity cleanup = start(CleanupActivity.class, intent(CleanupActivity.class), 3);
        // The SD card option is shown with the "[ ] " prefix that the screen text gives it.
        assertShows(cleanup, "[ ] " + cleanup.getString(R.string.cleanup_use_sd_card));
        idle(2);
        // The check comes only after idling, so a list that fills late would still fail it.
        assertFalse(Screen.read(cleanup).contains("English"));
    }
}
