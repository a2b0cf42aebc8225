/*
 * Tests the native lesson player from start to end against the test backend. A user registered
 * anonymously on subject 1 opens lessons fetched from chapters, and the helpers find answer texts
 * in the view tree, tap them and press next. The assertions then check the score the backend
 * received, the score stored locally and the learning-record queue. One test overwrites a lesson
 * archive with an unknown slide template to see the hand-over to the web player. Another runs out
 * the chapter test's timer by moving the main looper on two minutes.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumerkit;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.management.ContentManager;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.subject.UserSubjectObservable;
import de.dortevo.university.mobile.languageapplication.ui.consumer.ConsumerKitWrapperActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jalvavo.instancefactory.Fi;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A lesson of the course played in the native player, opened as the lesson list opens it. */
public class ConsumerKitActivityTest extends ApiTestCase {
    /**
     * Set before each test and used by the local score lookups, which are keyed by this user and
     * the lesson id.
     */
    private User user;

    @Before
    public void signIn() {
        user = await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
        // Both calls are awaited, so each test begins with the user registered and the subject
        // already chosen.
        await(Fi.get(UserSubjectObservable.class).selectSubject(user, 1));
    }

    /** Lesson 121 (INTERACTION: a picture, then "How many apples are there?") as ContentUnitsGroupActivity opens it. */
    private Activity openLesson() {
        // Only the first unit of chapter 12 is used, and the tests expect its id to be 121.
        ContentUnit unit = await(Fi.get(ChapterObservable.class).fetch(12)).contentUnits.get(0);
        Intent intent = intentFor(unit);
        // The whole unit is added beside the id that intentFor puts; the chapter test below sends
        // the id alone.
        intent.putExtra("contentUnit", unit);
        return open(intent);
    }

    private static Intent intentFor(ContentUnit unit) {
        // Asks ContentManager which screen the unit opens in, and the next line fails unless that
        // screen is the native player, so a change in routing shows up here.
        Class<?> next = Fi.get(ContentManager.class).getContentActivity(unit);
        assertEquals(ConsumerKitActivity.class, next);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), next);
        // The Serializable cast picks that putExtra overload, and the hand-over test reads the id
        // back as the Long 121L.
        intent.putExtra("contentUnitId", (Serializable) unit.id);
        return intent;
    }

    private static Activity open(Intent intent) {
        Activity activity = start(ConsumerKitActivity.class, intent, 1);
        View player = activity.findViewById(R.id.consumerView);
        // The wait's result is not asserted here, so when the player stays hidden the next line
        // fails with the screen's text as its message.
        until(60, () -> player.getVisibility() == View.VISIBLE);
        assertEquals(Screen.text(activity), View.VISIBLE, player.getVisibility());
        return activity;
    }

    /**
     * Searches the tree depth first for the first TextView whose text equals the string exactly,
     * and returns null when none does; contentEquals also accepts styled CharSequence text.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tap(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        // When no view matches, the failure message lists everything the screen shows.
        assertNotNull(text + " in " + Screen.text(activity), view);
        view.performClick();
        idle(1);
    }

    private static void next(Activity activity) {
        activity.findViewById(R.id.nextButton).performClick();
        idle(1);
    }

    @Test
    public void anAnsweredLessonIsScoredStoredAndSentToTheLearningRecordStore() throws Exception {
        Activity activity = openLesson();
        next(activity);
        // "Three" leads to the calculated score of 5 checked below, while the queue test taps
        // "Two" and expects 0.
        tap(activity, "Three");
        next(activity);

        // Sending runs asynchronously, so this waits until the backend has recorded a score.
        assertTrue(until(60, () -> !backend.scores().isEmpty()));
        assertEquals(121, backend.scores().get(0).contentUnitId);
        Score score = await(Fi.get(ScoreObservable.class).fetchLocalScore(user, 121));
        assertEquals(5, score.calculated);
    }

    @Test
    public void withoutTheLearningRecordStoreTheResultWaitsInItsQueue() throws Exception {
        // Calls to the scores endpoint fail from here on, so the result has to stay in the local
        // queue.
        backend.failRequests("/statistics/api/v1/scores/universal");
        Activity activity = openLesson();
        next(activity);
        tap(activity, "Two");
        next(activity);

        assertTrue(until(60, () -> !Fi.get(LrsObservable.class).fetchAll().blockingGet().isEmpty()));
        List<LrsProgress> queued = Fi.get(LrsObservable.class).fetchAll().blockingGet();
        // The queued body is JSON text, checked by substring for the lesson id and a wrong answer,
        // and it doubles as the failure message.
        assertTrue(queued.get(0).body, queued.get(0).body.contains("\"contentUnitId\":121") && queued.get(0).body.contains("\"correct\":false"));
        // The local score is still stored, with 0 points, even though sending failed.
        assertEquals(0, await(Fi.get(ScoreObservable.class).fetchLocalScore(user, 121)).calculated);
        assertTrue(backend.scores().isEmpty());
    }

    @Test
    public void aLessonThePlayerCannotReadIsHandedToTheWebPlayer() throws Exception {
        ContentUnit unit = await(Fi.get(ChapterObservable.class).fetch(12)).contentUnits.get(0);
        // the downloaded lesson holds a slide of a kind the player does not know
        File zip = new File(ApplicationProvider.getApplicationContext().getFilesDir(), Assets.offlineAssetPath(unit.zippedContentUrl));
        // try-with-resources closes the stream, which writes the zip's central directory before
        // the player reads the file.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("data.json"));
            // The archive holds only data.json, whose single slide uses the HOLOGRAM template that
            // the native player does not know.
            out.write(("{\"progressionType\":\"INTERACTION\",\"assetExtensionsMapping\":{},\"_embedded\":{\"language\":{\"name\":\"EN\"},"
                    + "\"slides\":[{\"id\":1,\"template\":\"HOLOGRAM\",\"requiresAnswer\":false,\"order\":0}]}}").getBytes(StandardCharsets.UTF_8));
        }
        Activity activity = start(ConsumerKitActivity.class, intentFor(unit), 5);

        // getNextStartedActivity takes the recorded intent out of the queue, so it can be read
        // only once.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsumerKitWrapperActivity.class.getName(), web.getComponent().getClassName());
        // The id arrives as a Long, so the expected value is 121L and not the int 121.
        assertEquals(121L, web.getSerializableExtra("contentUnitId"));
        // The native screen finishes itself once it has handed the lesson over.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theChapterTestIsATimedQuizScoredByItsSolvedSlides() throws Exception {
        ContentUnit test = null;
        // Keeps the last unit of chapter 19 whose method is TEST; comparing from the constant side
        // also copes with a null method.
        for (ContentUnit unit : await(Fi.get(ChapterObservable.class).fetch(19)).contentUnits) {
            if ("TEST".equals(unit.method)) test = unit;
        }
        assertNotNull(test);
        // ChapterActivity opens the test with its id only
        Activity activity = open(intentFor(test));
        tap(activity, "a greeting");
        tap(activity, "Goodbye");
        // a wrong answer comes again until the two minutes of the test are over
        assertTrue(Screen.text(activity), Screen.text(activity).contains("Which is a number?\n[ ] "));
        // Moves the main looper's clock by the full two minutes, so the timer ends the test
        // without any further answers.
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);

        assertTrue(until(60, () -> !backend.scores().isEmpty()));
        assertEquals(191, backend.scores().get(0).contentUnitId);
        Score score = await(Fi.get(ScoreObservable.class).fetchLocalScore(user, 191));
        // The score is compared with a tolerance of 0.001.
        assertEquals(0.5, score.value, 0.001);
    }
}
