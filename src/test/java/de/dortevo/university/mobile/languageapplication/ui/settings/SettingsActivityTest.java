/*
 * Drives the settings screen with a signed-in account: each test signs in through the inherited
 * helpers, starts SettingsActivity, looks up its SettingsFragment's preferences by key and clicks
 * them through tap. The first test checks the language summaries and that each language preference
 * opens its chooser. The second signs in with the TEACHER role, which makes the advanced entry
 * visible, follows it into AdvancedSettingsActivity, flips its switches, opens the QR dialog and
 * then reads back what SpecialSettingsPreferenceManager stores.
 */
package de.dortevo.university.mobile.languageapplication.ui.settings;

import android.content.Intent;
import android.widget.CompoundButton;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.management.localpreference.SpecialSettingsPreferenceManager;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.subject.UserSubjectObservable;
import de.dortevo.university.mobile.languageapplication.ui.signin.AccountTestCase;
import de.dortevo.university.mobile.languageapplication.ui.subjectselect.SubjectSelectActivity;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The settings the main menu opens, and the advanced settings a teacher reaches from them. */
public class SettingsActivityTest extends AccountTestCase {

    @Test
    public void showsTheLanguagesAndOpensTheirChoosers() {
        signIn("maria", "secret123");
        // The inner await yields the active user, and selectSubject gets that user with the
        // argument 1; the test waits for it before starting the screen, so the course-language
        // summary below can be asserted non-null.
        await(Fi.get(UserSubjectObservable.class).selectSubject(await(Fi.get(UserObservable.class).fetchActive()), 1));
        SettingsActivity settings = start(SettingsActivity.class, new Intent(), 2);
        SettingsFragment fragment = fragment(settings);

        assertEquals("English", preference(fragment, R.string.preference_key_app_language).getSummary().toString());
        assertNotNull(preference(fragment, R.string.preference_key_course_language).getSummary());
        // The advanced entry is expected hidden for this account, which was signed in without a
        // role, while the teacher test below expects it visible.
        assertFalse(preference(fragment, R.string.preference_key_advanced_settings).isVisible());
        tap(preference(fragment, R.string.preference_key_app_language));
        // The sheet is added to the fragment's child fragment manager asynchronously, so the test
        // polls up to 30 seconds for its tag; the assertion after the wait turns a timeout into a
        // named failure.
        until(30, () -> fragment.getChildFragmentManager().findFragmentByTag("LanguageBottomSheet") != null);
        assertNotNull("the app language sheet", fragment.getChildFragmentManager().findFragmentByTag("LanguageBottomSheet"));
        tap(preference(fragment, R.string.preference_key_course_language));
        // started removes the intent from the activity's list of starts, so a second call would
        // only see a newer start; showBack is expected true when the chooser comes from settings.
        Intent course = started(settings, 2);
        assertEquals(SubjectSelectActivity.class.getName(), target(course));
        assertTrue(course.getBooleanExtra("showBack", false));
    }

    @Test
    public void aTeacherSetsAdvancedSettingsAndSharesThemAsQrCode() {
        signIn("teacher", "secret123", "TEACHER");
        SettingsActivity settings = start(SettingsActivity.class, new Intent(), 2);
        Preference advanced = preference(fragment(settings), R.string.preference_key_advanced_settings);
        assertTrue(advanced.isVisible());
        assertEquals(text(R.string.disabled), advanced.getSummary().toString());
        tap(advanced);
        Intent next = started(settings, 2);
        assertEquals(AdvancedSettingsActivity.class.getName(), target(next));
        // The started intent is only recorded, so the test starts AdvancedSettingsActivity itself
        // with it.
        AdvancedSettingsActivity screen = start(AdvancedSettingsActivity.class, next, 1);
        // The auto-play switch begins disabled; press waits up to 30 seconds for a view to be
        // shown and enabled and fails otherwise, so the advanced switch must be pressed before it.
        assertFalse(screen.findViewById(R.id.autoPlaySwitch).isEnabled());
        press(screen, R.id.advancedSettingsSwitch);
        press(screen, R.id.autoPlaySwitch);
        press(screen, R.id.share_button);
        until(30, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull("the QR code of the settings", ShadowDialog.getLatestDialog().findViewById(R.id.qrCodeView));
        ShadowDialog.getLatestDialog().dismiss();
        // The dialog is dismissed first so the back press reaches the screen, which is then
        // expected to be finishing.
        screen.getOnBackPressedDispatcher().onBackPressed();

        assertTrue("back returns to the settings", screen.isFinishing());
        SpecialSettingsPreferenceManager preferences = Fi.get(SpecialSettingsPreferenceManager.class);
        assertTrue(preferences.isSpecialSettingsActive());
        assertTrue(preferences.isAutoPlayDisabled());
        assertFalse(preferences.isBackWarningEnabled());
    }

    /**
     * userPause keeps taps at least 600 ms apart, longer than the screens' 500 ms guard, so two
     * quick taps in a row are not swallowed as one double tap.
     */
    private static void tap(Preference preference) {
        userPause();
        preference.performClick();
    }

    private static SettingsFragment fragment(SettingsActivity settings) {
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
    }

    private static Preference preference(SettingsFragment fragment, int key) {
        // Preference keys are string resources, so the id is turned into its text before the
        // lookup.
        return fragment.findPreference(fragment.getString(key));
    }
}
