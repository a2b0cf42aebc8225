/*
 * Searching the index for "goodbye" hides "One to five", and Open next to "Hello and goodbye"
 * starts a screen with content unit 111. A failed index request shows the empty view and hides the
 * search field.
 */
package de.dortevo.university.mobile.languageapplication.ui.index;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The searchable index of the course's chapters, methods and lessons. */
public class IndexActivityTest extends StudentTestCase {
    @Test
    public void aKeywordFindsItsLesson() {
        chooseCourse(1);
        Activity index = start(IndexActivity.class, intent(IndexActivity.class), 3);
        ((EditText) index.findViewById(R.id.search)).setText("goodbye");
        // Idles so the filter runs on the typed text before the screen is read.
        idle(2);
        assertFalse(Screen.read(index).contains("One to five"));
        clickNextTo(index, "Hello and goodbye", "Open");
        // The extra comes back as a boxed Long, so the expected value must be the Long 111L for
        // assertEquals to match.
        assertEquals(111L, opened(index).getSerializableExtra("contentUnitId"));
    }

    @Test
    public void anIndexThatFailsToLoadShowsTheEmptyView() {
        chooseCourse(1);
        // The index request fails before the screen starts, so the first load already fails.
        backend.failRequests("/language/index");
        Activity index = start(IndexActivity.class, intent(IndexActivity.class), 3);
        assertEquals(View.VISIBLE, index.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, index.findViewById(R.id.search).getVisibility());
    }
}
