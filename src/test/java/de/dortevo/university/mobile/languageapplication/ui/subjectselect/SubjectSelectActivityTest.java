/*
 * Follows a student without a course from the home screen through the course list and the level
 * list back home. It checks each screen's started intent and, at the end, the stored subject id.
 * The second test makes the backend fail the subjects request, checks for the failure message with
 * no course buttons, then lifts the failure and retries.
 */
package de.dortevo.university.mobile.languageapplication.ui.subjectselect;

import android.app.Activity;
import android.content.Intent;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.levelselect.LevelSelectActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A student without a course is sent from the home screen to the course list, then to the levels, then home. */
public class SubjectSelectActivityTest extends StudentTestCase {
    @Test
    public void aCourseAndALevelLeadToTheHomeScreen() {
        Activity main = start(MainActivity.class, intent(MainActivity.class), 3);
        // With no course chosen, the home screen sends the student to the course list.
        Intent opened = opened(main);
        assertEquals(SubjectSelectActivity.class.getName(), opened.getComponent().getClassName());

        Activity courses = start(SubjectSelectActivity.class, opened, 3);
        // German must not be offered as a button, while English is clicked below.
        assertFalse(Screen.read(courses).contains("[button] German"));
        click(courses, "English");
        opened = opened(courses);
        assertEquals(LevelSelectActivity.class.getName(), opened.getComponent().getClassName());
        // The chosen course passes its language code, en, to the level screen.
        assertEquals("en", opened.getStringExtra("language"));

        Activity levels = start(LevelSelectActivity.class, opened, 3);
        click(levels, "A2");
        assertEquals(MainActivity.class.getName(), opened(levels).getComponent().getClassName());
        // English A2 is stored as subject id 2.
        assertEquals("English A2", Long.valueOf(2), await(Fi.get(UserObservable.class).fetchActive()).preferences.subjectId);
    }

    @Test
    public void coursesThatFailToLoadCanBeRetried() {
        // Requests to the subjects endpoint fail until failRequests(null) lifts the failure.
        backend.failRequests("/content/api/v1/subjects");
        Activity courses = start(SubjectSelectActivity.class, intent(SubjectSelectActivity.class), 3);
        assertShows(courses, courses.getString(R.string.language_selection_subject_downloading_failed));
        assertFalse(Screen.read(courses).contains("[button] English"));

        backend.failRequests(null);
        // The retry button loads the courses again, and idle(2) lets the reload run.
        click(courses, courses.getString(R.string.language_selection_retry));
        idle(2);
        assertShows(courses, "English");
    }
}
