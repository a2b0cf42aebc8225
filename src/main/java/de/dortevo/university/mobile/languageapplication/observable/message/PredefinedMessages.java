/*
 * Replaces the stored welcome placeholder message with title and body strings from the Android
 * resources. The Context is held weakly, and translate reads the strings from it only when a
 * message matches the placeholder.
 */
package de.dortevo.university.mobile.languageapplication.observable.message;

import android.content.Context;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Message;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;

import java.lang.ref.WeakReference;

import org.jalvavo.instancefactory.Fi;

public class PredefinedMessages {

    /**
     * Held through a WeakReference, so this object does not keep the Context alive. translate
     * requires the Context to still be reachable when it handles a placeholder.
     */
    private final WeakReference<Context> context;

    public PredefinedMessages(final Context context) {
        this.context = new WeakReference<>(context);
    }

    public PredefinedMessages() {
        this(
                Fi.get(ApplicationContext.class)
        );
    }

    /**
     * Only a message whose title and body both equal "__welcome__" is replaced, by a new Message
     * with the same id and updatedAt. Any other message is returned as the same instance, and its
     * title and body must be non-null.
     */
    public Message translate(Message message) {
        if (message.title.equals("__welcome__") && message.body.equals("__welcome__")) {
            message = new Message(
                    message.id,
                    context.get().getString(R.string.predefined_messages_welcome_default_title),
                    context.get().getString(R.string.predefined_messages_welcome_default_body),
                    message.updatedAt
            );
        }

        return message;
    }

}
