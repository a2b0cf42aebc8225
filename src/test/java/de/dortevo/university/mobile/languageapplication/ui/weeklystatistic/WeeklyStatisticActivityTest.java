/*
 * Checks the weekly statistics screen: after a course is chosen and the backend has a finished
 * lesson, following the home screen's score button shows the week's value; without a course the
 * screen shows its error text.
 */
package de.dortevo.university.mobile.languageapplication.ui.weeklystatistic;

import android.app.Activity;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import org.junit.Test;

/** The home screen's score button shows what the student learned this week. */
public class WeeklyStatisticActivityTest extends StudentTestCase {
    @Test
    public void aFinishedLessonCountsInTheWeek() {
        chooseCourse(1);
        // A full score of 1.0 for content unit 111 stands for the finished lesson in the active
        // student's name.
        backend.addScore(user.username, 111, 1.0);
        Activity main = start(MainActivity.class, intent(MainActivity.class), 3);
        main.findViewById(R.id.scoreButton).performClick();
        idle(1);
        // The home screen's click only sends an intent; the screen it opened is started from that
        // intent.
        Activity week = start(WeeklyStatisticActivity.class, opened(main), 3);
        assertShows(week, "5");
    }

    @Test
    public void withoutACourseThereIsNoWeek() {
        Activity week = start(WeeklyStatisticActivity.class, intent(WeeklyStatisticActivity.class), 3);
        // No course was chosen, so the screen opened directly shows the weekly score error string.
        assertShows(week, week.getString(R.string.main_map_weekly_score_error));
    }
}
