/*
 * Base for tests of the teacher's group screens, with ShadowPdfDocument installed through the
 * class-level Config so that PDF writing works under Robolectric. teacher signs the teacher in and
 * keeps the active user in the teacher field. group first signs in each named student, collects a
 * secret code for each, then calls teacher and stores those students as a new group, returning its
 * id. Since teacher runs last, the teacher is the signed-in user once group returns. menu, find
 * and pdf are view and file helpers shared by the subclasses.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAuthenticationDetails;
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatches;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.subject.UserSubjectObservable;
import de.dortevo.university.mobile.languageapplication.ui.signin.AccountTestCase;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.jalvavo.instancefactory.Fi;
import org.robolectric.annotation.Config;
import static org.robolectric.Shadows.shadowOf;

/** For the group screens' tests: students who used the teacher's device, grouped by the teacher, who is signed in. */
@Config(shadows = ShadowPdfDocument.class)
public abstract class TeacherTestCase extends AccountTestCase {
    /**
     * Null until teacher() runs; tests that query groups by this user must call teacher or group
     * first.
     */
    protected User teacher;

    /** The teacher signs in and has picked the stand-in's course 1 (English A1). */
    protected void teacher() {
        await(Fi.get(UserSubjectObservable.class).selectSubject(signIn("tina", "secret123", "TEACHER"), 1L));
        // Read after the sign-in, so the field holds the user record that is now active, not the
        // result of signIn.
        teacher = await(Fi.get(UserObservable.class).fetchActive());
    }

    /** The students sign in on the device; then the teacher signs in and groups them as adding them by their QR codes does. */
    protected long group(String label, String... students) {
        List<UserAuthenticationDetails> codes = new ArrayList<>();
        for (String name : students) {
            // Each student signs in in turn before a code is generated for them; every student
            // uses the same password.
            User student = signIn(name, "secret123");
            codes.add(new UserAuthenticationDetails(student.userId, await(Fi.get(UserAuthenticationObservable.class).generateSecretCode(student))));
        }
        // The teacher signs in only after every student, so the group is stored while the teacher
        // is the active user.
        teacher();
        // The group takes the default colour and icon from CreationBatches; the returned id is the
        // new batch's id, which the screens take as the studentGroup extra.
        return await(Fi.get(UserBatchProcessObservable.class).storeExistingUsers(codes, teacher, label,
                CreationBatches.getDefaultColor(), CreationBatches.getDefaultIcon().name(), -1L)).creationBatch.id;
    }

    /** Picks an item of the menu that the screen's toolbar "more" button pops up. */
    protected static void menu(Activity activity, int title) {
        activity.findViewById(R.id.topMenuMoreOptionsWrapper).performClick();
        // idle(1) lets the popup appear before it is read from the application's latest popup
        // window.
        idle(1);
        ListView items = find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < items.getCount(); i++) {
            // Titles are compared as strings against text(title); the first match is clicked, and
            // the method then returns.
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(text(title))) {
                // No item view is passed; the position and the id are both the index.
                items.performItemClick(null, i, i);
                idle(1);
                return;
            }
        }
        // Reached only when no item matched; the message names the title that was expected.
        throw new AssertionError("no menu item " + text(title));
    }

    /**
     * Depth-first search that returns the root itself when it matches, otherwise the first
     * descendant of the type, or null.
     */
    protected static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * True when the file exists and its first bytes, read as ASCII, are %PDF; only the header is
     * checked, not the pages.
     */
    protected static boolean pdf(File file) throws IOException {
        return file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).startsWith("%PDF");
    }
}
