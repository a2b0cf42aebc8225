package de.dortevo.university.mobile.languageapplication.ui.signin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.services.LoginService;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessages;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessagesSpots;
import io.reactivex.rxjava3.subjects.PublishSubject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import org.jalvavo.instancefactory.Fi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account screens' tests: the device is online against the backend stand-in; a few waits and Compose actions. */
public abstract class AccountTestCase extends ApiTestCase {

    /** A user of the backend, signed in on the device as the sign-in screen signs in. */
    protected User signIn(String username, String password, String... roles) {
        backend.addUser(username, password, username + "@mail.example", roles);
        return await(Fi.get(LoginService.class).login(username, password));
    }

    /** The next activity the given one started (waiting up to seconds for it), taken off its list. */
    protected static Intent started(Activity from, int seconds) {
        until(seconds, () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
        return next;
    }

    private static long lastTap;

    /** A user's taps come further apart than the screens' guard against double taps (throttleFirst, 500 ms). */
    protected static void userPause() {
        long wait = lastTap + 600 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        lastTap = System.currentTimeMillis();
    }

    /** Clicks the view as a user can: once it is shown and enabled (a user waits a few seconds for that). */
    protected static void press(Activity activity, int id) {
        userPause();
        View view = activity.findViewById(id);
        until(30, () -> view.isShown() && view.isEnabled());
        assertTrue(view.getResources().getResourceEntryName(id) + " is shown and enabled", view.isShown() && view.isEnabled());
        view.performClick();
    }

    protected static String text(int id) {
        return ApplicationProvider.getApplicationContext().getString(id);
    }

    protected static String target(Intent intent) {
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /** Every message the screen's view model shows from now on (top and bottom snackbars), as text. */
    protected static List<String> messages(ParameterizedMessagesSpots spots) {
        List<String> out = Collections.synchronizedList(new ArrayList<>());
        for (ParameterizedMessages place : new ParameterizedMessages[]{spots.top, spots.bottom}) {
            for (PublishSubject<ParameterizedMessage> kind : List.of(place.info, place.infoIndefinite, place.infoCelebration,
                    place.success, place.successCelebration, place.warning, place.warningIndefinite, place.error, place.errorIndefinite)) {
                kind.subscribe(message -> out.add(message.getMessage()));
            }
        }
        return out;
    }

    // ---- Compose screens: their semantics nodes, read as Screen reads them ----

    /** The first node that shows the text (or a text field labelled with it) and has the action. */
    private static SemanticsNode node(Activity activity, String text, boolean field) {
        List<ViewRootForTest> roots = new ArrayList<>();
        roots(activity.getWindow().getDecorView(), roots);
        for (ViewRootForTest root : roots) {
            SemanticsNode found = find(root.getSemanticsOwner().getUnmergedRootSemanticsNode(), text, field);
            if (found != null) return found;
        }
        throw new AssertionError("no " + (field ? "field" : "control") + " '" + text + "' on " + activity.getClass().getSimpleName());
    }

    private static void roots(View view, List<ViewRootForTest> out) {
        if (view instanceof ViewRootForTest) out.add((ViewRootForTest) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) roots(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Lets Compose recompose, measure and lay out what changed, as a frame would (as compose-ui-test's waitForIdle). */
    private static void settle(Activity activity) {
        idle(1);
        layout(activity);
    }

    private static void layout(Activity activity) {
        List<ViewRootForTest> roots = new ArrayList<>();
        roots(activity.getWindow().getDecorView(), roots);
        for (ViewRootForTest root : roots) root.measureAndLayoutForTest();
    }

    private static SemanticsNode find(SemanticsNode node, String text, boolean field) {
        boolean acts = field ? node.getConfig().contains(SemanticsActions.INSTANCE.getSetText())
                : node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick());
        if (acts && texts(node).contains(text)) return node;
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = find(child, text, field);
            if (found != null) return found;
        }
        return null;
    }

    private static String texts(SemanticsNode node) {
        StringBuilder out = new StringBuilder();
        List<AnnotatedString> texts = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
        if (texts != null) for (AnnotatedString text : texts) out.append(text.getText()).append('\n');
        for (SemanticsNode child : node.getChildren()) out.append(texts(child));
        return out.toString();
    }

    /** Clicks the control once it is enabled (30 s at most). */
    @SuppressWarnings("unchecked")
    protected static void click(Activity activity, String text) {
        until(30, () -> {
            layout(activity);
            return !node(activity, text, false).getConfig().contains(SemanticsProperties.INSTANCE.getDisabled());
        });
        if (node(activity, text, false).getConfig().contains(SemanticsProperties.INSTANCE.getDisabled())) throw new AssertionError("'" + text + "' is disabled");
        userPause();
        ((Function0<Boolean>) node(activity, text, false).getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction()).invoke();
        settle(activity);
    }

    @SuppressWarnings("unchecked")
    protected static void type(Activity activity, String label, String text) {
        ((Function1<AnnotatedString, Boolean>) node(activity, label, true).getConfig().get(SemanticsActions.INSTANCE.getSetText()).getAction())
                .invoke(new AnnotatedString(text, Collections.emptyList(), Collections.emptyList()));
        settle(activity);
    }
}
