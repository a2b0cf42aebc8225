/*
 * Abstract base for on-screen messages that keeps the Context and Resources passed to its
 * constructor for subclasses. Each subclass builds and returns a Dialog from a view, a duration,
 * an action, a message and an action label.
 */
package de.dortevo.university.mobile.languageapplication.ui.notification;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

public abstract class OnScreenInteraction {
    protected final Context context;
    protected final Resources resources;

    public OnScreenInteraction(
            final Context context,
            final Resources resources
    ) {
        this.context = context;
        this.resources = resources;
    }

    public abstract Dialog info(
            final View view,
            final int duration,
            final String action,
            final String message,
            final String actionLabel
    );
}
