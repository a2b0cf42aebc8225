/*
 * A score stored on the fake backend gives the student a diploma row. Clicking the row opens a
 * name dialog, and confirming it starts DiplomaGeneratorActivity with the name and title extras.
 * The generator in turn starts a viewer for a PDF, which is read back through the content
 * resolver. Other tests check that a blank name is refused and that no score means an empty list.
 * ShadowPdfDocument and its bitmap shadow stand in for PDF rendering, so the file has no text to
 * check.
 */
package de.dortevo.university.mobile.languageapplication.ui.diploma.student;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.ui.diploma.DiplomaGeneratorActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.ShadowPdfDocument;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A passed level test gives a diploma, which the student names for the PDF generator. */
@Config(shadows = {ShadowPdfDocument.class, ShadowPdfDocument.ColorSpaceBitmap.class})
public class StudentDiplomasActivityTest extends StudentTestCase {
    @Test
    public void aPassedLevelTestGivesADiplomaPdf() throws IOException {
        chooseCourse(1);
        // Records a score for the user on the backend; without it the list stays empty, as
        // noPassedTestNoDiploma checks.
        backend.addScore(user.username, 191, 1.0);
        Activity diplomas = start(StudentDiplomasActivity.class, intent(StudentDiplomasActivity.class), 3);
        // Picks the row by the exact text it shows, which opens the name dialog.
        click(diplomas, "English English A1");
        // The confirm button belongs to the dialog, not to the activity, so it is looked up on the
        // dialog that name returns.
        name("Alex").findViewById(R.id.confirmButton).performClick();
        idle(1);
        Intent opened = opened(diplomas);
        assertEquals(DiplomaGeneratorActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Alex", opened.getStringExtra("diplomaStudentName"));

        // Only the end of the title is checked, because the test does not fix how the title
        // starts.
        assertTrue(opened.getStringExtra("diplomaTitle").endsWith("English A1"));

        Activity generator = start(DiplomaGeneratorActivity.class, opened, 1);
        // The generator works asynchronously; peek leaves the started intent in the queue for
        // getNextStartedActivity on the next line.
        assertTrue("the generator shows its PDF", until(30, () -> shadowOf(generator).peekNextStartedActivity() != null));
        Intent pdf = shadowOf(generator).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        // The file name ends with a space followed by the student's name.
        assertTrue(pdf.getData().getPath(), pdf.getData().getPath().endsWith(" Alex.pdf"));
        // the viewer reads it through the app's FileProvider: one page (ShadowPdfDocument keeps no text)
        String file = new String(generator.getContentResolver().openInputStream(pdf.getData()).readAllBytes(), StandardCharsets.US_ASCII);
        // The shadow writes no text, so only the PDF header and a page tree count of one page are
        // checked.
        assertTrue(file, file.startsWith("%PDF") && file.contains("/Count 1>>"));
    }

    @Test
    public void anAnonymousStudentMustGiveAName() {
        chooseCourse(1);
        backend.addScore(user.username, 191, 1.0);
        // With subjectId in the intent, the name dialog is already showing, so no row is clicked
        // before it.
        Activity diplomas = start(StudentDiplomasActivity.class, intent(StudentDiplomasActivity.class).putExtra("subjectId", 1L), 3);
        // A name made only of a space counts as missing.
        name(" ").findViewById(R.id.confirmButton).performClick();
        idle(1);
        assertShows(diplomas, diplomas.getString(R.string.name_is_required));
        // Nothing is started when the name is refused.
        assertNull(opened(diplomas));
    }

    @Test
    public void noPassedTestNoDiploma() {
        chooseCourse(1);
        Activity diplomas = start(StudentDiplomasActivity.class, intent(StudentDiplomasActivity.class), 3);
        // Without a score, the adapter holds no rows at all.
        assertEquals(0, ((androidx.recyclerview.widget.RecyclerView) diplomas.findViewById(R.id.diplomasLayout)).getAdapter().getItemCount());
    }

    // Takes the most recently shown dialog, so it must be called after the dialog has opened; it
    // returns the dialog for the confirm click.
    private static Dialog name(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nameInput)).setText(name);
        return dialog;
    }
}
