package de.dortevo.university.mobile.languageapplication.ui.main;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.compose.ui.platform.AndroidUiDispatcher;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.subject.UserSubjectObservable;
import de.dortevo.university.mobile.languageapplication.ui.chapter.ChapterActivity;
import de.dortevo.university.mobile.languageapplication.ui.content.ContentUnitsGroupActivity;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import org.jalvavo.instancefactory.Fi;
import org.junit.Before;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * A student's screens, online against the backend stand-in: the anonymous user the splash registers, the
 * notification permission granted (else MainActivity first asks for it), and frames run only as the clock
 * moves (LevelSelect's frame counter posts itself on every frame, which Robolectric would run forever).
 */
public abstract class StudentTestCase extends ApiTestCase {
    protected User user;

    @Before
    public void student() {
        ShadowChoreographer.setPaused(true);
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        user = await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
    }

    /**
     * Robolectric empties the main looper between tests, but Compose's dispatchers of the main thread live as long as
     * the process: one whose dispatch was pending when the looper was emptied believes it still is and never runs
     * again, so a Compose screen of a later test would not start its effects.
     */
    @Before
    public void composeDispatchers() throws ReflectiveOperationException {
        for (CoroutineContext context : new CoroutineContext[]{AndroidUiDispatcher.Companion.getMain(), AndroidUiDispatcher.Companion.getCurrentThread()}) {
            Object dispatcher = context.get(ContinuationInterceptor.Key);
            for (String pending : new String[]{"scheduledFrameDispatch", "scheduledTrampolineDispatch"}) {
                Field field = AndroidUiDispatcher.class.getDeclaredField(pending);
                field.setAccessible(true);
                field.setBoolean(dispatcher, false);
            }
        }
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
        waitFor(activity, () -> find(activity.getWindow().getDecorView(), text) != null);
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on " + Screen.read(activity));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle(2);
    }

    /** Clicks the control with the given text that belongs to the row showing the other text. */
    protected static void clickNextTo(Activity activity, String text, String control) {
        waitFor(activity, () -> find(activity.getWindow().getDecorView(), text) != null);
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

    /** Presses the positive button of the dialog shown last. */
    protected static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle(2);
    }

    /** What a device's next frame does: Robolectric draws no frames, so Compose's pending measure and layout (a list's new items) waits for this. */
    protected static void layout(View view) {
        if (view instanceof ViewRootForTest) ((ViewRootForTest) view).measureAndLayoutForTest();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) layout(((ViewGroup) view).getChildAt(i));
        }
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

    /** Lets the main looper run until the text shows (loads take their time), at most 30 s. */
    protected static void assertShows(Activity activity, String text) {
        if (!waitFor(activity, () -> shows(activity, text))) throw new AssertionError("\"" + text + "\" not on " + Screen.read(activity));
    }

    private static boolean shows(Activity activity, String text) {
        List<String> shown = Screen.read(activity);
        return shown.contains(text) || shown.contains("[button] " + text);
    }

    /** Runs the main looper (and Compose's layout, which Robolectric leaves to a frame it never draws) until the condition holds, at most 30 s. */
    protected static boolean waitFor(Activity activity, BooleanSupplier condition) {
        return until(30, () -> {
            layout(activity.getWindow().getDecorView());
            return condition.getAsBoolean();
        });
    }

    /** The intent with which the chapter's lesson list (as the chapter screen opens it) opens the lesson of the title. */
    protected static Intent fromLessonList(long chapterId, String title) {
        Activity chapter = start(ChapterActivity.class, intent(ChapterActivity.class).putExtra("chapterId", (Serializable) chapterId), 3);
        click(chapter, chapter.getString(R.string.chapter_lesson));
        Activity lessons = start(ContentUnitsGroupActivity.class, opened(chapter), 3);
        click(lessons, title);
        return opened(lessons);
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
