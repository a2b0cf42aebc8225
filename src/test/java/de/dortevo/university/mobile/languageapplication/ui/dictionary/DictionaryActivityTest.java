/*
 * Two tests of the dictionary. In the first, the home screen's button opens the dictionary; the
 * target language is picked in LanguagePickerActivity, whose result is handed back by hand; then a
 * word is translated. The second checks that the translate button starts disabled with no word,
 * and that a failed translation request shows the failure text. The translate helper types a word
 * and clicks translate, idling between the steps.
 */
package de.dortevo.university.mobile.languageapplication.ui.dictionary;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.ui.languagepicker.LanguagePickerActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's dictionary translates a word of the course language into a picked language. */
public class DictionaryActivityTest extends StudentTestCase {
    @Test
    public void aWordIsTranslatedIntoThePickedLanguage() {
        // With course 1 chosen, the dictionary's source language is English.
        chooseCourse(1);
        Activity main = start(MainActivity.class, intent(MainActivity.class), 3);
        main.findViewById(R.id.dictionaryButton).performClick();
        idle(1);
        // opened(main) is the intent the button started, so the dictionary launches exactly as the
        // home screen asked for it.
        Activity dictionary = start(DictionaryActivity.class, opened(main), 3);
        assertEquals("English", ((TextView) dictionary.findViewById(R.id.source)).getText().toString());

        dictionary.findViewById(R.id.target).performClick();
        idle(1);
        Intent pick = opened(dictionary);
        Activity picker = start(LanguagePickerActivity.class, pick, 2);
        click(picker, "Deutsch");
        // Robolectric does not pass a finished activity's result back to its caller on its own, so
        // the picker's result code and intent are delivered to the dictionary here.
        shadowOf(dictionary).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(1);
        assertEquals("Deutsch", ((TextView) dictionary.findViewById(R.id.target)).getText().toString());

        translate(dictionary, "hello");
        // The translation arrives asynchronously, so the test polls until the text matches before
        // asserting.
        until(30, () -> "hallo".contentEquals(((TextView) dictionary.findViewById(R.id.translation)).getText()));
        assertEquals("hallo", ((TextView) dictionary.findViewById(R.id.translation)).getText().toString());
    }

    @Test
    public void noWordNoTranslationAndAFailedOneSaysSo() {
        chooseCourse(1);
        Activity dictionary = start(DictionaryActivity.class, intent(DictionaryActivity.class), 3);
        // With the term field empty, the translate button is disabled.
        assertFalse(dictionary.findViewById(R.id.translate).isEnabled());

        // From here on, every request to the translation path fails, so the next translation ends
        // in the failure message.
        backend.failRequests("/api/v1/translation");
        translate(dictionary, "hello");
        assertShows(dictionary, dictionary.getString(R.string.dictionary_translation_failed));
    }

    /**
     * Idles after typing so the screen handles the text change before the click, and idles after
     * the click so the request's outcome reaches the views.
     */
    private static void translate(Activity dictionary, String word) {
        ((EditText) dictionary.findViewById(R.id.term)).setText(word);
        idle(1);
        dictionary.findViewById(R.id.translate).performClick();
        idle(2);
    }
}
