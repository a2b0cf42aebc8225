/*
 * Follows a fresh install from launch: the launch intent starts SplashScreenActivity, which opens
 * FirstTimeCookieActivity for a result. Accepting all there stores consent, starts crash reporting
 * and restarts the splash as a new, cleared task. The restarted splash is then expected to sign up
 * an anonymous user on the backend and go on to MainActivity, not to the consent screen again. The
 * @Before method gives Robolectric's connectivity manager a Wi-Fi network with internet so the
 * device counts as online for every test.
 */
package de.dortevo.university.mobile.languageapplication.ui.splashscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.PrivacyPreferenceManager;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.firsttimecookie.FirstTimeCookieActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import java.util.List;
import org.jalvavo.instancefactory.Fi;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first start of a fresh install: the consent screen, then the splash goes on with an anonymous user to the main screen. */
public class FirstStartTest extends AppTestCase {
    /** The phone is on a Wi-Fi with internet, as at a first start from the store. */
    @Before
    public void online() {
        ConnectivityManager connectivity = ApplicationProvider.getApplicationContext().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are attached to the current active network, so code that asks for the
        // active network's capabilities sees Wi-Fi with internet.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
    }

    @Test
    public void freshInstallShowsTheConsentScreen() throws Exception {
        // Each assertion prints the whole list Screen.read returned, so a failure shows what the
        // screen did show; buttons appear with a [button] prefix.
        List<String> screen = Screen.read(startConsentScreen());

        assertTrue(screen.toString(), screen.contains("Your privacy"));
        assertTrue(screen.toString(), screen.contains("[button] Accept all"));
        assertTrue(screen.toString(), screen.contains("[button] Settings"));
    }

    @Test
    public void acceptingAllStoresConsentAndTheSplashGoesOn() throws Exception {
        Activity consent = startConsentScreen();
        consent.findViewById(R.id.acceptCookies).performClick();
        // The restart is started asynchronously after the click, so the test polls up to 30
        // seconds before taking it off the list.
        until(30, () -> shadowOf(consent).peekNextStartedActivity() != null);
        Intent restart = shadowOf(consent).getNextStartedActivity();

        assertNotNull("the consent screen restarts the splash", restart);
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        int cleanTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with the union of both flags and comparing with it requires both to be set while
        // ignoring any other flag; NEW_TASK alone would give a value that differs from cleanTask.
        assertEquals(cleanTask, restart.getFlags() & cleanTask);
        // The consent values are read with blockingGet, which waits for the stored value.
        assertTrue(Fi.get(PrivacyPreferenceManager.class).isConsentSet().blockingGet());
        assertTrue(Fi.get(PrivacyPreferenceManager.class).isAnalyticsAllowed().blockingGet());
        assertTrue(Fi.get(CrashlyticsManager.class).isStarted());

        Activity splash = start(SplashScreenActivity.class, restart, 1);
        // The anonymous user is created asynchronously by the restarted splash, so the test polls
        // up to 30 seconds for it.
        until(30, () -> Fi.get(UserObservable.class).fetchActive().blockingGet() != null);
        User user = Fi.get(UserObservable.class).fetchActive().blockingGet();

        assertNotNull("the splash registers an anonymous user", user);
        assertNotNull("the backend got the anonymous sign-up", backend.account(user.username));
        // The backend's own record is checked, so the user was signed up on the server and not
        // only stored on the device.
        assertEquals(User.ANONYMOUS, backend.account(user.username).userType);
        until(30, () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash goes on", next);
        assertEquals("no second consent screen", MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Starts the app as the launcher does and follows the splash to the screen it opens for a result. */
    private Activity startConsentScreen() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = start(SplashScreenActivity.class, launch, 2);

        // A start for a result is recorded with its request code; a non-negative code is asserted
        // because startActivityForResult with a negative code acts as a plain start.
        ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
        assertNotNull("the splash opens a screen", next);
        assertEquals(FirstTimeCookieActivity.class.getName(), next.intent.getComponent().getClassName());
        assertTrue("started for a result", next.requestCode >= 0);
        // The same start also sits in the plain list of starts; taking it off there keeps a later
        // look at that list from seeing it again.
        shadowOf(splash).getNextStartedActivity(); // the same start, in the list of all starts
        // The recorded intent is only recorded, so the test starts the consent screen with it.
        return start(FirstTimeCookieActivity.class, next.intent, 1);
    }
}
