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
import de.dortevo.university.mobile.languageapplication.management.ContentManager;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.subject.UserSubjectObservable;

import java.io.Serializable;
import java.util.List;

import org.jalvavo.instancefactory.Fi;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J10: a lesson of the course played in the native player, opened as the lesson list opens it. */
public class ConsumerKitActivityTest extends ApiTestCase {
    private User user;

    @Before
    public void signIn() {
        user = await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
        await(Fi.get(UserSubjectObservable.class).selectSubject(user, 1));
    }

    /** Lesson 121 (INTERACTION: a picture, then "How many apples are there?") as ContentUnitsGroupActivity opens it. */
    private Activity openLesson() {
        ContentUnit unit = await(Fi.get(ChapterObservable.class).fetch(12)).contentUnits.get(0);
        Intent intent = intentFor(unit);
        intent.putExtra("contentUnit", unit);
        return open(intent);
    }

    private static Intent intentFor(ContentUnit unit) {
        Class<?> next = Fi.get(ContentManager.class).getContentActivity(unit);
        assertEquals(ConsumerKitActivity.class, next);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), next);
        intent.putExtra("contentUnitId", (Serializable) unit.id);
        return intent;
    }

    private static Activity open(Intent intent) {
        Activity activity = start(ConsumerKitActivity.class, intent, 1);
        View player = activity.findViewById(R.id.consumerView);
        for (int i = 0; i < 100 && player.getVisibility() != View.VISIBLE; i++) idle(1);
        assertEquals(Screen.text(activity), View.VISIBLE, player.getVisibility());
        return activity;
    }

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
        tap(activity, "Three");
        next(activity);

        for (int i = 0; i < 100 && backend.scores().isEmpty(); i++) idle(1);
        assertEquals(121, backend.scores().get(0).contentUnitId);
        Score score = await(Fi.get(ScoreObservable.class).fetchLocalScore(user, 121));
        assertEquals(5, score.calculated);
    }

    @Test
    public void theChapterTestPlaysAsATimedQuizThatMovesOnWithEachAnswer() throws Exception {
        ContentUnit test = null;
        for (ContentUnit unit : await(Fi.get(ChapterObservable.class).fetch(19)).contentUnits) {
            if ("TEST".equals(unit.method)) test = unit;
        }
        assertNotNull(test);
        // ChapterActivity opens the test with its id only
        Activity activity = open(intentFor(test));
        tap(activity, "a greeting");
        tap(activity, "Goodbye");

        for (int i = 0; i < 100 && backend.scores().isEmpty(); i++) idle(1);
        assertEquals(191, backend.scores().get(0).contentUnitId);
        Score score = await(Fi.get(ScoreObservable.class).fetchLocalScore(user, 191));
        assertEquals(0.5, score.value, 0.001);
    }
}
