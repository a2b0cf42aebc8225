/*
 * Signs in, opens the policies screen and checks each tab. The first two tabs show a web view,
 * whose last loaded URL is read through Robolectric's shadow. The third tab holds switches backed
 * by PrivacyPreferenceManager. Saving is expected to close the screen and store consent together
 * with the chosen analytics and crash-report values.
 */
package de.dortevo.university.mobile.languageapplication.ui.policies;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import com.google.android.material.tabs.TabLayout;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.management.localpreference.PrivacyPreferenceManager;
import de.dortevo.university.mobile.languageapplication.ui.signin.AccountTestCase;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The privacy documents and the cookie settings the main menu opens. */
public class PoliciesActivityTest extends AccountTestCase {

    @Test
    public void showsTermsAndPrivacyPolicyAndSavesTheCookieChoice() {
        signIn("maria", "secret123");
        PoliciesActivity policies = start(PoliciesActivity.class, new Intent(), 1);
        assertEquals("https://languages.example/legal/terms", shownUrl(policies));
        tab(policies, 1);
        // The privacy page's expected URL is read from the "default" entry of the Settings map.
        assertEquals(Settings.documentPrivacyPolicyUrl.get("default"), shownUrl(policies));
        tab(policies, 2);
        PrivacyPreferenceManager privacy = Fi.get(PrivacyPreferenceManager.class);
        // The stored crash-report choice is read first, so the switch can be checked against it
        // and then flipped whichever way it starts.
        boolean crashReports = privacy.isCrashlyticsAllowed().blockingGet();
        assertEquals(crashReports, ((CompoundButton) policies.findViewById(R.id.crashlyticsSwitch)).isChecked());
        ((CompoundButton) policies.findViewById(R.id.analyticsSwitch)).setChecked(false);
        ((CompoundButton) policies.findViewById(R.id.crashlyticsSwitch)).setChecked(!crashReports);
        press(policies, R.id.saveSettings);
        // Saving finishes the screen asynchronously, so the test waits before asserting.
        until(30, policies::isFinishing);

        assertTrue("saving closes the screen", policies.isFinishing());
        assertTrue(privacy.isConsentSet().blockingGet());
        assertFalse(privacy.isAnalyticsAllowed().blockingGet());
        assertEquals(!crashReports, privacy.isCrashlyticsAllowed().blockingGet());
    }

    private static void tab(PoliciesActivity policies, int position) {
        ((TabLayout) policies.findViewById(R.id.tabLayout)).getTabAt(position).select();
        // Idle lets the tab's content replace the container's previous child.
        idle(1);
    }

    /** The page the document tab's web view loads. */
    private static String shownUrl(PoliciesActivity policies) {
        // Tab content is swapped in after selection, so the test waits until the container's first
        // child is a WebView; getLastLoadedUrl then gives the URL last passed to it.
        until(30, () -> ((ViewGroup) policies.findViewById(R.id.containerLayout)).getChildAt(0) instanceof WebView);
        return shadowOf((WebView) ((ViewGroup) policies.findViewById(R.id.containerLayout)).getChildAt(0)).getLastLoadedUrl();
    }
}
