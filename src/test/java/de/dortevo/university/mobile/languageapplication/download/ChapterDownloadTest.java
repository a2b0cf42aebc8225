/*
 * Downloads chapters for offline use through ChapterDownloader instances added to the
 * DownloadKeeper, then checks the stored files, slideshow and asset data, the offline flags, the
 * keeper's services and the progress notification. Further cases cover a server that refuses
 * lesson bundles (retried until the download fails), mobile data (waiting for approval, or
 * cancelled) and MassDownloader taking a whole course. Before each test the user is signed in on
 * Wi-Fi. Progress values arrive from other threads, so they are gathered in thread-safe lists, and
 * each wait is a polling loop with an upper bound.
 */
package de.dortevo.university.mobile.languageapplication.download;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.NetworkCapabilities;

import androidx.test.core.app.ApplicationProvider;

import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.observable.ExceptionChecker;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.PersistAssetException;
import de.dortevo.university.mobile.languageapplication.observable.slideshowtype.DataObservable;
import de.dortevo.university.mobile.languageapplication.services.DownloadKeeperExitService;
import de.dortevo.university.mobile.languageapplication.services.DownloadUiFocusService;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.jalvavo.instancefactory.Fi;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chapters and courses downloaded for offline use, as the chapter and downloads screens start them (ChapterViewModel.download, DownloadsViewModel). */
public class ChapterDownloadTest extends AppTestCase {
    private Context context;
    private DownloadKeeper keeper;

    @Before
    public void signIn() {
        context = ApplicationProvider.getApplicationContext();
        OnlineUser.signIn(backend);
        // The same keeper instance serves every test method through Fi.
        keeper = Fi.get(DownloadKeeper.class);
    }

    @After
    public void realTime() {
        // Removes the TestScheduler that one test installs, so later tests run their computation
        // work in real time.
        RxJavaPlugins.setComputationSchedulerHandler(null);
    }

    private Chapter chapter(long id) {
        return Fi.get(ChapterObservable.class).fetch(id).blockingGet();
    }

    /** Adds the chapter's downloader to the keeper and waits (bounded) for its end state. */
    private List<Float> download(Chapter chapter, ChapterDownloader downloader, int seconds) throws InterruptedException {
        // A CopyOnWriteArrayList because values are added on download threads while the test
        // thread reads them.
        List<Float> progress = new CopyOnWriteArrayList<>();
        // Subscribing before the downloader is added to the keeper means no early progress value
        // is missed.
        downloader.progress.subscribe(progress::add);
        // The generator's key for chapter 11 is "chapter-11"; the keeper check later in the test
        // depends on that key.
        keeper.add(new ChapterDownloadKeeperKeyGenerator().generateKey(chapter), downloader);
        // Polls in 50 ms steps, up to seconds × 20 steps; with 0 it returns at once, which the
        // mobile-data test relies on.
        for (int i = 0; i < seconds * 20 && !downloader.isComplete(); i++) Thread.sleep(50);
        return progress;
    }

