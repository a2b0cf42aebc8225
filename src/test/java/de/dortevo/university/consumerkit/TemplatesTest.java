/*
 * Plays lesson-all-templates.json through the player in two ways: each slide alone in its own copy
 * of the lesson, and a few single templates driven with clicks, taps and drags. Every test rereads
 * the JSON through lesson(), so edits made to one copy never reach another test or loop pass. The
 * all-templates test collects failures per template instead of stopping at the first one. The
 * player's error list is cleared right before the step under test, so earlier errors do not count.
 * The crossword tests move letter tiles into cells with synthetic drag events sent through drop().
 */
package de.dortevo.university.consumerkit;

import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dortevo.university.consumerkit.slide.dragdrop.crossword.CrosswordItemViewTag;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Every kind of slide a lesson may hold (one valid slide of each of the 40 templates) is shown by the player. */
public class TemplatesTest extends PlayerTestCase {

    /**
     * Parses the resource from this class's package as UTF-8 anew on each call, so callers may
     * change the returned object freely.
     */
    private JSONObject lesson() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("lesson-all-templates.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void everyTemplateIsShownWithoutAnError() throws Exception {
        JSONObject lesson = lesson();
        JSONArray slides = lesson.getJSONObject("_embedded").getJSONArray("slides");
        List<String> failed = new ArrayList<>();
        for (int i = 0; i < slides.length(); i++) {
            String template = slides.getJSONObject(i).getString("template");
            // Makes a fresh copy of the whole lesson for each slide by reparsing its text. The
            // progression follows the template: "GAME_BINGO" starts with GAME_ and plays as GAME,
            // "FLASHCARD" plays as FLASHCARD, and any other template plays as INTERACTION.
            JSONObject one = new JSONObject(lesson.toString())
                    .put("progressionType", template.startsWith("GAME_") ? "GAME" : template.equals("FLASHCARD") ? "FLASHCARD" : "INTERACTION");
            // Swaps the copy's slide list for a one-element array, so only slide i is played.
            one.getJSONObject("_embedded").put("slides", new JSONArray().put(slides.getJSONObject(i)));
            showPlayer();
            // Cleared after showPlayer and before play, so only errors raised while this slide
            // plays are judged.
            errors.clear();
            try {
                play(one);
            } catch (RuntimeException e) {
                // A thrown error is recorded with its template, and the loop goes on to the next
                // slide.
                failed.add(template + ": " + e);
            }
            for (RuntimeException error : errors) {
                // Robolectric plays no media: the player's audio and video errors are expected here
                if (!error.getClass().getSimpleName().matches("AudioException|VideoException")) failed.add(template + ": " + error);
            }
        }
        // Comparing with an empty list makes a failure print every failed template with its error
        // at once.
        assertEquals(new ArrayList<String>(), failed);
    }

    /** The lesson with only its slide of the template, played as the progression. */
    private JSONObject only(String template, String progression) throws Exception {
        JSONObject lesson = lesson().put("progressionType", progression);
        JSONArray slides = lesson.getJSONObject("_embedded").getJSONArray("slides");
        for (int i = 0; i < slides.length(); i++) {
            // If several slides share the template, the last one wins; if none does, the lesson
            // keeps all its slides. The loop still walks the original array held in slides after
            // the put replaces it.
            if (slides.getJSONObject(i).getString("template").equals(template)) {
                lesson.getJSONObject("_embedded").put("slides", new JSONArray().put(slides.getJSONObject(i)));
            }
        }
        return lesson;
    }

    @Test
    public void aFlashcardWithoutAPictureTurnsOverToItsWord() throws Exception {
        JSONObject lesson = only("FLASHCARD", "FLASHCARD");
        // Drops the image key from that single slide, so the flashcard has no picture.
        lesson.getJSONObject("_embedded").getJSONArray("slides").getJSONObject(0).remove("image");
        play(lesson);

        player.findViewById(R.id.coverImageView).performClick();
        // Gives the click's queued main-thread work a second to run before the screen is read.
        idle(1);

        // The screen's text is the failure message, so a failed run shows what was visible.
        assertTrue(Screen.text(screen), Screen.text(screen).contains("cat"));
    }

    @Test
    public void aPausedBingoAnnouncesNoWordUntilItResumes() throws Exception {
        play(only("GAME_BINGO", "GAME"));
        ((ViewGroup) player.findViewById(R.id.bingoGrid)).getChildAt(0).performClick();
        // Pauses after a first cell is clicked. Errors are cleared only after the pause, so the
        // three paused seconds must raise none, meaning no word's audio was tried.
        player.onPause();
        errors.clear();
        idle(3);
        assertEquals(new ArrayList<RuntimeException>(), errors);
        player.onResume();
        // Robolectric plays no media: the word's audio shows as its error
        assertTrue(until(3, () -> errors.toString().contains("assets/2.mp3")));
    }

    /** Drags the letter's tile onto the crossword's cell at x, y. */
    private void drop(String letter, int x, int y) {
        ViewGroup letters = player.findViewById(R.id.lettersGrid);
        ViewGroup grid = player.findViewById(R.id.crosswordGrid);
        View tile = null;
        // If several tiles carry the letter, the last one is taken.
        for (int i = 0; i < letters.getChildCount(); i++) {
            if (letter.contentEquals(((TextView) letters.getChildAt(i)).getText())) tile = letters.getChildAt(i);
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            CrosswordItemViewTag at = (CrosswordItemViewTag) cell.getTag();
            // Each cell's tag carries its grid coordinates; only the cell at x, y receives the
            // events.
            if (at.getX() == x && at.getY() == y) {
                // Sends started, drop and ended in that order, each with the tile as its local
                // state.
                for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
                    cell.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(tile).setResult(true).build());
                }
            }
        }
        // Lets the drop's main-thread work run for a second.
        idle(1);
    }

    @Test
    public void aCrosswordWiderThanTallIsSolvedLetterByLetter() throws Exception {
        // "cat" across the first row with its c given, "to" down from its t: three columns, two rows
        play(only("DRAG_DROP_CROSSWORDS", "INTERACTION"));

        // Fills the free cells: a and t after the given c, then o below the t.
        drop("a", 1, 0);
        drop("t", 2, 0);
        drop("o", 2, 1);
        press(R.id.checkAnswerButton);
        press(R.id.nextButton);

        // One result for the single slide, and it is right.
        assertEquals(Arrays.asList(true), correct());
    }

    @Test
    public void aWrongCrosswordWordShowsItsHintsWordWithAWarning() throws Exception {
        play(only("DRAG_DROP_CROSSWORDS", "INTERACTION"));

        drop("o", 1, 0); // "cot" for "cat"
        drop("t", 2, 0);
        drop("a", 2, 1);
        press(R.id.checkAnswerButton);

        // The feedback names the expected word.
        assertEquals("cat", ((TextView) player.findViewById(R.id.firstFeedbackTextView)).getText().toString());
        press(R.id.nextButton);
        assertEquals(Arrays.asList(false), correct());
    }
}
