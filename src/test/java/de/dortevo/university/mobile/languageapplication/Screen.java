/*
 * Turns a visible activity into a list of lines that tests compare and print. Views are walked
 * depth-first from the decor view, and any Compose host is read through its semantics tree before
 * its own views. Each line is either plain text or a marked control: "[input]", "[x]" or "[ ]", or
 * "[button]". text() joins the same lines with newlines.
 */
package de.dortevo.university.mobile.languageapplication;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import java.util.ArrayList;
import java.util.List;

/** What a screen shows: its texts and its controls, read from the view tree and from Compose's semantics tree. */
public final class Screen {
    private Screen() {}

    public static List<String> read(Activity activity) {
        List<String> out = new ArrayList<>();
        read(activity.getWindow().getDecorView(), out);
        return out;
    }

    public static String text(Activity activity) {
        return String.join("\n", read(activity));
    }

    private static void read(View view, List<String> out) {
        // An invisible or gone view hides its whole subtree, so its children are not read either.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewRootForTest) {
            read(((ViewRootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode(), out);
        }
        // The order of the checks matters. EditText and CompoundButton are TextView subclasses and
        // CompoundButton is a Button, so the specific cases come first; a checked box reads "[x] "
        // plus its text.
        if (view instanceof EditText) {
            out.add("[input] " + ((EditText) view).getText() + " (" + ((EditText) view).getHint() + ")");
        } else if (view instanceof CompoundButton) {
            out.add("[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText());
        } else if (view instanceof Button) {
            out.add("[button] " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add((view.hasOnClickListeners() ? "[button] " : "") + ((TextView) view).getText());
        } else if (view instanceof ImageButton || (view.hasOnClickListeners() && !(view instanceof ViewGroup))) {
            CharSequence label = view.getContentDescription();
            // The label falls back from the content description to the id's resource entry name,
            // then to the class's simple name.
            out.add("[button] " + (label != null ? label
                    : view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) read(group.getChildAt(i), out);
        }
    }

    private static void read(SemanticsNode node, List<String> out) {
        List<AnnotatedString> texts = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
        // Joins the node's text values with spaces; a node without text gets an empty label.
        String label = texts == null ? "" : String.join(" ", texts.stream().map(AnnotatedString::getText).toArray(String[]::new));
        boolean control = node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick());
        // A clickable node gives one line: its own text, or else its children's texts gathered
        // into inner and joined. It returns early so those children are not listed again.
        if (control) {
            List<String> inner = new ArrayList<>();
            for (SemanticsNode child : node.getChildren()) read(child, inner);
            out.add("[button] " + (label.isEmpty() ? String.join(" ", inner) : label));
            return;
        }
        if (!label.isEmpty()) out.add(label);
        for (SemanticsNode child : node.getChildren()) read(child, out);
    }
}
