/*
 * Holds a lifecycle message tagged with the "lifecycle" type; its text form is just the message
 * string.
 */
package de.dortevo.university.mobile.languageapplication.mesh.info;

public class Lifecycle extends Info {
    public static final String TYPE = "lifecycle";

    public final String message;

    public Lifecycle(final String message) {
        super(TYPE);
        this.message = message;
    }

    @Override
    public String _toString() {
        return message;
    }
}
