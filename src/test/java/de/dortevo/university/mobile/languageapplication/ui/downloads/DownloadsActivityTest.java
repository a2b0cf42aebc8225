/*
 * Tests the downloads screen and its menu: download all, list the downloaded course on the second
 * tab and delete it; offer and download a published update; the empty list; the storage details,
 * whose rows download the web player, feedback sounds and game packs; and an error row when the
 * web player download fails. Several controls are Compose nodes, not Views. roots collects the
 * visible Compose roots in the view tree, and clickNode runs a finder over each root's unmerged
 * semantics tree and invokes the OnClick action of the node it returns. find matches a clickable
 * node by exact text; rowControl finds the smallest part of the screen that holds both the text
 * and a clickable node. status reads the screen's text list and takes the entry after a row title.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import com.google.android.material.tabs.TabLayout;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.consumerkitwrapper.ConsumerKitWrapperLibraryObservable;
import de.dortevo.university.mobile.languageapplication.ui.cleanup.CleanupActivity;
import de.dortevo.university.mobile.languageapplication.ui.downloads.downloaddetails.DownloadsDetailsActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import kotlin.jvm.functions.Function0;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The student's course downloaded for offline use, listed, deleted; the storage details (web player, sounds, game packs) and the cleanup. */
public class DownloadsActivityTest extends StudentTestCase {
    @Test
    public void aCourseIsDownloadedListedAndDeleted() {
        chooseCourse(1);
        Activity downloads = start(DownloadsActivity.class, intent(DownloadsActivity.class), 3);
        click(downloads, "Download all");
        // Polls for up to 60 until chapters 11 and 12 are both stored offline.
        assertTrue(until(60, () -> offline(11) && offline(12)));
        assertShows(downloads, "Open English A1");

        // Tab index 1 lists what is downloaded.
        tab(downloads, 1);
        assertShows(downloads, "English A1");
        downloads.findViewById(R.id.removeButton).performClick();
        idle(1);
        // Answers the dialog that the remove click opened.
        confirm();
        assertTrue(until(60, () -> !offline(11)));
        // Chapter 12 is expected to stay stored after the removal.
        assertFalse(offline(12));
        assertTrue("the loading bar goes", until(10, () -> downloads.findViewById(R.id.loadingBarMain).getVisibility() == View.GONE));
    }

    @Test
    public void aPublishedUpdateIsOfferedAndDownloaded() {
        chooseCourse(1);
        Activity downloads = start(DownloadsActivity.class, intent(DownloadsActivity.class), 3);
        click(downloads, "Download all");
        assertTrue(until(60, () -> offline(11) && offline(12)));
        // Kept so the update's download can be detected by a changed date.
        java.util.Date downloaded = stored(11).remoteUpdatedAt;

        // After this call, the backend reports a newer version of chapter 11 to the update check.
        backend.publishUpdate(11);
        shadowOf(downloads).clickMenuItem(R.id.action_check_for_updates);
        assertShows(downloads, downloads.getString(R.string.downloader_update_available));
        assertShows(downloads, downloads.getString(R.string.downloads_update_card_title));
        // The update button is a Compose node, so it is clicked through its semantics action, not
        // through a View.
        clickCompose(downloads, downloads.getString(R.string.downloader_update_button));
        // The update is done once the stored date differs from the one saved before.
        assertTrue(until(60, () -> !downloaded.equals(stored(11).remoteUpdatedAt)));
        assertTrue(offline(11));
    }

    @Test
    public void nothingDownloadedNothingListed() {
        chooseCourse(1);
        Activity downloads = start(DownloadsActivity.class, intent(DownloadsActivity.class), 3);
        tab(downloads, 1);
        assertShows(downloads, downloads.getString(R.string.downloads_empty));
    }

    /** The storage details, as the downloads screen's menu opens them. */
    private Activity details(Activity downloads) {
        shadowOf(downloads).clickMenuItem(R.id.action_download_details);
        idle(1);
        // opened returns the intent the menu item started, and the details screen is launched with
        // it.
        return start(DownloadsDetailsActivity.class, opened(downloads), 3);
    }

