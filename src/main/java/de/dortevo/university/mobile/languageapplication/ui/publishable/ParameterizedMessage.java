/*
 * Carries user-facing text either as a string resource id or as a raw string, together with format
 * arguments and a fallback, and resolves it to a String only when asked. getMessage prefers a
 * non-empty raw string and otherwise looks the id up for the current language; an empty result or
 * a failed lookup yields the fallback. toString delegates to getMessage, so the text is resolved
 * again on every call.
 */
package de.dortevo.university.mobile.languageapplication.ui.publishable;

import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.LocaleManager;
import de.dortevo.university.mobile.languageapplication.ui.util.UtilsKt;

import java.io.Serializable;

import org.jalvavo.instancefactory.Fi;

@SuppressWarnings("WeakerAccess")
public class ParameterizedMessage implements Serializable {

    private final int messageId;
    private final String messageRaw;
    public final Object[] parameters;
    private final String fallback;

    public ParameterizedMessage(int messageId) {
        this.messageId = messageId;
        this.messageRaw = null;
        this.parameters = new Object[0];
        this.fallback = "";
    }

    public ParameterizedMessage(int messageId, String fallback) {
        this.messageId = messageId;
        this.messageRaw = null;
        this.parameters = new Object[0];
        this.fallback = fallback;
    }

    public ParameterizedMessage(int messageId, Object[] parameters) {
        this.messageId = messageId;
        this.messageRaw = null;
        this.parameters = parameters;
        this.fallback = "";
    }

    public ParameterizedMessage(int messageId, Object[] parameters, String fallback) {
        this.messageId = messageId;
        this.messageRaw = null;
        this.parameters = parameters;
        this.fallback = fallback;
    }

    /**
     * Only this raw constructor doubles every percent sign, so String.format without parameters
     * prints the text as given: 50% is stored as 50%% and formats back to 50%. The two-argument
     * raw constructor keeps its string as a format pattern.
     */
    public ParameterizedMessage(String messageRaw) {
        this.messageId = 0;
        this.messageRaw = escapeMessageRaw(messageRaw);
        this.parameters = new Object[0];
        this.fallback = "";
    }

    public ParameterizedMessage(String messageRaw, Object[] parameters) {
        this.messageId = 0;
        this.messageRaw = messageRaw;
        this.parameters = parameters;
        this.fallback = "";
    }

    public String getMessage() {
        if (messageRaw != null && !messageRaw.isEmpty()) {
            return String.format(messageRaw, parameters);
        } else if (messageId != 0) {
            try {
                String string = UtilsKt.getStringForLocale(Fi.get(ApplicationContext.class), messageId, Fi.get(LocaleManager.class).getLanguage(), null);
                if (string != null && !string.isEmpty()) {
                    return String.format(string, parameters);
                } else {
                    return fallback;
                }
            } catch (Throwable t) {
                return fallback;
            }
        } else {
            return fallback;
        }
    }

    public int getStringId() {
        return messageId;
    }

    @Override
    public String toString() {
        return getMessage();
    }

    private String escapeMessageRaw(String messageRaw) {
        if (messageRaw == null) {
            return null;
        } else {
            return messageRaw.replace("%", "%%");
        }
    }
}
