/*
 * Holds an error message tagged with the upper-case "ERROR" type; its text form is the bare
 * message.
 */
package de.dortevo.university.mobile.languageapplication.mesh.info;

public class Error extends Info {
    public static final String TYPE = "ERROR";

    public final String message;

    public Error(final String message) {
        super(TYPE);
        this.message = message;
    }

    @Override
    public String _toString() {
        return message;
    }
}
