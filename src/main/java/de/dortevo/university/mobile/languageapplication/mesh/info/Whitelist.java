/*
 * Holds a message tagged with the "whitelist" type; its text form is the message unchanged.
 */
package de.dortevo.university.mobile.languageapplication.mesh.info;

public class Whitelist extends Info {
    public static final String TYPE = "whitelist";

    public final String message;

    public Whitelist(final String message) {
        super(TYPE);
        this.message = message;
    }

    @Override
    public String _toString() {
        return message;
    }
}
