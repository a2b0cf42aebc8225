/*
 * Exercises the language switch on Robolectric through the real screens. The first test selects a
 * course, starts the home screen and taps the globe wrapper. It then takes the intent that tap
 * started from opened and starts LanguageActivity with it. Tapping "Deutsch" must start the splash
 * screen and leave "de" both in the active user's stored preferences and in LocaleManager. The
 * second test checks that the list's search filter and its clear button change which language
 * names are shown.
 */
package de.dortevo.university.mobile.languageapplication.ui.language;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.management.LocaleManager;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import de.dortevo.university.mobile.languageapplication.ui.splashscreen.SplashScreenActivity;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The globe of the home screen's top menu opens the app languages; picking one restarts the app in it. */
public class LanguageActivityTest extends StudentTestCase {
    @Test
    public void theGlobeChangesTheAppLanguage() throws Exception {
        // Subject 1 is selected for the user that StudentTestCase registers before each test,
        // before the home screen is started.
        chooseCourse(1);
        Activity main = start(MainActivity.class, intent(MainActivity.class), 3);
        main.findViewById(R.id.topMenuLanguageWrapper).performClick();
        idle(1);
        Intent opened = opened(main);
        assertEquals(LanguageActivity.class.getName(), opened.getComponent().getClassName());
        // The default is true, so this fails when the extra is true and also when it is missing:
        // the globe must open the list as interactive.
        assertFalse(opened.getBooleanExtra("nonInteractive", true));

        // The captured intent is started unchanged, so the language screen receives exactly the
        // extras the globe set.
        Activity languages = start(LanguageActivity.class, opened, 3);
        click(languages, "Deutsch");

        assertEquals(SplashScreenActivity.class.getName(), opened(languages).getComponent().getClassName());
        // The language is checked in two places: the active user's stored preferences (awaited
        // from the observable) and the locale manager's answer for the language screen's context.
        assertEquals("de", await(Fi.get(UserObservable.class).fetchActive()).preferences.language);
        assertEquals("de", Fi.get(LocaleManager.class).getLanguage(languages));
    }

    @Test
    public void aSearchThatMatchesNothingListsNoLanguageUntilCleared() {
        Activity languages = start(LanguageActivity.class, intent(LanguageActivity.class), 3);
        ((EditText) languages.findViewById(R.id.search)).setText("xyz");
        idle(1);
        // Screen.read lists what is shown, with buttons prefixed "[button] ". A search of "xyz"
        // must leave no "Deutsch" button.
        assertFalse(Screen.read(languages).contains("[button] Deutsch"));

        languages.findViewById(R.id.clear).performClick();
        idle(1);
        // After clear, assertShows gives the list up to 30 s to show both names again.
        assertShows(languages, "Deutsch");
        assertShows(languages, "English");
    }
}
