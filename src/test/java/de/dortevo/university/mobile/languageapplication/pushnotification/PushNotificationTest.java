/*
 * Feeds data messages to PushNotificationService under Robolectric and checks what each "action"
 * leads to. With no activity started, each message becomes a notification whose tap intent depends
 * on the action. With an activity started, updates reach MessageCenter or open an activity
 * directly. The reset actions change stored chapters, subjects, user preferences and downloaded
 * files. Every test goes through receive, which waits until PushNotificationObservable holds the
 * message as processed, so assertions run after handling finished. Notifications come from the
 * shadow NotificationManager and targets from the shadows of their PendingIntents.
 */
package de.dortevo.university.mobile.languageapplication.pushnotification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;

import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.PushNotification;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.download.OnlineUser;
import de.dortevo.university.mobile.languageapplication.message.MessageCenter;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.pushnotification.PushNotificationObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.subject.UserSubjectObservable;
import de.dortevo.university.mobile.languageapplication.services.PushNotificationService;
import de.dortevo.university.mobile.languageapplication.ui.downloads.DownloadsActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jalvavo.instancefactory.Fi;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages from the push service, stored and acted on as their "action" says (PushNotificationActionManager). */
public class PushNotificationTest extends AppTestCase {
    private final Context context = ApplicationProvider.getApplicationContext();

    /** Hands a data message to the app's messaging service and waits (bounded) until it is stored as processed. */
    private PushNotification receive(String action) {
        // Title and body embed the action, which is how receive and shown find the message again;
        // a null action gives "Title of null" and no "action" entry.
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@fcm.example")
                .addData("title", "Title of " + action).addData("body", "Body of " + action);
        if (action != null) message.addData("action", action);
        Robolectric.setupService(PushNotificationService.class).onMessageReceived(message.build());
        // A one-element array, because the lambda can only write into an effectively final holder.
        PushNotification[] processed = new PushNotification[1];
        // A stored copy counts only once its processed flag is set, so a message that is stored
        // but not yet handled keeps the wait going.
        until(60, () -> (processed[0] = Fi.get(PushNotificationObservable.class).fetchAll().blockingGet().stream()
                .filter(stored -> stored.title.equals("Title of " + action) && stored.processed).findFirst().orElse(null)) != null);
        // If the wait ends without a match, processed[0] is still null and the test fails here.
        if (processed[0] == null) throw new AssertionError("push " + action + " was not stored as processed");
        return processed[0];
    }

    private List<Notification> shown() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private Notification shown(String action) {
        for (Notification notification : shown()) {
            // Returns the first notification whose title is "Title of " plus the action.
            if (("Title of " + action).equals(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) return notification;
        }
        throw new AssertionError("no notification for " + action);
    }

    private Intent target(String action) {
        // Reads the Intent saved in the notification's PendingIntent, that is, where a tap would
        // lead.
        return shadowOf(shown(action).contentIntent).getSavedIntent();
    }

    @Test
    public void inTheBackgroundEachMessageBecomesANotification() throws Exception {
        receive("applicationUpdate");
        receive("contentUpdate");
        receive("news");
        receive(null);

        // Four messages give four notifications, including the one without an action.
        assertEquals(4, shown().size());
        // The update notification targets that package rather than a component of the app.
        assertEquals("com.android.vending", target("applicationUpdate").getPackage());
        assertEquals(DownloadsActivity.class.getName(), target("contentUpdate").getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), target("news").getComponent().getClassName());
        assertEquals("Body of news", shown("news").extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // A message without an action is posted on "channelGeneral".
        assertEquals("channelGeneral", shown(null).getChannelId());
        // After all four, nothing is left unprocessed.
        assertTrue(Fi.get(PushNotificationObservable.class).fetchAllNotProcessed().blockingGet().isEmpty());
    }

    @Test
    public void inTheForegroundUpdatesGoToTheOpenApp() throws Exception {
        // A started activity sets up the foreground case for the pushes below.
        Robolectric.buildActivity(Activity.class).setup();
        List<PushNotification> announced = new java.util.concurrent.CopyOnWriteArrayList<>();
        Fi.get(MessageCenter.class).applicationUpdateAvailable.observable().subscribe(announced::add);

        receive("applicationUpdate");
        receive("contentUpdate");

        // The application update reaches the subscriber, with the body as its message.
        assertEquals("Body of applicationUpdate", announced.get(0).message);
        // contentUpdate opens DownloadsActivity directly instead of posting a notification.
        Intent opened = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(DownloadsActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(shown().isEmpty());
    }

    @Test
    public void resetCacheMakesTheStoredCourseStale() throws Exception {
        // Signs in against the backend so the chapters of subject 1 can be fetched and stored.
        OnlineUser.signIn(backend);
        Fi.get(ChapterObservable.class).fetchAll(1).blockingGet();
        // Precondition: the freshly fetched chapter is up to date, so the later false must come
        // from resetCache.
        assertTrue(Fi.get(ChapterObservable.class).fetchAllFromData(1).blockingGet().get(0).isUpToDate());

        receive("resetCache");

        // Every stored chapter and subject must be stale, not only the first.
        for (Chapter chapter : Fi.get(ChapterObservable.class).fetchAllFromData(1).blockingGet()) {
            assertFalse(chapter.isUpToDate());
        }
        for (Subject subject : Fi.get(SubjectObservable.class).fetchAllLocal().blockingGet()) {
            assertFalse(subject.isUpToDate());
        }
    }

    @Test
    public void resetSelectedSubjectClearsTheCourseChoiceDropsWithdrawnCoursesAndReopensHome() throws Exception {
        User user = OnlineUser.signIn(backend);
        Fi.get(SubjectObservable.class).fetchAll().blockingGet();
        // Subject 1 is chosen so the reset has a choice to clear.
        Fi.get(UserSubjectObservable.class).selectSubject(user, 1).blockingGet();
        // Subject 99 with chapter 991 and lesson 9991 is stored directly through the data
        // observables rather than fetched; the reset must drop it and its file.
        Fi.get(de.dortevo.university.mobile.languageapplication.observable.subject.DataObservable.class)
                .store(new Subject(99, 9, "Withdrawn", "en", "#000000", null, new Date(), new Date(), new Date())).blockingGet();
        Chapter withdrawn = new Chapter(991, 1, 99, "Withdrawn chapter", "LEARNING_PATH", null, new Date(), new Date(), new Date());
        String lessonUrl = backend.getRootUrl() + "/media/api/v1/slideshows/9991/offlinebundle";
        withdrawn.contentUnits = Collections.singletonList(new ContentUnit(9991, 991L, 1, "Withdrawn lesson", "LESSON",
                "activity-9991", null, 9991L, null, null, lessonUrl, 0, null, new Date()));
        Fi.get(de.dortevo.university.mobile.languageapplication.observable.chapter.DataObservable.class).store(withdrawn).blockingGet();
        // The file sits at the path Assets.offlineAssetPath derives from the lesson URL; one byte
        // is enough for it to exist.
        File downloaded = new File(context.getFilesDir(), Assets.offlineAssetPath(lessonUrl));
        Files.write(downloaded.toPath(), new byte[]{1});

        receive("resetSelectedSubject");

        assertNull(Fi.get(UserObservable.class).fetchActive().blockingGet().preferences.subjectId);
        for (Subject subject : Fi.get(SubjectObservable.class).fetchAllLocal().blockingGet()) {
            assertTrue(subject.id != 99);
        }
        assertFalse(downloaded.exists());
        // Home reopens as MainActivity after the reset.
        Intent opened = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
