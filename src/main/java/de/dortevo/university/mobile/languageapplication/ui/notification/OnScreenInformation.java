/*
 * Base of an on-screen message presenter: subclasses implement the abstract String methods and
 * dismiss, while the overloads here turn a ParameterizedMessage into its text with getMessage and
 * call them. The map overloads for apply, imply and errorWithAction read the "message" and "label"
 * entries through getText, the same keys ParameterizedMessages documents for its map streams. Each
 * instance creates its own four subjects, which don't replay, so a listener must subscribe before
 * the tap it wants.
 */
package de.dortevo.university.mobile.languageapplication.ui.notification;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Map;

/**
 * Shows short messages on a screen. Each method attaches to the given view and returns the view
 * that shows the message. Taps on the action buttons are published on onApply, onImply and onError.
 */
public abstract class OnScreenInformation {

    /**
     * Held for subclasses; this class only stores them.
     */
    protected final Context context;
    protected final Resources resources;

    public final PublishSubject<Boolean> onApply = PublishSubject.create();
    public final PublishSubject<Boolean> onImply = PublishSubject.create();
    public final PublishSubject<Boolean> onError = PublishSubject.create();
    /**
     * Emits when the hidden debug gesture is made on a message.
     */
    public final PublishSubject<Boolean> onDebugAction = PublishSubject.create();

    /**
     * Neither argument is checked, so a null is stored as is.
     */
    public OnScreenInformation(final Context context, final Resources resources) {
        this.context = context;
        this.resources = resources;
    }

    /**
     * Every ParameterizedMessage overload below ends in one of these String methods, so a subclass
     * sees only plain text.
     */
    public abstract View info(View view, String info);

    public abstract View infoIndefinite(View view, String info);

    public abstract View infoCelebration(View view, String info);

    public abstract View success(View view, String info);

    public abstract View successCelebration(View view, String info);

    /**
     * btnLabel is the action button's text; the map overload fills it from the "label" entry.
     */
    public abstract View apply(View view, String info, String btnLabel);

    public abstract View imply(View view, String info, String btnLabel);

    public abstract View warning(View view, String info);

    public abstract View warningIndefinite(View view, String info);

    public abstract View error(View view, String info);

    public abstract View errorIndefinite(View view, String info);

    public abstract View errorWithAction(View view, String info, String label);

    public abstract void dismiss();

    public abstract void setSwipeToDismiss(boolean swipeToDismiss);

    /**
     * The indefinite info stays until dismissed; it is the latest message shown.
     */
    public void dismissInfoIndefinite() {
        // It doesn't check which kind of message is showing; whatever dismiss() removes goes.
        dismiss();
    }

    public View info(final View view, final ParameterizedMessage info) {
        // info is dereferenced before delegating, so a null ParameterizedMessage throws here
        // rather than in the subclass.
        return info(view, info.getMessage());
    }

    public View infoIndefinite(final View view, final ParameterizedMessage info) {
        return infoIndefinite(view, info.getMessage());
    }

    public View infoCelebration(final View view, final ParameterizedMessage info) {
        return infoCelebration(view, info.getMessage());
    }

    public View success(final View view, final ParameterizedMessage info) {
        return success(view, info.getMessage());
    }

    public View successCelebration(final View view, final ParameterizedMessage info) {
        return successCelebration(view, info.getMessage());
    }

    public View warning(final View view, final ParameterizedMessage info) {
        return warning(view, info.getMessage());
    }

    public View warningIndefinite(final View view, final ParameterizedMessage info) {
        return warningIndefinite(view, info.getMessage());
    }

    public View error(final View view, final ParameterizedMessage info) {
        return error(view, info.getMessage());
    }

    public View errorIndefinite(final View view, final ParameterizedMessage info) {
        return errorIndefinite(view, info.getMessage());
    }

    /**
     * The map holds the text under "message" and the button label under "label"; a missing one is
     * shown empty.
     */
    public View apply(final View view, final Map<String, ParameterizedMessage> message) {
        // A null map throws in getText, while a missing key only yields an empty string.
        return apply(view, getText(message, "message"), getText(message, "label"));
    }

    public View imply(final View view, final Map<String, ParameterizedMessage> message) {
        return imply(view, getText(message, "message"), getText(message, "label"));
    }

    public View errorWithAction(final View view, final Map<String, ParameterizedMessage> message) {
        return errorWithAction(view, getText(message, "message"), getText(message, "label"));
    }

    /**
     * A key that maps to null counts as missing: a map holding only "message" gives that message's
     * text for "message" and "" for "label".
     */
    private static String getText(final Map<String, ParameterizedMessage> message, final String key) {
        ParameterizedMessage parameterizedMessage = message.get(key);
        return parameterizedMessage == null ? "" : parameterizedMessage.getMessage();
    }
}
