/*
 * Tests the chapter's coach screen through the Compose semantics tree rather than through views.
 * nodes() walks the window's view tree and, for every Compose root, adds its unmerged semantics
 * nodes depth-first. indexOf() finds the first node that carries a given action, and action()
 * pulls out that action's lambda so the test can invoke SetText and OnClick directly. The
 * backend's reply echoes the student's text. failRequests makes matching requests fail, which
 * covers the start-up error and the retry path.
 */
package de.dortevo.university.mobile.languageapplication.ui.personalcoach;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.ui.chapter.ChapterActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The chapter's AI coach greets the student about the chapter and answers what the student writes. */
public class PersonalCoachActivityTest extends StudentTestCase {
    @Test
    public void theCoachOfAChapterAnswers() {
        chooseCourse(1);
        Activity chapter = start(ChapterActivity.class, intent(ChapterActivity.class).putExtra("chapterId", (java.io.Serializable) 11L), 3);
        click(chapter, chapter.getString(R.string.personal_coach_method_title));
        // The intent the chapter opened must carry the chapter id and the language "en"; the coach
        // is then started from that same intent.
        Intent opened = opened(chapter);
        assertEquals(11L, opened.getSerializableExtra("chapterId"));
        assertEquals("en", opened.getStringExtra("language"));

        Activity coach = start(PersonalCoachActivity.class, opened, 3);
        assertShows(coach, "Hello! Let's talk about Greetings. What would you like to say?");

        List<SemanticsNode> nodes = nodes(coach);
        // The text field is taken to be the first node that accepts SetText.
        int field = indexOf(nodes, SemanticsActions.INSTANCE.getSetText());
        PersonalCoachActivityTest.<Function1<AnnotatedString, Boolean>>action(nodes.get(field), SemanticsActions.INSTANCE.getSetText()).invoke(new AnnotatedString("good morning", Collections.emptyList(), Collections.emptyList()));
        idle(1);
        // After idle the tree is read again, and the send button is searched for only among nodes
        // after the field in depth-first order, so clickable nodes before the field are skipped.
        List<SemanticsNode> after = nodes(coach).subList(field + 1, nodes(coach).size());
        PersonalCoachActivityTest.<Function0<Boolean>>action(after.get(indexOf(after, SemanticsActions.INSTANCE.getOnClick())), SemanticsActions.INSTANCE.getOnClick()).invoke();
        idle(3);
        assertShows(coach, "You said: \"good morning\". Tell me more about Greetings.");
    }

    @Test
    public void aCoachThatCannotStartSaysSo() {
        chooseCourse(1);
        // Failing every path containing "/llm/" keeps the greeting from loading, so the screen
        // shows the general error.
        backend.failRequests("/llm/");
        Activity coach = start(PersonalCoachActivity.class, intent(PersonalCoachActivity.class).putExtra("chapterId", 11L).putExtra("language", "en"), 0);
        assertShows(coach, coach.getString(R.string.unexpected_error));
    }

    @Test
    public void aMessageThatFailedIsResentAndTheStudentCanWriteAgain() {
        chooseCourse(1);
        Activity coach = start(PersonalCoachActivity.class, intent(PersonalCoachActivity.class).putExtra("chapterId", 11L).putExtra("language", "en"), 3);
        assertShows(coach, "Hello! Let's talk about Greetings. What would you like to say?");
        // The "$" limits the failure to the chat endpoint, so the greeting that already loaded
        // stays and only the sent message fails.
        backend.failRequests("/llm/api/v1/chat$");
        send(coach, "good morning");
        assertShows(coach, coach.getString(R.string.retry));

        // Passing null stops failing requests, so the resend succeeds.
        backend.failRequests(null);
        SemanticsNode retry = null;
        // The loop keeps the last node whose text contains the retry label.
        for (SemanticsNode node : nodes(coach)) {
            if (node.getConfig().contains(SemanticsProperties.INSTANCE.getText())
                    && node.getConfig().get(SemanticsProperties.INSTANCE.getText()).toString().contains(coach.getString(R.string.retry))) retry = node;
        }
        while (!retry.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())) retry = retry.getParent();
        PersonalCoachActivityTest.<Function0<Boolean>>action(retry, SemanticsActions.INSTANCE.getOnClick()).invoke();
        assertShows(coach, "You said: \"good morning\". Tell me more about Greetings.");

        List<SemanticsNode> nodes = nodes(coach);
        // After a successful resend the input field no longer carries the Disabled property, so
        // the student can write again.
        assertFalse(nodes.get(indexOf(nodes, SemanticsActions.INSTANCE.getSetText())).getConfig().contains(SemanticsProperties.INSTANCE.getDisabled()));
    }

    /**
     * Follows the same steps as the first test: set the field's text, let the tree update, then
     * click the first clickable node after the field.
     */
    private static void send(Activity coach, String text) {
        List<SemanticsNode> nodes = nodes(coach);
        int field = indexOf(nodes, SemanticsActions.INSTANCE.getSetText());
        PersonalCoachActivityTest.<Function1<AnnotatedString, Boolean>>action(nodes.get(field), SemanticsActions.INSTANCE.getSetText()).invoke(new AnnotatedString(text, Collections.emptyList(), Collections.emptyList()));
        idle(1);
        List<SemanticsNode> after = nodes(coach).subList(field + 1, nodes(coach).size());
        PersonalCoachActivityTest.<Function0<Boolean>>action(after.get(indexOf(after, SemanticsActions.INSTANCE.getOnClick())), SemanticsActions.INSTANCE.getOnClick()).invoke();
        idle(3);
    }

    private static List<SemanticsNode> nodes(Activity activity) {
        List<SemanticsNode> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<SemanticsNode> out) {
        // A Compose host exposes its semantics through ViewRootForTest; a view that is also a
        // ViewGroup has its child views visited as well.
        if (view instanceof ViewRootForTest) collect(((ViewRootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode(), out);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * The walk is depth-first pre-order, which the positions used by indexOf and by subList in
     * send rely on.
     */
    private static void collect(SemanticsNode node, List<SemanticsNode> out) {
        out.add(node);
        for (SemanticsNode child : node.getChildren()) collect(child, out);
    }

    private static int indexOf(List<SemanticsNode> nodes, androidx.compose.ui.semantics.SemanticsPropertyKey<?> key) {
        for (int i = 0; i < nodes.size(); i++) if (nodes.get(i).getConfig().contains(key)) return i;
        // Throwing instead of returning -1 makes a missing node fail the test with the key named.
        throw new AssertionError("no " + key);
    }

    @SuppressWarnings("unchecked")
    private static <F> F action(SemanticsNode node, androidx.compose.ui.semantics.SemanticsPropertyKey<? extends AccessibilityAction<?>> key) {
        // config.get needs a key typed to its exact value, hence the unchecked key cast; getAction
        // returns the stored lambda, cast to the F the caller names, such as
        // Function1<AnnotatedString, Boolean> for SetText.
        return (F) ((AccessibilityAction<?>) node.getConfig().get((androidx.compose.ui.semantics.SemanticsPropertyKey<AccessibilityAction<?>>) key)).getAction();
    }
}
