package com.dortevo.university.statistic.core;

import com.dortevo.university.statistic.core.dto.SlideshowScoreResult;

import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.data.tools.LrsProgressTracking;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A lesson's result as both players compute it from the answers they report (LrsProgressTracking.getFinalResult)
 * for each slideshow type: the weighted share of the reachable points, graded 0..5.
 */
public class ScoreCalculatorTest extends AppTestCase {
    /** A right answer, and a game slide with 12 of 20 points (weight 2) that counts as not solved. */
    private static final String PARTLY = "{\"answers\":["
            + "{\"correct\":true,\"score\":1.0,\"maxScore\":1.0,\"weight\":1.0},"
            + "{\"correct\":false,\"score\":12.0,\"maxScore\":20.0,\"weight\":2.0}]}";

    private static String rightOf(int right, int total) {
        StringBuilder answers = new StringBuilder("{\"answers\":[");
        for (int i = 0; i < total; i++) {
            answers.append(i > 0 ? "," : "").append("{\"correct\":").append(i < right).append(",\"maxScore\":1,\"weight\":1}");
        }
        return answers.append("]}").toString();
    }

    @Test
    public void theDefaultCountsTheShareOfPointsOfEverySlide() {
        SlideshowScoreResult result = LrsProgressTracking.getFinalResult(PARTLY, "INTERACTION");

        assertEquals((1 + 2 * 0.6) / 3, result.getScaledScore(), 1e-9);
        assertEquals(0, result.getScore());
        assertEquals(1, result.getCorrectAnswersCount());
        assertEquals(2, result.getTotalAnswersCount());
        // without a score an answer gives all or nothing
        assertEquals(0.5, LrsProgressTracking.getFinalResult(rightOf(1, 2), null).getScaledScore(), 1e-9);
    }

    @Test
    public void quizzesWithAndWithoutTimeLimitCountOnlySolvedSlides() {
        assertEquals(1.0 / 3, LrsProgressTracking.getFinalResult(PARTLY, "QUIZ").getScaledScore(), 1e-9);
        assertEquals(1.0 / 3, LrsProgressTracking.getFinalResult(PARTLY, "QUIZ_UNLIMITED").getScaledScore(), 1e-9);
    }

    @Test
    public void theShareIsGradedFromFiveDownToZero() {
        int[] grades = new int[6];
        int[][] cases = {{20, 20}, {19, 20}, {18, 20}, {17, 20}, {16, 20}, {15, 20}};
        for (int i = 0; i < cases.length; i++) {
            grades[i] = LrsProgressTracking.getFinalResult(rightOf(cases[i][0], cases[i][1]), "QUIZ").getScore();
        }
        assertEquals("[5, 4, 3, 2, 1, 0]", java.util.Arrays.toString(grades));
    }
}
