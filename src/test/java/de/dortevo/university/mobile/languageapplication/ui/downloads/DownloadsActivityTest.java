package de.dortevo.university.mobile.languageapplication.ui.downloads;

import android.app.Activity;
import android.content.Intent;
import com.google.android.material.tabs.TabLayout;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.ui.cleanup.CleanupActivity;
import de.dortevo.university.mobile.languageapplication.ui.downloads.downloaddetails.DownloadsDetailsActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16: the student's course downloaded for offline use, listed, deleted; the storage details and the cleanup. */
public class DownloadsActivityTest extends StudentTestCase {
    @Test
    public void aCourseIsDownloadedListedAndDeleted() {
        chooseCourse(1);
        Activity downloads = start(DownloadsActivity.class, intent(DownloadsActivity.class), 3);
        click(downloads, "Download all");
        waitUntil(() -> offline(11) && offline(12));
        assertShows(downloads, "Open English A1");

        tab(downloads, 1);
        assertShows(downloads, "English A1");
        downloads.findViewById(R.id.removeButton).performClick();
        idle(1);
        confirm();
        waitUntil(() -> !offline(11));
        assertFalse(offline(12));
    }

    @Test
    public void nothingDownloadedNothingListed() {
        chooseCourse(1);
        Activity downloads = start(DownloadsActivity.class, intent(DownloadsActivity.class), 3);
        tab(downloads, 1);
        assertShows(downloads, downloads.getString(R.string.downloads_empty));
    }

    @Test
    public void theMenuOpensTheDetailsAndTheCleanup() {
        chooseCourse(1);
        Activity downloads = start(DownloadsActivity.class, intent(DownloadsActivity.class), 3);
        shadowOf(downloads).clickMenuItem(R.id.action_download_details);
        idle(1);
        Activity details = start(DownloadsDetailsActivity.class, opened(downloads), 3);
        assertShows(details, details.getString(R.string.list_item_avatar));

        shadowOf(downloads).clickMenuItem(R.id.action_cleanup);
        idle(1);
        Intent opened = opened(downloads);
        assertEquals(CleanupActivity.class.getName(), opened.getComponent().getClassName());
    }

    private static void tab(Activity downloads, int index) {
        ((TabLayout) downloads.findViewById(R.id.tab_layout)).getTabAt(index).select();
        idle(1);
    }

    private static boolean offline(long chapterId) {
        return Fi.get(ChapterObservable.class).availableOffline(chapterId).blockingGet();
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) idle(1);
        assertTrue(condition.getAsBoolean());
    }
}
