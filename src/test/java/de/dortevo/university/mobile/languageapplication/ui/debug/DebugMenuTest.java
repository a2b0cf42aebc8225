/*
 * Tests the debug tools reached through a teacher's screen. openDrawer signs in a teacher, shows
 * an error snackbar with an action and taps it five times. It then steps the looper until the
 * drawer is open and returns the navigation view asked for. The tests run menu items and check the
 * started intents, the checked switches or the flags stored in EnvironmentManager, and two of them
 * check that no restart has been started. The crash-list test sets the hidden-menu flag itself,
 * while the profile test reaches it through five taps on the picture.
 */
package de.dortevo.university.mobile.languageapplication.ui.debug;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.management.EnvironmentManager;
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity;
import de.dortevo.university.mobile.languageapplication.ui.debug.crashlist.CrashListActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.signin.AccountTestCase;
import de.dortevo.university.mobile.languageapplication.ui.teachermain.TeacherMainActivity;
import de.dortevo.university.mobile.languageapplication.ui.userprofile.UserProfileActivity;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A fifth tap on a snackbar opens the debug drawer (or the hidden menu the profile switches on) and its tools. */
public class DebugMenuTest extends AccountTestCase {

    @Test
    public void theEnvironmentSwitchMarksTheChoiceBeforeTheRestart() {
        NavigationView drawer = openDrawer(R.id.debugNavigationView);
        // performIdentifierAction runs the item as a tap would, without going through its view.
        drawer.getMenu().performIdentifierAction(R.id.forceEnvironmentStaging, 0);

        // Exactly one of the three environment switches is on after the choice.
        assertTrue(checked(drawer, R.id.forceEnvironmentStaging));
        assertFalse(checked(drawer, R.id.forceEnvironmentDefault) || checked(drawer, R.id.forceEnvironmentProduction));
        assertEquals("the restart (which stores it) waits for the switch to show", "local", Fi.get(EnvironmentManager.class).getEnvironment());
        // No activity has been started yet, so the restart is still to come.
        assertNull(shadowOf((BaseActivity) drawer.getContext()).peekNextStartedActivity());
    }

    @Test
    public void opensLocalMessagesAndReleaseNotes() throws Exception {
        NavigationView drawer = openDrawer(R.id.debugNavigationView);
        BaseActivity centre = (BaseActivity) drawer.getContext();
        drawer.getMenu().performIdentifierAction(R.id.localMessages, 0);
        Intent messages = started(centre, 1);
        assertEquals(LocalMessagesActivity.class.getName(), target(messages));
        RecyclerView list = start(LocalMessagesActivity.class, messages, 1).findViewById(R.id.itemsRecyclerView);
        assertTrue("the app's log lines", list.getAdapter().getItemCount() > 0);
        drawer.getMenu().performIdentifierAction(R.id.debugReleaseNotes, 0);
        Intent notes = started(centre, 1);
        assertEquals(ReleaseNotesActivity.class.getName(), target(notes));
        assertTrue(Screen.read(start(ReleaseNotesActivity.class, notes, 1)).contains("not set"));
    }

    @Test
    public void fiveTapsOnTheProfilePictureSwitchTheHiddenMenuOn() {
        signIn("maria", "secret123");
        UserProfileActivity profile = start(UserProfileActivity.class, new Intent(), 2);
        // Exactly five clicks, after which the toast confirms the switch.
        for (int i = 0; i < 5; i++) profile.findViewById(R.id.profilePicture).performClick();

        assertEquals(text(R.string.hidden_menu_activated), ShadowToast.getTextOfLatestToast());
        assertTrue(Fi.get(EnvironmentManager.class).getHiddenDebugMenu());
        assertNull("the restart is still pending", shadowOf(profile).peekNextStartedActivity());
    }

    @Test
    public void theHiddenMenuOpensTheCrashList() {
        Fi.get(EnvironmentManager.class).setHiddenDebugMenu(true);
        Fi.get(EnvironmentManager.class).normalizePublic(); // as the restarted app's start does
        NavigationView drawer = openDrawer(R.id.hiddenNavigationView);
        drawer.getMenu().performIdentifierAction(R.id.crashList, 0);
        Intent list = started((BaseActivity) drawer.getContext(), 1);
        assertEquals(CrashListActivity.class.getName(), target(list));

        CrashListActivity crashList = start(CrashListActivity.class, list, 1);
        shadowOf(crashList).clickMenuItem(R.id.showUsers);
        // The user list fills asynchronously, and the wait's result is not asserted, so the next
        // line fails with the screen text as its message.
        until(30, () -> Screen.text(crashList).contains("username: teacher"));
        // Expects the teacher signed in by openDrawer to appear as active, signed up, with
        // username teacher.
        assertTrue(Screen.text(crashList), Screen.text(crashList).contains("active: true type: SIGNED_UP username: teacher"));
    }

    /** The teacher centre (a screen with a drawer), five taps on a snackbar it shows, and the opened menu's navigation view. */
    private NavigationView openDrawer(int navigationView) {
        // The "TEACHER" argument signs in the teacher account whose name the crash-list test later
        // finds.
        signIn("teacher", "secret123", "TEACHER");
        TeacherMainActivity centre = start(TeacherMainActivity.class, new Intent(), 2);
        // Pushes a message and an action label onto the top error-with-action stream; find matches
        // the snackbar by the text "offline".
        centre.getMessages().top.errorWithAction.onNext(Map.of("message", new ParameterizedMessage("offline"),
                "label", new ParameterizedMessage("retry"))); // the snackbars with an action count the taps
        until(30, () -> find(centre.getWindow().getDecorView()) != null);
        View snackbar = find(centre.getWindow().getDecorView());
        assertNotNull("a snackbar", snackbar);
        // Clicks the snackbar view itself five times.
        for (int i = 0; i < 5; i++) snackbar.performClick();
        DrawerLayout drawerLayout = centre.findViewById(R.id.drawerLayout);
        // The drawer slides open over time, so each pass steps the looper 100 ms and draws a
        // frame, stopping once it is open or after ten passes, about one second.
        for (int i = 0; i < 10 && !drawerLayout.isDrawerOpen(GravityCompat.END); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            drawerLayout.computeScroll(); // a frame: the drawer slides while it is drawn
        }
        assertTrue("the debug drawer is open", drawerLayout.isDrawerOpen(GravityCompat.END));
        return centre.findViewById(navigationView);
    }

    /** The snackbar that shows the text. */
    private static View find(View view) {
        // Matches only a SnackbarLayout whose text view reads "offline", the message openDrawer
        // pushes; the cast expects snackbar_text to be a TextView.
        if (view instanceof Snackbar.SnackbarLayout && ((TextView) view.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString().equals("offline")) {
            return view;
        }
        // Otherwise searches the children depth first and returns the first match, or null.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean checked(NavigationView drawer, int item) {
        // The cast expects each environment item's action view to be a CompoundButton, whose
        // checked state is what the drawer shows.
        return ((CompoundButton) drawer.getMenu().findItem(item).getActionView()).isChecked();
    }
}
