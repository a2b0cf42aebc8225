/*
 * Tests the crash-report consent screen for a signed-in user with course 1. Each test presses one
 * button, checks that the main screen starts next and reads the stored consent flag from the fake
 * backend account.
 */
package de.dortevo.university.mobile.languageapplication.ui.crashreportprivacy;

import android.content.Intent;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.subject.UserSubjectObservable;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.signin.AccountTestCase;
import org.jalvavo.instancefactory.Fi;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The crash-report consent (no screen opens it; started as the manifest allows), stored in the online profile. */
public class CrashReportPrivacyActivityTest extends AccountTestCase {

    @Before
    public void signedInWithACourse() {
        // This account name is the one whose backend record the assertions read.
        signIn("maria", "secret123");
        await(Fi.get(UserSubjectObservable.class).selectSubject(await(Fi.get(UserObservable.class).fetchActive()), 1));
    }

    @Test
    public void agreeingStoresTheConsentAndGoesToTheMainScreen() throws Exception {
        CrashReportPrivacyActivity consent = start(CrashReportPrivacyActivity.class, new Intent(), 2);
        press(consent, R.id.agreeBtn);

        assertEquals(MainActivity.class.getName(), target(started(consent, 5)));
        // The flag is read from the backend account's consents under GDPR_FOR_CRASHLYTICS, so it
        // must have reached the online profile and not only local state.
        assertTrue(backend.account("maria").consents.getBoolean("GDPR_FOR_CRASHLYTICS"));
    }

    @Test
    public void disagreeingStoresTheRefusal() throws Exception {
        CrashReportPrivacyActivity consent = start(CrashReportPrivacyActivity.class, new Intent(), 2);
        press(consent, R.id.disagreeBtn);

        // A refusal leads on to the main screen in the same way as agreement.
        assertEquals(MainActivity.class.getName(), target(started(consent, 5)));
        assertFalse(backend.account("maria").consents.getBoolean("GDPR_FOR_CRASHLYTICS"));
    }
}
