/*
 * Tests a group's monthly report for a teacher, using groups and scores added to the backend. The
 * first test opens the report from the group's menu, reads the lesson-score rows and exports a
 * PDF. It then checks the viewer intent and the file written to the app's files directory. The
 * other tests cover a group with no students and the month switcher fragment after its view is
 * recreated.
 */
package de.dortevo.university.mobile.languageapplication.ui.reports;

import android.content.Intent;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.StudentGroupActivity;
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.TeacherTestCase;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The monthly report of a group, opened from the group's menu: scores, lesson scores, attendance, and its PDF. */
public class MonthlyReportActivityTest extends TeacherTestCase {

    @Test
    public void reportsTheMonthAndExportsItAsPdf() throws Exception {
        // Two students are added, but only sam gets a score, 0.8, for content unit 111.
        long id = group("Class 4b", "sam", "lea");
        backend.addScore("sam", 111, 0.8);
        StudentGroupActivity group = start(StudentGroupActivity.class, new Intent().putExtra("studentGroup", id), 1);
        // The group's students must be listed before the menu is used.
        assertTrue(until(30, () -> Screen.read(group).contains("sam")));
        menu(group, R.string.teacher_menu_monthly_report);
        Intent open = started(group, 2);
        assertEquals(id, open.getLongExtra("studentGroup", -1));

        MonthlyReportActivity report = start(MonthlyReportActivity.class, open, 1);
        // The export button, listed by Screen.read as "[button] Export PDF", is waited for before
        // the rows are read.
        assertTrue(until(30, () -> Screen.read(report).contains("[button] Export PDF")));
        List<String> shown = Screen.read(report);
        // The five lines after the lesson-scores heading are the names in order, the lesson title,
        // sam's 80 (0.8 as a percentage) and lea's 0.
        int lessons = shown.indexOf(report.getString(R.string.report_lesson_scores_in_percentage));
        assertEquals("sam's score in the lesson, none for lea", List.of("sam", "lea", "Hello and goodbye", "80", "0"), shown.subList(lessons + 1, lessons + 6));
        assertTrue(shown.contains(report.getString(R.string.report_attendance_title)));

        report.findViewById(R.id.export_to_pdf).performClick();
        // Export starts an ACTION_VIEW intent whose content URI maps to
        // "user.attendance/user_attendance.pdf" in the files directory, which is read back below.
        Intent viewer = started(report, 10);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content://de.dortevo.university.mobile.languageapplication/files/user.attendance/user_attendance.pdf", viewer.getDataString());
        String pdf = new String(Files.readAllBytes(new File(report.getFilesDir(), "user.attendance/user_attendance.pdf").toPath()));
        // "%PDF" is the file header, and "/Count 3" is the page count in a PDF page tree, one page
        // each for scores, lesson scores and attendance.
        assertTrue("a page for the scores, the lesson scores and the attendance", pdf.startsWith("%PDF") && pdf.contains("/Count 3"));
    }

    @Test
    public void aGroupWithoutStudentsHasNoReport() {
        long id = group("Class 4b");
        MonthlyReportActivity report = start(MonthlyReportActivity.class, new Intent().putExtra("studentGroup", id), 1);

        assertTrue(until(30, () -> Screen.read(report).contains(report.getString(R.string.report_no_data))));
        // With no data, the export button is hidden entirely.
        assertEquals(android.view.View.GONE, report.findViewById(R.id.export_to_pdf).getVisibility());
    }

    @Test
    public void theMonthSwitcherWorksAfterItsViewIsMadeAgain() {
        long id = group("Class 4b");
        MonthlyReportActivity report = start(MonthlyReportActivity.class, new Intent().putExtra("studentGroup", id), 1);
        // The currentWeek view holds the label that the switcher shows.
        String month = ((TextView) report.findViewById(R.id.currentWeek)).getText().toString();
        Fragment switcher = report.getSupportFragmentManager().findFragmentById(R.id.rangePickerContainer);
        // its view is made again while the fragment stays, as on a return from the back stack
        report.getSupportFragmentManager().beginTransaction().detach(switcher).commitNow();
        // detach destroys the fragment's view while keeping the instance, and attach builds a new
        // view; commitNow runs each step at once.
        report.getSupportFragmentManager().beginTransaction().attach(switcher).commitNow();
        idle(1);
        assertEquals(month, ((TextView) report.findViewById(R.id.currentWeek)).getText().toString());

        // A changed label after the click shows that the recreated view's button is still wired
        // up.
        report.findViewById(R.id.nextWeek).performClick();
        assertTrue(until(30, () -> !month.equals(((TextView) report.findViewById(R.id.currentWeek)).getText().toString())));
    }
}
