/*
 * Checks that the personal coach's reminder is queued in WorkManager as unique work with a 24-hour
 * initial delay, and that running it shows one notification. Signing in, selecting subject 1 and
 * fetching its chapters give the coach a course to point at. The scheduling call goes through
 * BackgroundTaskScheduler.processPending before WorkManager's queue is read. The TestDriver then
 * releases the work, the test waits for a finished state, and the shadow NotificationManager shows
 * the message text and the link the notification opens.
 */
package de.dortevo.university.mobile.languageapplication.backgroundtasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;
import com.google.common.util.concurrent.Futures;

import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.download.OnlineUser;
import de.dortevo.university.mobile.languageapplication.management.personalcoach.PersonalCoachManager;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.subject.UserSubjectObservable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The coach's reminder, queued at the app's start (LanguageApplication) and run by WorkManager. */
public class CoachReminderTest extends AppTestCase {

    @Test
    public void theReminderIsSubmittedForLaterAndShowsTheCoachsMessageWhenItRuns() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // signIn also initializes WorkManager's test instance, so WorkManager.getInstance below
        // returns that instance and TestDriver can steer it.
        User user = OnlineUser.signIn(backend);
        // Subject 1 and its chapters must be stored locally; the link asserted at the end points
        // into subject 1, chapter 11.
        Fi.get(UserSubjectObservable.class).selectSubject(user, 1).blockingGet();
        Fi.get(ChapterObservable.class).fetchAll(1).blockingGet();

        // what LanguageApplication.onCreate does when a user is signed in
        PersonalCoachManager coach = Fi.get(PersonalCoachManager.class);
        // Guard: the rest of the test assumes the coach is on.
        assertTrue(coach.isEnabled().blockingGet());
        coach.schedulePersonalCoachNotification();
        // The queue is read only after the scheduler's pending requests have been processed.
        Fi.get(BackgroundTaskScheduler.class).processPending();

        WorkManager workManager = WorkManager.getInstance(context);
        // The unique work name is the request class's canonical name; get(0) takes the first entry
        // for that name.
        String name = BackgroundTaskRequest.PersonalCoachNotification.class.getCanonicalName();
        WorkInfo reminder = workManager.getWorkInfosForUniqueWork(name).get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, reminder.getState());
        // 24 hours is 24 × 3,600,000 = 86,400,000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(24), reminder.getInitialDelayMillis());

        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        // The test WorkManager runs nothing on its own: both the constraints and the initial delay
        // must be marked as met before the work starts.
        driver.setAllConstraintsMet(reminder.getId());
        driver.setInitialDelayMet(reminder.getId());
        // isFinished is also true for FAILED and CANCELLED, so the next assertion is needed to
        // tell success apart.
        assertTrue(until(60, () -> Futures.getUnchecked(workManager.getWorkInfoById(reminder.getId())).getState().isFinished()));

        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(reminder.getId()).get().getState());
        List<Notification> shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Greetings"));
        // The route ends in talkingDolphin for subject 1, chapter 11; DeepLinksManagerTest shows
        // that such a path opens PersonalCoachActivity.
        assertTrue(shadowOf(shown.get(0).contentIntent).getSavedIntent().getDataString()
                .endsWith("/subjects/en/1/units/locations/11/talkingDolphin"));
    }
}
