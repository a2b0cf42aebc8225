/*
 * Opens the imprint screen with an empty intent, checks that the screen text contains the imprint
 * string, and checks that the header's back button finishes the screen.
 */
package de.dortevo.university.mobile.languageapplication.ui.impressum;

import android.content.Intent;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.ui.signin.AccountTestCase;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The imprint the main menu's "contact" opens. */
public class ImpressumActivityTest extends AccountTestCase {

    @Test
    public void showsTheImprintAndGoesBack() {
        ImpressumActivity imprint = start(ImpressumActivity.class, new Intent(), 1);
        // The failure message lists everything the screen read.
        assertTrue(Screen.read(imprint).toString(), Screen.read(imprint).contains(text(R.string.account_impressum_text)));
        // press is a base case helper, called here with the back button's id.
        press(imprint, R.id.headerBack);
        assertTrue(imprint.isFinishing());
    }
}