    @Test
    @Config(qualifiers = "h900dp") // a phone on which every row of the details shows
    public void theMenuOpensTheDetailsAndTheCleanup() {
        chooseCourse(1);
        Activity downloads = start(DownloadsActivity.class, intent(DownloadsActivity.class), 3);
        Activity details = details(downloads);
        // The avatar row shows, but its status is not checked.
        assertShows(details, details.getString(R.string.list_item_avatar));
        // the backend's web player, feedback sounds and game packs are new to the device: each row downloads them
        for (int row : new int[]{R.string.list_item_wrappers, R.string.list_item_audio_feedback, R.string.list_item_game_packs}) {
            String title = details.getString(row);
            // Each of the three rows starts out offering a new version; clicking inside it
            // downloads, and the status must then read already updated.
            assertStatus(details, title, R.string.download_details_new_version_available);
            clickInRow(details, title);
            assertStatus(details, title, R.string.download_details_already_updated);
        }
        // Once the web player has been downloaded, the local version stored for "production" is
        // 2.0.0.
        assertEquals("2.0.0", await(Fi.get(ConsumerKitWrapperLibraryObservable.class).fetchLocalVersion("production")).version);

        shadowOf(downloads).clickMenuItem(R.id.action_cleanup);
        idle(1);
        Intent opened = opened(downloads);
        // The cleanup item starts CleanupActivity.
        assertEquals(CleanupActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aFailedDownloadOfTheWebPlayerShowsAnError() {
        chooseCourse(1);
        Activity details = details(start(DownloadsActivity.class, intent(DownloadsActivity.class), 3));
        String wrappers = details.getString(R.string.list_item_wrappers);
        assertStatus(details, wrappers, R.string.download_details_new_version_available);

        // Requests under /files/assets/ now fail, so the web player's download fails.
        backend.failRequests("/files/assets/");
        clickInRow(details, wrappers);
        assertStatus(details, wrappers, R.string.download_details_error_checking_updates);
    }

    private static void tab(Activity downloads, int index) {
        ((TabLayout) downloads.findViewById(R.id.tab_layout)).getTabAt(index).select();
        idle(1);
    }

    private static boolean offline(long chapterId) {
        // blockingGet waits for the observable's result on the test thread.
        return Fi.get(ChapterObservable.class).availableOffline(chapterId).blockingGet();
    }

    private static Chapter stored(long chapterId) {
        return Fi.get(ChapterObservable.class).fetchFromData(chapterId).blockingGet();
    }

    private static void clickCompose(Activity activity, String text) {
        clickNode(activity, root -> find(root, text), "no \"" + text + "\"");
    }

    private static void assertStatus(Activity details, String title, int status) {
        // Polls first, so the assert only fails after the wait; its message names the row and
        // lists the screen's text.
        until(30, () -> details.getString(status).equals(status(details, title)));
        assertEquals(title + " on " + Screen.read(details), details.getString(status), status(details, title));
    }

    /** The status line of the details row with the title. */
    private static String status(Activity details, String title) {
        // Lays out the window's views before reading, so Screen.read sees the current rows.
        layout(details.getWindow().getDecorView());
        List<String> shown = Screen.read(details);
        int row = shown.indexOf(title);
        // Returns null when the title is missing or is the last entry. For example, with the
        // entries Web player and New version available in that order, the title Web player gives
        // New version available.
        return row >= 0 && row + 1 < shown.size() ? shown.get(row + 1) : null;
    }

    /** Clicks the control of the row that shows the text (the smallest part of the screen holding both). */
    private static void clickInRow(Activity activity, String text) {
        clickNode(activity, root -> rowControl(root, text), "no control next to \"" + text + "\"");
    }

    /** Runs the click action of the node that the finder picks in one of the screen's Compose trees. */
    @SuppressWarnings("unchecked")
    private static void clickNode(Activity activity, Function<SemanticsNode, SemanticsNode> finder, String missing) {
        // A screen can hold more than one Compose root, and the first root whose tree has a match
        // is clicked.
        List<ViewRootForTest> roots = new ArrayList<>();
        roots(activity.getWindow().getDecorView(), roots);
        for (ViewRootForTest root : roots) {
            // The unmerged tree keeps each Text on its own node instead of merging it into the
            // parent.
            SemanticsNode node = finder.apply(root.getSemanticsOwner().getUnmergedRootSemanticsNode());
            if (node != null) {
                ((Function0<Boolean>) node.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction()).invoke();
                // Idles so the click's effects reach the screen before the caller checks it.
                idle(2);
                return;
            }
        }
        // No tree had a match, so the error lists what the screen showed.
        throw new AssertionError(missing + " on " + Screen.read(activity));
    }

    /**
     * Children are searched first, so the deepest node showing the text is tried first. If it has
     * no clickable node under it, control returns null and the search moves up to the enclosing
     * node, until one holds both the text and a clickable node.
     */
    private static SemanticsNode rowControl(SemanticsNode node, String text) {
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = rowControl(child, text);
            if (found != null) return found;
        }
        return shows(node, text) ? control(node) : null;
    }

    private static boolean shows(SemanticsNode node, String text) {
        List<AnnotatedString> texts = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
        // && binds tighter than ||, so a node shows the text if its own Text matches exactly or if
        // any descendant shows it.
        return texts != null && texts.stream().anyMatch(t -> t.getText().equals(text)) || node.getChildren().stream().anyMatch(child -> shows(child, text));
    }

    private static SemanticsNode control(SemanticsNode node) {
        // The node is checked before its children, so the outermost clickable node, first in child
        // order, wins.
        if (node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())) return node;
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = control(child);
            if (found != null) return found;
        }
        return null;
    }

    private static void roots(View view, List<ViewRootForTest> out) {
        // Only visible roots are kept, but the walk still goes through the children of every
        // ViewGroup, roots included.
        if (view instanceof ViewRootForTest && view.getVisibility() == View.VISIBLE) out.add((ViewRootForTest) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) roots(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static SemanticsNode find(SemanticsNode node, String text) {
        List<AnnotatedString> texts = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
        // Here the click action and the exact text must be on the same node, unlike rowControl.
        if (node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick()) && texts != null
                && texts.stream().anyMatch(t -> t.getText().equals(text))) return node;
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = find(child, text);
            if (found != null) return found;
        }
        return null;
    }
}
