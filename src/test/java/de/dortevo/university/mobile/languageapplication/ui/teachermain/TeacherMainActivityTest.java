/*
 * Signs a teacher in through the sign-in screen and checks the teacher centre it opens. It covers
 * the privacy prompt with its policy PDF and accept button, navigation to the groups list and to
 * the documentation, the release notes badge and dialog, and the groups FAQ reached from the
 * list's help button. All three tests share signInToTheCentre, which waits for the application
 * profile check to report completion before the teacher account is added and signs in.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermain;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.material.navigation.NavigationView;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.management.localpreference.PrivacyPreferenceManager;
import de.dortevo.university.mobile.languageapplication.services.ApplicationProfileService;
import de.dortevo.university.mobile.languageapplication.ui.documentation.DocumentationActivity;
import de.dortevo.university.mobile.languageapplication.ui.signin.AccountTestCase;
import de.dortevo.university.mobile.languageapplication.ui.signin.SignInActivity;
import de.dortevo.university.mobile.languageapplication.ui.teacherlistbatches.TeacherListBatchesActivity;
import de.dortevo.university.mobile.languageapplication.ui.teacherqanswer.TeacherQAnswerActivity;
import java.io.IOException;
import java.util.List;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The teacher centre as a teacher's sign-in opens it: its privacy prompt and policy, menu, release notes, documentation and FAQ. */
public class TeacherMainActivityTest extends AccountTestCase {

    @Test
    public void teacherSignsInToTheCentreAndOpensItsScreens() throws InterruptedException, IOException {
        TeacherMainActivity centre = signInToTheCentre();
        List<String> screen = Screen.read(centre);
        // Before acceptance, the centre shows its sections together with an Accept button for the
        // privacy prompt.
        assertTrue(screen.toString(), screen.containsAll(List.of("Student groups", "Diplomas", "Sync with the cloud", "[button] Accept")));
        press(centre, R.id.showDocument);
        // pdfShown reads the document the started intent points at; its text must be a PDF that
        // contains the teacher privacy marker.
        String policy = pdfShown(started(centre, 2));
        assertTrue(policy, policy.startsWith("%PDF") && policy.contains("(privacy teacher)"));

        centre.findViewById(R.id.acceptCookies).performClick();
        // The preference is written asynchronously, so the test waits until it reads true.
        assertTrue(until(30, () -> Fi.get(PrivacyPreferenceManager.class).isTeacherPrivacySet().blockingGet()));
        // After acceptance, the prompt's button is gone.
        assertFalse(Screen.read(centre).contains("[button] Accept"));

        press(centre, R.id.listBatches);
        assertEquals(TeacherListBatchesActivity.class.getName(), target(started(centre, 2)));
        Thread.sleep(600); // the centre takes one navigation per 500 ms
        ((NavigationView) centre.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.teacherMainDrawerScanDocumentation, 0);
        // The drawer item is triggered through the navigation menu, as a tap would do, and it
        // opens the documentation screen.
        assertEquals(DocumentationActivity.class.getName(), target(started(centre, 2)));
    }

    @Test
    public void releaseNotesShowTheUnreadCountUntilRead() {
        TeacherMainActivity centre = signInToTheCentre();
        TextView badge = centre.findViewById(R.id.topMenuReleaseNotesBadge);
        // One release note is unread after the first start.
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        centre.findViewById(R.id.topMenuReleaseNotesWrapper).performClick();
        // idle(2) gives the dialog time to show.
        idle(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.release_notes_teacher_training_page_0_title),
                ((TextView) dialog.findViewById(R.id.releaseNoteTitle)).getText().toString());
        // The first page is the teacher training page, and its button leads to the training.
        assertEquals(text(R.string.go_to_training), ((TextView) dialog.findViewById(R.id.nextButton)).getText().toString());
        // Showing the page marks it as read, which hides the badge.
        assertTrue("the page shown is marked read", until(30, () -> badge.getVisibility() == View.GONE));
    }

    @Test
    public void groupsFaqOpensFromTheHelpButtonAndUnfoldsAnswers() {
        TeacherMainActivity centre = signInToTheCentre();
        centre.findViewById(R.id.listBatches).performClick();
        TeacherListBatchesActivity groups = start(TeacherListBatchesActivity.class, started(centre, 2), 2);
        groups.findViewById(R.id.topMenuHelpWrapper).performClick();
        idle(1);
        TeacherQAnswerActivity faq = start(TeacherQAnswerActivity.class, started(groups, 2), 1);

        List<String> screen = Screen.read(faq);
        // Questions are shown as buttons, while the third answer, at index 2, starts folded.
        assertTrue(screen.toString(), screen.contains("[button] " + text(R.string.teacher_list_batches_faq_q0)));
        assertTrue(screen.toString(), screen.contains("[button] " + text(R.string.teacher_list_batches_faq_q3)));
        assertFalse(screen.contains(text(R.string.teacher_list_batches_faq_a2)));
        // This is the third row; clicking its question text unfolds its answer.
        View row = ((android.view.ViewGroup) faq.findViewById(R.id.questionLayout)).getChildAt(2);
        row.findViewById(R.id.questionTextView).performClick();
        assertTrue(Screen.read(faq).contains(text(R.string.teacher_list_batches_faq_a2)));
    }

    /** The app has started once (release notes stored), then the teacher signs in on the sign-in screen. */
    private TeacherMainActivity signInToTheCentre() {
        ApplicationProfileService service = Fi.get(ApplicationProfileService.class);
        // Subscribing before check() means that a true emitted on complete while check runs is
        // still seen.
        io.reactivex.rxjava3.observers.TestObserver<Boolean> done = service.complete.filter(complete -> complete).test();
        service.check();
        // awaitCount blocks until one true arrives or the TestObserver's timeout passes.
        done.awaitCount(1);
        // The backend gets the teacher account, with the role TEACHER.
        backend.addUser("tina", "secret123", "tina@mail.example", "TEACHER");
        SignInActivity signIn = start(SignInActivity.class, new Intent(), 1);
        ((EditText) signIn.findViewById(R.id.username)).setText("tina");
        ((EditText) signIn.findViewById(R.id.password)).setText("secret123");
        signIn.findViewById(R.id.login).performClick();
        // A limit of 10 covers the sign-in request; for a teacher, the next screen must be the
        // centre.
        Intent next = started(signIn, 10);
        assertEquals(TeacherMainActivity.class.getName(), target(next));
        return start(TeacherMainActivity.class, next, 2);
    }
}
