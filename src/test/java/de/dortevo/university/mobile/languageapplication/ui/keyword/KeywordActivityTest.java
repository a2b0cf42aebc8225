/*
 * Sets up a user through the observables instead of the UI: registers an anonymous user, selects
 * subject 1 and takes the first unit of chapter 11. ContentManager must route that unit to
 * KeywordActivity, which is started with the extras the lesson list passes. The screen must show
 * the lesson title, its keywords and the given title, and its start button opens
 * ConsumerKitActivity for unit 111.
 */
package de.dortevo.university.mobile.languageapplication.ui.keyword;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.ContentManager;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.subject.UserSubjectObservable;
import de.dortevo.university.mobile.languageapplication.ui.consumerkit.ConsumerKitActivity;

import java.io.Serializable;

import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The keyword preview shown before a lesson, opened as the lesson list opens it; its start button opens the player. */
public class KeywordActivityTest extends ApiTestCase {

    @Test
    public void showsTheLessonsKeywordsAndStartsTheLesson() {
        // await blocks until the registration completes and returns the user.
        User user = await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
        await(Fi.get(UserSubjectObservable.class).selectSubject(user, 1));
        ContentUnit unit = await(Fi.get(ChapterObservable.class).fetch(11)).contentUnits.get(0);
        // The chosen screen is asserted, so a routing change fails here instead of starting the
        // wrong screen below.
        Class<?> next = Fi.get(ContentManager.class).getKeywordsActivity(unit);
        assertEquals(KeywordActivity.class, next);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), next);
        // The casts select putExtra's Serializable overload.
        intent.putExtra("contentUnit", (Serializable) unit);
        intent.putExtra("contentUnitId", (Serializable) unit.id);
        // This title must appear on the screen, as checked below.
        intent.putExtra("title", "Lessons");

        KeywordActivity activity = start(KeywordActivity.class, intent, 2);
        String screen = Screen.text(activity);
        // The keywords appear separated by a blank line.
        assertTrue(screen, screen.contains("Hello and goodbye") && screen.contains("hello\n\ngoodbye") && screen.contains("Lessons"));

        activity.findViewById(R.id.startButton).performClick();
        idle(1);
        Intent lesson = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsumerKitActivity.class.getName(), lesson.getComponent().getClassName());
        // getLongExtra gives 0 when the extra is missing, which would fail the comparison with
        // 111.
        assertEquals(111L, lesson.getLongExtra("contentUnitId", 0));
    }
}
