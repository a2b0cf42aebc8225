/*
 * Wraps a free-text message under the "details" type; its text form is the message alone.
 */
package de.dortevo.university.mobile.languageapplication.mesh.info;

public class Details extends Info {
    public static final String TYPE = "details";

    public final String message;

    public Details(final String message) {
        super(TYPE);
        this.message = message;
    }

    @Override
    public String _toString() {
        return message;
    }
}
