/*
 * Follows a student with course 1 from the home screen to a chapter, one of its methods, and a
 * lesson. At each step it checks the intent extras that carry the chosen chapter, method and unit
 * to the next screen. A second test makes the chapter requests fail, expects the download error,
 * then lets them succeed and expects the retry button to load the chapter.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter;

import android.app.Activity;
import android.content.Intent;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.ui.content.ContentUnitsGroupActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import java.util.List;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The home screen's first chapter, its methods, the lessons of one method, and a lesson. */
public class ChapterActivityTest extends StudentTestCase {
    @Test
    public void aChapterOpensTheLessonsOfAMethod() {
        chooseCourse(1);
        Activity main = start(MainActivity.class, intent(MainActivity.class), 3);
        // Chapter 11 is shown as the first button, which the click below opens.
        assertShows(main, "[button] 11");
        main.findViewById(R.id.button1Index).performClick();
        idle(1);
        Intent opened = opened(main);
        assertEquals(ChapterActivity.class.getName(), opened.getComponent().getClassName());
        // The chapter id arrives as a Long, read back as a serializable extra.
        assertEquals(11L, opened.getSerializableExtra("chapterId"));

        Activity chapter = start(ChapterActivity.class, opened, 3);
        assertShows(chapter, "Greetings");
        click(chapter, chapter.getString(R.string.chapter_lesson));
        opened = opened(chapter);
        assertEquals(ContentUnitsGroupActivity.class.getName(), opened.getComponent().getClassName());
        // The lesson method is passed as a string together with its content units, one in this
        // course.
        assertEquals("LESSON", opened.getStringExtra("method"));
        assertEquals(1, ((List<?>) opened.getSerializableExtra("contentUnits")).size());

        Activity lessons = start(ContentUnitsGroupActivity.class, opened, 3);
        click(lessons, "Hello and goodbye");
        // Tapping the lesson sends content unit 111 to the next screen.
        assertEquals(111L, opened(lessons).getSerializableExtra("contentUnitId"));
    }

    @Test
    public void aChapterThatFailsToLoadOffersARetry() {
        chooseCourse(1);
        backend.failRequests("/content/api/v1/chapters/");
        // The cast picks the Serializable overload of putExtra, so the id is stored as a Long
        // object, the form the main screen sends.
        Activity chapter = start(ChapterActivity.class, intent(ChapterActivity.class).putExtra("chapterId", (java.io.Serializable) 11L), 3);
        assertShows(chapter, chapter.getString(R.string.chapter_downloading_assets_failed));

        // Null ends the failures, so the retry below can load.
        backend.failRequests(null);
        click(chapter, chapter.getString(R.string.chapter_retry_download));
        // The retry fetches the chapter again and shows its content.
        assertShows(chapter, "Greetings");
    }
}
