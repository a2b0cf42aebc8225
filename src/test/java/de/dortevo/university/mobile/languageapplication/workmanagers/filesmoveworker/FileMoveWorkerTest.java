/*
 * Runs FileMoveWorkerManager on the test WorkManager to move files from the app's internal files
 * dir to its external files dir, then checks the outcome. A top-level file and a file in a
 * subfolder must arrive with their contents, and the subfolder file must leave the source. A file
 * under datastore must stay put, with no datastore folder created outside. The last reported
 * progress must be SUCCEEDED and the manager must no longer be running.
 */
package de.dortevo.university.mobile.languageapplication.workmanagers.filesmoveworker;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.testing.WorkManagerTestInitHelper;

import de.dortevo.university.mobile.languageapplication.AppTestCase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The cleanup screen's move of the downloaded files to the other storage (CleanupViewModel.moveFiles). */
public class FileMoveWorkerTest extends AppTestCase {

    @Test
    public void movesEveryFileToTheOtherStorageAndLeavesTheIgnoredOnes() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // Must run before the manager is built, so its work is enqueued on the test WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        File internal = context.getFilesDir();
        File external = context.getExternalFilesDir(null);
        write(new File(internal, "cache_media_api_v1_slideshows_1111_offlinebundle"), "lesson");
        write(new File(internal, "archive/privacy.html"), "page");
        // The file the move is expected to leave in place.
        write(new File(internal, "datastore/settings.preferences_pb"), "kept");
        FileMoveWorkerManager manager = new FileMoveWorkerManager(context);
        List<FileMoveProgress> progress = new CopyOnWriteArrayList<>();
        // The listener is added before moveFiles so that no progress update is missed.
        manager.addListener(progress::add);

        manager.moveFiles(internal, external);
        // Waits until the latest progress reports a finished state, which in WorkManager is
        // SUCCEEDED, FAILED or CANCELLED.
        assertTrue(until(60, () -> !progress.isEmpty() && progress.get(progress.size() - 1).getState().isFinished()));

        FileMoveProgress last = progress.get(progress.size() - 1);
        // A finished state alone could also be a failure or cancellation, so success is asserted
        // separately.
        assertEquals(WorkInfo.State.SUCCEEDED, last.getState());
        assertEquals("lesson", read(new File(external, "cache_media_api_v1_slideshows_1111_offlinebundle")));
        assertEquals("page", read(new File(external, "archive/privacy.html")));
        assertFalse(new File(internal, "archive/privacy.html").exists());
        assertTrue(new File(internal, "datastore/settings.preferences_pb").exists());
        assertFalse(new File(external, "datastore").exists());
        assertFalse(manager.isRunning());
    }

    private static void write(File file, String text) throws Exception {
        // Creates subfolders such as archive and datastore; for the top-level file the parent is
        // the files dir itself.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        // Decodes as UTF-8 to match how write encoded the text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
