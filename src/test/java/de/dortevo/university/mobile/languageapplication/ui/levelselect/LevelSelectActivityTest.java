/*
 * Checks the level list opened for language "en" with no course selected: tapping the first level
 * button shows the missing-subject message and starts no screen.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect;

import android.app.Activity;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import org.junit.Test;

import static org.junit.Assert.assertNull;

public class LevelSelectActivityTest extends StudentTestCase {
    @Test
    public void aLevelWithoutCourseOnlyWarns() {
        Activity levels = start(LevelSelectActivity.class, intent(LevelSelectActivity.class).putExtra("language", "en"), 3);
        levels.findViewById(R.id.button1).performClick();
        idle(1);
        assertShows(levels, levels.getString(R.string.level_select_missing_subject));
        // opened drains every started intent and returns the last one that has a component, so
        // null means no screen was started.
        assertNull(opened(levels));
    }
}
