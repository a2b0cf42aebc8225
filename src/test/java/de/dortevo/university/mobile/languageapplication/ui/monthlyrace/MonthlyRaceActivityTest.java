/*
 * Follows a student from the home screen's teacher button to the monthly race. The race must show
 * the points, and its worksheet list must open a PDF through DocumentActivity. One test serves a
 * worksheet once and then makes requests under "/pdf/" fail; the document screen must then hand
 * the file to a viewer exactly once. Another test checks the race's error text when no course is
 * chosen. The last one calls RaceCalculator directly, with fixed parameters and seed, so the
 * offline scores are deterministic.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace;

import android.app.Activity;
import android.content.Intent;
import com.dortevo.university.statistic.core.dto.RaceParameters;
import com.dortevo.university.statistic.core.dto.RaceResultEntry;
import com.dortevo.university.statistic.core.dto.RandomizationSeed;
import com.dortevo.university.statistic.core.monthly.race.RaceCalculator;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.ui.diploma.student.StudentDiplomasActivity;
import de.dortevo.university.mobile.languageapplication.ui.document.DocumentActivity;
import de.dortevo.university.mobile.languageapplication.ui.downloadables.DownloadablesActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The monthly race with the student's points, and the printable materials it offers. */
public class MonthlyRaceActivityTest extends StudentTestCase {
    @Test
    public void theRaceShowsThePointsAndOpensTheWorksheets() throws IOException {
        chooseCourse(1);
        backend.addScore(user.username, 111, 1.0);
        Activity main = start(MainActivity.class, intent(MainActivity.class), 3);
        main.findViewById(R.id.teacherButton).performClick();
        idle(1);
        Activity race = start(MonthlyRaceActivity.class, opened(main), 3);
        // assertShows keeps running the looper for up to 30 s, so the race has time to load before
        // "5" must appear.
        assertShows(race, "5");

        click(race, "Worksheets");
        Intent opened = opened(race);
        assertEquals(DownloadablesActivity.class.getName(), opened.getComponent().getClassName());
        Activity worksheets = start(DownloadablesActivity.class, opened, 3);
        // The list row is found by its title text, and click climbs to the first parent that has a
        // click listener.
        click(worksheets, "1. Greetings worksheet.pdf");
        Intent document = opened(worksheets);
        // The document intent must mark its content as PDF before the content of the document
        // itself is checked.
        assertEquals("pdf", document.getStringExtra("contentType"));
        assertTrue(pdfShown(document).contains("(greetings worksheet)"));
    }

    @Test
    public void aWorksheetKeptOnTheDeviceOpensOnceWhenItCannotBeDownloaded() throws IOException {
        chooseCourse(1);
        Activity main = start(MainActivity.class, intent(MainActivity.class), 3);
        main.findViewById(R.id.teacherButton).performClick();
        idle(1);
        Activity race = start(MonthlyRaceActivity.class, opened(main), 3);
        click(race, "Worksheets");
        Activity worksheets = start(DownloadablesActivity.class, opened(race), 3);
        click(worksheets, "1. Greetings worksheet.pdf");
        Intent document = opened(worksheets);
        // The first open happens while the backend still serves the file; only afterwards do
        // requests to paths containing "/pdf/" fail.
        pdfShown(document);

        backend.failRequests("/pdf/");
        DocumentActivity screen = start(DocumentActivity.class, document, 1);
        // peekNextStartedActivity leaves the intent queued, so the two reads below still see it.
        assertTrue(until(30, () -> shadowOf(screen).peekNextStartedActivity() != null));
        idle(2);
        assertEquals("application/pdf", shadowOf(screen).getNextStartedActivity().getType());
        // getNextStartedActivity removes each intent it returns, so a second null read proves the
        // viewer was launched only once.
        assertNull("the viewer opens once", shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void withoutACourseThereIsNoRace() {
        // This test selects no course, so the race screen starts without one.
        Activity race = start(MonthlyRaceActivity.class, intent(MonthlyRaceActivity.class), 3);
        assertShows(race, race.getString(R.string.teacher_screen_error));
    }

    @Test
    public void offlineTheSimulatedPlayersHaveOnlyThePointsOfTheDaysGoneBy() {
        // The offline race on May 7th, 2024 (its seed as the screen makes it), the student having 5 points: that month
        // draws no simulated player's first active day before the 9th, and Mia always leads the student.
        List<Integer> scores = new ArrayList<>();
        // The seed is built as the race screen builds it for the date in the comment above, and 5
        // is the student's points.
        for (RaceResultEntry entry : new RaceCalculator().race(new RaceParameters(5, 0, 7, 30, new RandomizationSeed(2024, 4, 9))).getRace()) {
            scores.add(entry.getScore());
        }
        // Seven entries in the order getRace returns them: the student's 5, one simulated player
        // with 6, and five players with no points, since none of them is active before the 7th.
        assertEquals(Arrays.asList(5, 6, 0, 0, 0, 0, 0), scores);
    }
}
