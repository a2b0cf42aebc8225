package de.dortevo.university.mobile.languageapplication.ui.diploma.student;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.ui.diploma.DiplomaGeneratorActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J11: a passed level test gives a diploma, which the student names for the PDF generator. */
public class StudentDiplomasActivityTest extends StudentTestCase {
    @Test
    public void aPassedLevelTestGivesADiplomaPdf() {
        chooseCourse(1);
        backend.addScore(user.username, 191, 1.0);
        Activity diplomas = start(StudentDiplomasActivity.class, intent(StudentDiplomasActivity.class), 3);
        click(diplomas, "English English A1");
        name("Alex").findViewById(R.id.confirmButton).performClick();
        idle(1);
        Intent opened = opened(diplomas);
        assertEquals(DiplomaGeneratorActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Alex", opened.getStringExtra("diplomaStudentName"));

        assertTrue(opened.getStringExtra("diplomaTitle").endsWith("English A1"));
        // The PDF itself (android.graphics.pdf.PdfDocument) is native code that Robolectric does not run.
    }

    @Test
    public void anAnonymousStudentMustGiveAName() {
        chooseCourse(1);
        backend.addScore(user.username, 191, 1.0);
        Activity diplomas = start(StudentDiplomasActivity.class, intent(StudentDiplomasActivity.class).putExtra("subjectId", 1L), 3);
        name(" ").findViewById(R.id.confirmButton).performClick();
        idle(1);
        assertShows(diplomas, diplomas.getString(R.string.name_is_required));
        assertNull(opened(diplomas));
    }

    @Test
    public void noPassedTestNoDiploma() {
        chooseCourse(1);
        Activity diplomas = start(StudentDiplomasActivity.class, intent(StudentDiplomasActivity.class), 3);
        assertEquals(0, ((androidx.recyclerview.widget.RecyclerView) diplomas.findViewById(R.id.diplomasLayout)).getAdapter().getItemCount());
    }

    private static Dialog name(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nameInput)).setText(name);
        return dialog;
    }
}
