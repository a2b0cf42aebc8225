/*
 * Builds short slideshows from picture and pick slides and plays each one under a single
 * progression: PRESENTATION, timed or untimed QUIZ, or GAME. Each test drives the player with
 * presses and taps. It then checks the progress label, which navigation buttons exist, and the
 * per-slide results from correct().
 */
package de.dortevo.university.consumerkit.slidenavigation;

import android.view.View;

import de.dortevo.university.consumerkit.PlayerTestCase;
import de.dortevo.university.mobile.languageapplication.Screen;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How the player moves through a slideshow for each kind of progression. */
public class SlideNavigationTest extends PlayerTestCase {
    /**
     * Ids of the next and back buttons, used through press() and findViewById.
     */
    private static final int NEXT = de.dortevo.university.mobile.languageapplication.R.id.nextButton;
    private static final int BEFORE = de.dortevo.university.mobile.languageapplication.R.id.beforeButton;

    @Test
    public void aPresentationGoesBackAndForthAndCountsEverySlideAsRight() throws Exception {
        play("PRESENTATION", null, picture(1), pick(2, "How many apples are there?", "+Three", "Two"), picture(3));

        assertEquals("1/3", progress());
        // There is no way back from the first slide.
        assertEquals(View.INVISIBLE, player.findViewById(BEFORE).getVisibility());
        press(NEXT);
        // A wrong pick on slide two, yet the final list is still all true.
        tap("Two");
        press(BEFORE);
        assertEquals("1/3", progress());
        press(NEXT);
        press(NEXT);
        assertEquals("3/3", progress());
        press(NEXT);

        assertEquals(Arrays.asList(true, true, true), correct());
    }

    @Test
    public void aTimedQuizMovesOnWithEachAnswerAsksWrongOnesAgainAndEndsWhenTheTimeIsUp() throws Exception {
        play("QUIZ", new JSONObject().put("quizDuration", "60"),
                pick(1, "Hello means ...", "+a greeting", "a number"), pick(2, "Which is a number?", "Goodbye", "+Five"));

        assertNull(player.findViewById(NEXT));
        // A wrong answer moves on at once, so progress now shows slide two.
        tap("a number");
        assertEquals("2/2", progress());
        tap("Five");
        // After the last slide, the wrongly answered first slide is asked again while progress
        // stays at 2/2.
        assertTrue(Screen.text(screen), Screen.text(screen).contains("Hello means ..."));
        assertEquals("2/2", progress());
        // Runs main-looper time one second past the 60 s quizDuration.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);

        // time ran out while the wrong answer was asked again: it stays wrong
        assertEquals(Arrays.asList(false, true), correct());
    }

    @Test
    public void anUntimedQuizAsksAWronglyAnsweredSlideAgainUntilItIsRight() throws Exception {
        // A quizDuration of 0 makes the quiz untimed, so the slide repeats until the right option
        // is tapped.
        play("QUIZ", new JSONObject().put("quizDuration", "0"), pick(1, "Hello means ...", "+a greeting", "a number"));

        tap("a number");
        tap("a greeting");

        assertEquals(Collections.singletonList(true), correct());
    }

    @Test
    public void aGameSlideMovesOnByItselfWithoutNavigationButtons() throws Exception {
        play("GAME", null, pick(1, "Hello means ...", "+a greeting", "a number"), pick(2, "Which is a number?", "Goodbye", "+Five"));

        assertNull(player.findViewById(NEXT));
        // The wrong answer also moves on and is not asked again: two taps give two results.
        tap("a number");
        tap("Five");

        assertEquals(Arrays.asList(false, true), correct());
    }
}
