package de.dortevo.university.mobile.languageapplication.ui.diploma.teacher;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.ui.diploma.DiplomaGeneratorActivity;
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.TeacherTestCase;
import java.util.List;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J30: a diploma for a student of the class, from the teacher centre's diploma form to the generator that makes its PDF.
 * (The generator's drawing of vector images does not run under Robolectric's graphics, so its PDF is not followed here.)
 */
public class TeacherDiplomaActivityTest extends TeacherTestCase {

    @Test
    public void handsTheDiplomaOfALevelToTheGenerator() {
        group("Class 4b", "sam");
        TeacherDiplomaActivity form = start(TeacherDiplomaActivity.class, new Intent(), 1);
        TextView course = form.findViewById(R.id.languageDropDown);
        assertTrue("the teacher's course is preset", until(5, () -> course.getText().length() > 0));
        ((EditText) form.findViewById(R.id.studentName)).setText("Sam Miller");
        ((TextView) form.findViewById(R.id.levelDropDown)).setText("English A1");
        ((TextView) form.findViewById(R.id.diplomaLanguageDropDown)).setText(course.getText());
        form.findViewById(R.id.confirmButton).performClick();

        Intent diploma = started(form, 2);
        assertEquals(DiplomaGeneratorActivity.class.getName(), target(diploma));
        assertEquals("Sam Miller", diploma.getStringExtra("diplomaStudentName"));
        assertEquals(form.getString(R.string.diploma_header), diploma.getStringExtra("diplomaHeader"));
        assertTrue(diploma.getStringExtra("diplomaTitle"), diploma.getStringExtra("diplomaTitle").contains("English A1"));
    }

    @Test
    public void asksForALevelOfTheCourse() {
        group("Class 4b", "sam");
        TeacherDiplomaActivity form = start(TeacherDiplomaActivity.class, new Intent(), 1);
        TextView course = form.findViewById(R.id.languageDropDown);
        assertTrue(until(5, () -> course.getText().length() > 0));
        List<String> shown = messages(form.getViewModel().messages);
        ((TextView) form.findViewById(R.id.diplomaLanguageDropDown)).setText(course.getText());
        for (String level : new String[]{"", "English C2"}) {
            ((TextView) form.findViewById(R.id.levelDropDown)).setText(level);
            form.findViewById(R.id.confirmButton).performClick();
            idle(1);
        }

        String warning = form.getString(R.string.diploma_create_warning);
        assertEquals(List.of(warning, warning), shown);
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
