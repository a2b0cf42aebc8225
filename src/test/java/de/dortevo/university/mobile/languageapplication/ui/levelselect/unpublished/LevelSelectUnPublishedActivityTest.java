/*
 * Covers the preview of unpublished content. An editor account is added to the backend and logged
 * in, and a course is chosen. The drawer's unpublished-content entry is then triggered on the home
 * screen. Each following screen is started from the intent the previous one started: level list,
 * then preview, then chapter, with the chapter title checked at the end. The second test checks
 * that the anonymous student registered in the shared setup has the drawer entry hidden.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import com.google.android.material.navigation.NavigationView;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.ui.chapter.unpublished.ChapterUnPublishedActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import de.dortevo.university.mobile.languageapplication.ui.main.unpublished.MainUnPublishedActivity;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** An editor previews the content of a level, drawer entry to a chapter still being edited, which students don't see. */
public class LevelSelectUnPublishedActivityTest extends StudentTestCase {
    @Test
    public void anEditorPreviewsALevelAndItsChapter() {
        // The account is created on the backend with the editor role before the personal login
        // below uses its name and password.
        backend.addUser("ed", "secret1", "ed@example.org", User.ROLE_EDITOR);
        await(Fi.get(UserAuthenticationObservable.class).loginPersonal("ed", "secret1"));
        chooseCourse(1);
        Activity main = start(MainActivity.class, intent(MainActivity.class), 3);
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.unpublishedContent, 0);
        idle(1);
        Activity levels = start(LevelSelectUnPublishedActivity.class, opened(main), 3);
        click(levels, "A1");
        Intent opened = opened(levels);
        assertEquals(MainUnPublishedActivity.class.getName(), opened.getComponent().getClassName());
        // The default of 0 makes the check fail when the extra is missing: picking "A1" must pass
        // subject 1.
        assertEquals(1L, opened.getLongExtra("subjectId", 0));

        Activity preview = start(MainUnPublishedActivity.class, opened, 3);
        assertShows(preview, "[button] 11");
        preview.findViewById(R.id.minimisedPinLayout).performClick();
        click(preview, "Colours");
        opened = opened(preview);
        assertEquals(ChapterUnPublishedActivity.class.getName(), opened.getComponent().getClassName());
        Activity chapter = start(ChapterUnPublishedActivity.class, opened, 3);
        // The chapter screen opened from the preview must show the title that was tapped.
        assertShows(chapter, "Colours");
    }

    @Test
    public void aStudentHasNoPreview() {
        chooseCourse(1);
        Activity main = start(MainActivity.class, intent(MainActivity.class), 3);
        MenuItem preview = ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().findItem(R.id.unpublishedContent);
        // The item stays in the menu but is not visible, so only this check tells a student apart
        // from an editor.
        assertFalse(preview.isVisible());
    }
}
