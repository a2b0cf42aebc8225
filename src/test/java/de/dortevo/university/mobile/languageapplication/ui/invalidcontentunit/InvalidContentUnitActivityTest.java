/*
 * repair opens a chapter's lesson list and returns the intent started for a lesson title,
 * asserting it targets the repair screen. In the first test, the storyline resources fail while
 * the lesson list loads, so the lesson is flagged; the backend is then restored, and the repair
 * screen fetches the lesson again, finishes and starts StorylineActivity with the repaired unit.
 * In the second test, a lesson with no content on the server keeps the screen open with a notice,
 * starts nothing and leaves the stored lesson unchanged.
 */
package de.dortevo.university.mobile.languageapplication.ui.invalidcontentunit;

import android.content.Intent;

import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import de.dortevo.university.mobile.languageapplication.ui.storyline.StorylineActivity;

import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A lesson that came without its content links opens, from its chapter's lesson list, the repair screen, which fetches it anew. */
public class InvalidContentUnitActivityTest extends StudentTestCase {

    /** The repair screen's intent, as the lesson list opens it for the lesson of the title. */
    private Intent repair(long chapterId, String title) {
        // fromLessonList is a base case helper returning the intent that clicking the lesson
        // starts.
        Intent opened = fromLessonList(chapterId, title);
        assertEquals(InvalidContentUnitActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    @Test
    public void aStorylineFetchedWhileItsPageWasUnreachableIsRepairedAndOpens() {
        chooseCourse(1);
        // Set after chooseCourse and before the lesson list opens, so the failure hits only the
        // lesson's loading.
        backend.failRequests("/media/api/v1/storylineresources/");
        Intent intent = repair(12, "A short story");
        // null clears the failing path, so the repair screen's own fetch succeeds.
        backend.failRequests(null);
        InvalidContentUnitActivity activity = start(InvalidContentUnitActivity.class, intent, 1);

        // the screen shows each outcome after 5 s
        assertTrue(until(30, activity::isFinishing));
        // The repair screen starts the lesson before it finishes.
        Intent lesson = shadowOf(activity).getNextStartedActivity();
        assertEquals(StorylineActivity.class.getName(), lesson.getComponent().getClassName());
        // The id extra is a boxed Long.
        assertEquals(122L, lesson.getSerializableExtra("contentUnitId"));
        ContentUnit repaired = (ContentUnit) lesson.getSerializableExtra("contentUnit");
        // The repaired unit now carries its storyline page link.
        assertTrue(repaired.contentUrl, repaired.contentUrl.endsWith("/story.html"));
    }

    @Test
    public void aLessonTheServerHasNoContentForStaysAndTheScreenSaysSo() {
        chooseCourse(2);
        InvalidContentUnitActivity activity = start(InvalidContentUnitActivity.class, repair(21, "Buying a ticket"), 1);

        // The notice appears only after a delay, so the test polls for part of it first.
        until(30, () -> Screen.text(activity).contains("No repaired"));
        assertTrue(Screen.text(activity), Screen.text(activity).contains("No repaired version of this lesson is available yet."));
        // Without repaired content, no lesson is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Unit 212 is still stored locally with its title.
        assertEquals("Buying a ticket", await(Fi.get(ContentUnitObservable.class).fetchLocal(212)).title);
    }
}
