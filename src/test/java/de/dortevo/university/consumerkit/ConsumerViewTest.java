/*
 * Feeds the player slideshow data it cannot show, then checks what the screen shows, what is
 * logged and what is reported at the end.
 */
package de.dortevo.university.consumerkit;

import de.dortevo.university.consumerkit.log.exceptions.SlideDataNotValidException;
import de.dortevo.university.mobile.languageapplication.Screen;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Slideshow data the player cannot show: a broken slide is skipped, unplayable data is refused. */
public class ConsumerViewTest extends PlayerTestCase {

    @Test
    public void aBrokenSlideShowsAPlaceholderIsLoggedAndPlayGoesOnByItself() throws Exception {
        // Slide 1 has an empty option list; slide 2 is valid, with "Five" as its expected option.
        play("GAME", null, pick(1, "A question without options").put("textOptions", new JSONArray()),
                pick(2, "Which is a number?", "Goodbye", "+Five"));

        assertTrue(Screen.text(screen), Screen.text(screen).contains("slideId=1"));
        assertTrue(errors.get(0) instanceof SlideDataNotValidException);
        // Advancing the main looper by five seconds lets the player leave the placeholder by
        // itself.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        tap("Five");

        // Only slide 2 is reported, and it was answered correctly.
        assertEquals(Arrays.asList(true), correct());
    }

    @Test
    public void aQuizWithoutItsDurationIsRefusedWithTheReason() throws Exception {
        // No properties are given, so the quiz has no duration.
        play("QUIZ", null, pick(1, "Hello means ...", "+a greeting", "a number"));

        String shown = Screen.text(screen);
        assertTrue(shown, shown.contains("duration in Progression:QUIZ is not valid") && !shown.contains("a greeting"));
        assertTrue(errors.get(0) instanceof SlideDataNotValidException);
    }
}
