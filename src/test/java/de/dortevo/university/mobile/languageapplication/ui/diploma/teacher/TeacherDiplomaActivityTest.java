/*
 * Three tests of the teacher's diploma form. In the first, the form fills in the teacher's course
 * asynchronously, the remaining fields are set, and confirming starts the generator, whose viewer
 * intent points at a PDF stored under student.diploma in the files directory. In the second, the
 * view model's page generation is called directly, and the view it draws on must be drawn on the
 * main looper thread. In the third, an empty level and "English C2" each give the form's warning
 * and start nothing.
 */
package de.dortevo.university.mobile.languageapplication.ui.diploma.teacher;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.ui.diploma.DiplomaGeneratorActivity;
import de.dortevo.university.mobile.languageapplication.ui.diploma.DiplomaGeneratorViewModel;
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.ShadowPdfDocument;
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.TeacherTestCase;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A diploma for a student of the class, from the teacher centre's diploma form to the PDF that the generator makes. */
@Config(shadows = ShadowPdfDocument.ColorSpaceBitmap.class)
public class TeacherDiplomaActivityTest extends TeacherTestCase {

    @Test
    public void makesTheDiplomaPdfOfALevel() throws IOException {
        // Sets up the class and its member through the base case before the form opens.
        group("Class 4b", "sam");
        TeacherDiplomaActivity form = start(TeacherDiplomaActivity.class, new Intent(), 1);
        TextView course = form.findViewById(R.id.languageDropDown);
        // The course loads asynchronously; the test waits for it because the diploma language
        // below is copied from it.
        assertTrue("the teacher's course is preset", until(30, () -> course.getText().length() > 0));
        ((EditText) form.findViewById(R.id.studentName)).setText("Sam Miller");
        ((TextView) form.findViewById(R.id.levelDropDown)).setText("English A1");
        ((TextView) form.findViewById(R.id.diplomaLanguageDropDown)).setText(course.getText());
        form.findViewById(R.id.confirmButton).performClick();

        // started is a base case helper that returns the intent the form started.
        Intent diploma = started(form, 2);
        assertEquals(DiplomaGeneratorActivity.class.getName(), target(diploma));
        assertEquals("Sam Miller", diploma.getStringExtra("diplomaStudentName"));
        assertEquals(form.getString(R.string.diploma_header), diploma.getStringExtra("diplomaHeader"));
        assertTrue(diploma.getStringExtra("diplomaTitle"), diploma.getStringExtra("diplomaTitle").contains("English A1"));

        DiplomaGeneratorActivity generator = start(DiplomaGeneratorActivity.class, diploma, 1);
        Intent pdf = started(generator, 5);
        // target is expected to give the action for the viewer intent, while for the generator
        // intent it was compared with a class name.
        assertEquals(Intent.ACTION_VIEW + " application/pdf", target(pdf) + " " + pdf.getType());
        String name = pdf.getData().getLastPathSegment();
        // The URI's last segment must name a file under student.diploma in the generator's files
        // directory, and pdf must accept that file.
        assertTrue(name, name.endsWith(" Sam Miller.pdf") && pdf(new File(generator.getFilesDir(), "student.diploma/" + name)));
    }

    @Test
    public void drawsTheDiplomaPageOnTheMainThread() {
        // A copy-on-write list, because the draw may run on another thread while the test polls
        // the list.
        List<Thread> drawnOn = new CopyOnWriteArrayList<>();
        View page = new View(ApplicationProvider.getApplicationContext()) {
            @Override
            public void draw(Canvas canvas) {
                drawnOn.add(Thread.currentThread());
            }
        };
        // Gives the view a non-zero size before it is handed to the generator.
        page.layout(0, 0, 595, 842);
        // Called from the test thread; the overridden draw records whichever thread the generator
        // draws on.
        new DiplomaGeneratorViewModel().certificateGenerate(List.of(page));
        assertTrue(until(30, () -> !drawnOn.isEmpty()));
        // The first draw must have run on the main looper's thread.
        assertEquals(Looper.getMainLooper().getThread(), drawnOn.get(0));
    }

    @Test
    public void asksForALevelOfTheCourse() {
        group("Class 4b", "sam");
        TeacherDiplomaActivity form = start(TeacherDiplomaActivity.class, new Intent(), 1);
        TextView course = form.findViewById(R.id.languageDropDown);
        assertTrue(until(30, () -> course.getText().length() > 0));
        // Messages are collected before the clicks, so both warnings are captured.
        List<String> shown = messages(form.getViewModel().messages);
        ((TextView) form.findViewById(R.id.diplomaLanguageDropDown)).setText(course.getText());
        // Each bad level gets its own click and idle, giving one warning per click.
        for (String level : new String[]{"", "English C2"}) {
            ((TextView) form.findViewById(R.id.levelDropDown)).setText(level);
            form.findViewById(R.id.confirmButton).performClick();
            idle(1);
        }

        String warning = form.getString(R.string.diploma_create_warning);
        // Exactly two warnings, both the same string; an extra message or a missing one fails the
        // test.
        assertEquals(List.of(warning, warning), shown);
        // Neither click may start the generator.
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