    @Test
    public void downloadsEveryLessonOfTheChapterForOfflineUse() throws Exception {
        Chapter chapter = chapter(11);
        ChapterDownloader downloader = new ChapterDownloader(chapter.title, chapter.contentUnits);

        List<Float> progress = download(chapter, downloader, 20);

        // The last progress value is the STATUS_COMPLETE code; the delta of 0 makes the float
        // comparison exact.
        assertEquals(Downloader.STATUS_COMPLETE, progress.get(progress.size() - 1), 0f);
        assertTrue(progress.contains(50f));
        for (ContentUnit unit : chapter.contentUnits) {
            // Each unit's zip must exist, non-empty, in the app's files directory at the path
            // Assets.offlineAssetPath gives for its URL.
            assertTrue(unit.zippedContentUrl, new File(context.getFilesDir(), Assets.offlineAssetPath(unit.zippedContentUrl)).length() > 0);
        }
        List<Long> slideshowIds = new ArrayList<>();
        for (ContentUnit unit : chapter.contentUnits) slideshowIds.add(unit.slideshowId);
        assertEquals(2, Fi.get(DataObservable.class).fetchAll(slideshowIds).blockingGet().size());
        assertNotNull(Fi.get(AssetsObservable.class).fetchAssetDataFromData(chapter.contentUnits.get(0).previewImageId).blockingGet());
        assertTrue(Fi.get(ChapterObservable.class).availableOffline(11).blockingGet());
        // Once the download has finished, the keeper no longer holds it.
        assertFalse(keeper.exists("chapter-11"));
        // the keeper's two services run, and with the app in the background the progress shows as a notification
        assertEquals(DownloadKeeperExitService.class.getName(), shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
        assertEquals(DownloadUiFocusService.class.getName(), shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("channelProgress", shown.getChannelId());
        assertEquals(context.getString(R.string.downloader_message_complete), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aLessonTheServerFailsToDeliverFailsTheDownloadAfterItsRetries() throws Exception {
        Chapter chapter = chapter(12);
        // From here on the stub backend fails requests whose paths match this pattern, that is,
        // the lesson bundles.
        backend.failRequests("/offlinebundle$");
        // the ten retries wait 3 s each on the computation scheduler: let that time pass at once
        TestScheduler time = new TestScheduler();
        // Every computation scheduler the app asks for becomes this TestScheduler, whose time
        // moves only when advanceTimeBy is called.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> time);
        ChapterDownloader downloader = new ChapterDownloader(chapter.title, chapter.contentUnits);
        List<Float> progress = new CopyOnWriteArrayList<>();
        downloader.progress.subscribe(progress::add);

        keeper.add("chapter-12", downloader);
        // Each round sleeps 50 ms of real time and then moves virtual time on by 3 s, one retry
        // wait. It stops after 200 rounds or once the downloader is complete.
        for (int i = 0; i < 200 && !downloader.isComplete(); i++) {
            Thread.sleep(50);
            time.advanceTimeBy(3, TimeUnit.SECONDS);
        }

        assertEquals(Downloader.STATUS_FAIL, progress.get(progress.size() - 1), 0f);
        // The downloader's held exception is checked with ExceptionChecker.isLast against
        // PersistAssetException.
        assertTrue(ExceptionChecker.isLast(downloader.exception.getValue(), PersistAssetException.class));
        // A failed download leaves the chapter not available offline, and the keeper drops it as
        // well.
        assertFalse(Fi.get(ChapterObservable.class).availableOffline(12).blockingGet());
        assertFalse(keeper.exists("chapter-12"));
    }

    @Test
    public void onMobileDataTheDownloadWaitsForApprovalAndCanBeCancelled() throws Exception {
        // Only the cellular transport is reported, with internet capability.
        OnlineUser.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        Chapter chapter = chapter(11);
        ChapterDownloader waiting = new ChapterDownloader(chapter.title, chapter.contentUnits);
        ChapterDownloader approved = new ChapterDownloader(chapter.title, chapter.contentUnits);

        keeper.add("chapter-11", waiting);
        // On mobile data the downloader posts notification value 1 and does not start until that
        // is answered.
        assertEquals(1, (int) waiting.notification.getValue());
        assertFalse(waiting.isStarted());
        // Cancelling the waiting downloader also removes it from the keeper.
        waiting.cancel();
        assertFalse(keeper.exists("chapter-11"));

        List<Float> progress = download(chapter, approved, 0);
        // notify(1) answers the pending notification, and the download then proceeds; the loop
        // below allows up to 400 × 50 ms = 20 s.
        approved.notify(1);
        for (int i = 0; i < 400 && !approved.isComplete(); i++) Thread.sleep(50);
        assertEquals(Downloader.STATUS_COMPLETE, progress.get(progress.size() - 1), 0f);
        assertTrue(Fi.get(ChapterObservable.class).availableOffline(11).blockingGet());
    }

    @Test
    public void theMassDownloaderTakesAWholeCourseAndMarksLessonsTheServerFailsAsBroken() throws Exception {
        MassDownloader massDownloader = Fi.get(MassDownloader.class);
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        massDownloader.status.subscribe(statuses::add);

        massDownloader.download(Collections.singletonList(1L));
        // Polls up to 200 × 50 ms = 10 s for the complete status of course 1.
        for (int i = 0; i < 200 && !statuses.contains(MassDownloader.STATUS_COMPLETE); i++) Thread.sleep(50);
        assertTrue(statuses.toString(), statuses.contains(MassDownloader.STATUS_COMPLETE));
        assertTrue(Fi.get(ChapterObservable.class).availableOffline(12).blockingGet());

        // The chapter's offline copy is removed so that the second run must fetch its bundle
        // again, this time from a failing server.
        Fi.get(ChapterObservable.class).deleteOffline(12).blockingGet();
        backend.failRequests("/offlinebundle$");
        statuses.clear();
        massDownloader.download(Collections.singletonList(1L));
        for (int i = 0; i < 200 && !statuses.contains(MassDownloader.STATUS_BROKEN); i++) Thread.sleep(50);
        assertTrue(statuses.toString(), statuses.contains(MassDownloader.STATUS_BROKEN));
        assertEquals(1, massDownloader.getBrokenRecords().size());
        // The broken record carries MaxNumberOfGroupRetriesExceededException as its reason.
        assertTrue(massDownloader.getBrokenRecords().get(0).reason instanceof MaxNumberOfGroupRetriesExceededException);
    }
}
