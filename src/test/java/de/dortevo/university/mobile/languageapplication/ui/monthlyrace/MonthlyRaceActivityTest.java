package de.dortevo.university.mobile.languageapplication.ui.monthlyrace;

import android.app.Activity;
import android.content.Intent;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.ui.diploma.student.StudentDiplomasActivity;
import de.dortevo.university.mobile.languageapplication.ui.downloadables.DownloadablesActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import java.io.IOException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J15: the monthly race with the student's points, and the printable materials it offers. */
public class MonthlyRaceActivityTest extends StudentTestCase {
    @Test
    public void theRaceShowsThePointsAndOpensTheWorksheets() throws IOException {
        chooseCourse(1);
        backend.addScore(user.username, 111, 1.0);
        Activity main = start(MainActivity.class, intent(MainActivity.class), 3);
        main.findViewById(R.id.teacherButton).performClick();
        idle(1);
        Activity race = start(MonthlyRaceActivity.class, opened(main), 3);
        assertShows(race, "5");

        click(race, "Worksheets");
        Intent opened = opened(race);
        assertEquals(DownloadablesActivity.class.getName(), opened.getComponent().getClassName());
        Activity worksheets = start(DownloadablesActivity.class, opened, 3);
        click(worksheets, "1. Greetings worksheet.pdf");
        Intent document = opened(worksheets);
        assertEquals("pdf", document.getStringExtra("contentType"));
        assertTrue(pdfShown(document).contains("(greetings worksheet)"));
    }

    @Test
    public void withoutACourseThereIsNoRace() {
        Activity race = start(MonthlyRaceActivity.class, intent(MonthlyRaceActivity.class), 3);
        assertShows(race, race.getString(R.string.teacher_screen_error));
    }
}
