/*
 * Checks the user's scores: per-lesson values, the week and the month's totals, and the month's
 * ranking built from stored offline scores when the network is down. Scores are put into the
 * backend per user before they are read.
 */
package de.dortevo.university.mobile.languageapplication.observable.score;

import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyCalculatedScore;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyOfflineScore;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.WeeklyScore;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import java.util.Arrays;
import java.util.Calendar;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Own progress: the lesson scores (LevelSelect, Chapter), the weekly figures (WeeklyStatistic) and the month's race (MonthlyRace). */
public class ScoreObservableTest extends ApiTestCase {

    @Test
    public void showsLessonScoresAndTheWeeksAndMonthsFifths() {
        User user = await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
        // Raw results 1.0 and 0.9 are expected back as calculated values 5 and 3.
        backend.addScore(user.username, 111, 1.0);
        backend.addScore(user.username, 121, 0.9);
        ScoreObservable scores = Fi.get(ScoreObservable.class);

        int[] calculated = new int[2];
        // Unit 111 goes to slot 0 and any other unit to slot 1, so the order the scores arrive in
        // does not matter.
        for (Score score : await(scores.fetch(user, Arrays.asList(111L, 121L)))) calculated[score.contentUnitId == 111 ? 0 : 1] = score.calculated;
        assertEquals("[5, 3]", Arrays.toString(calculated));

        WeeklyScore week = await(scores.weeklyScore(user, "en", 0));
        // 5 + 3 = 8: the month total and the sum over the week's days must both equal the two
        // lesson scores.
        assertEquals(8, week.monthly);
        int sum = 0;
        for (int day : week.weekly.values()) sum += day;
        assertEquals(8, sum);

        MonthlyCalculatedScore month = await(scores.monthlyCalculatedScore(user, "en", 0));
        // The only scorer leads the month's race with the same 8 points.
        assertEquals(user.username, month.records.get(0).username);
        assertEquals(8, month.records.get(0).score);
    }

    @Test
    public void theMonthsRankingWithoutTheNetworkKeepsUsersTiedOnAScore() {
        User user = await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
        // The ranking request fails, so monthlyScore has to answer from the stored offline scores.
        backend.failRequests("/statistics/api/v1/users/ranking");
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH);
        // Users a and b are tied at 50 and c has 40, all in the current year and month so they
        // count for this month.
        await(Fi.get(DataObservable.class).storeMonthlyOfflineScore(Arrays.asList(new MonthlyOfflineScore("a", "en", year, month, 50),
                new MonthlyOfflineScore("b", "en", year, month, 50), new MonthlyOfflineScore("c", "en", year, month, 40))));

        // Three records means neither tied user displaced the other.
        assertEquals(3, await(Fi.get(ScoreObservable.class).monthlyScore(user, "en", 0)).records.size());
    }
}
