/*
 * Holds a message tagged with the "wifi-direct" type; its text form returns only the stored
 * message.
 */
package de.dortevo.university.mobile.languageapplication.mesh.info;

public class WifiDirect extends Info {
    public static final String TYPE = "wifi-direct";

    public final String message;

    public WifiDirect(final String message) {
        super(TYPE);
        this.message = message;
    }

    @Override
    public String _toString() {
        return message;
    }
}
