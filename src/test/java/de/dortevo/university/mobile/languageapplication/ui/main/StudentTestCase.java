package de.dortevo.university.mobile.languageapplication.ui.main;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.subject.UserSubjectObservable;
import org.jalvavo.instancefactory.Fi;
import org.junit.Before;
import org.robolectric.shadows.ShadowChoreographer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A student's screens, online against the backend stand-in: the anonymous user the splash registers, the
 * notification permission granted (else MainActivity first asks for it), and frames run only as the clock
 * moves (LevelSelect's frame counter posts itself on every frame).
 */
public abstract class StudentTestCase extends ApiTestCase {
    protected User user;

    @Before
    public void student() {
        ShadowChoreographer.setPaused(true);
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        user = await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
    }

    /** The course the student picked on LevelSelect (subject 1: "English A1" of the stand-in). */
    protected void chooseCourse(long subjectId) {
        await(Fi.get(UserSubjectObservable.class).selectSubject(await(Fi.get(UserObservable.class).fetchActive()), subjectId));
    }

    protected static Intent intent(Class<? extends Activity> cls) {
        return new Intent(ApplicationProvider.getApplicationContext(), cls);
    }

    /** Clicks the shown view whose text is the given one (or its clickable parent, as a list row). */
    protected static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on " + Screen.read(activity));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle(2);
    }

    /** Clicks the control with the given text that belongs to the row showing the other text. */
    protected static void clickNextTo(Activity activity, String text, String control) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (view != null && view.getParent() instanceof ViewGroup) {
            view = (View) view.getParent();
            View found = find(view, control);
            if (found != null) {
                found.performClick();
                idle(2);
                return;
            }
        }
        throw new AssertionError("no \"" + control + "\" next to \"" + text + "\" on " + Screen.read(activity));
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void assertShows(Activity activity, String text) {
        java.util.List<String> shown = Screen.read(activity);
        if (!shown.contains(text) && !shown.contains("[button] " + text)) throw new AssertionError("\"" + text + "\" not on " + shown);
    }

    /** The intent of the screen the activity opened last (null when none). */
    protected static Intent opened(Activity activity) {
        Intent last = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) last = next;
        }
        return last;
    }
}
