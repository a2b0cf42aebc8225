/*
 * Unchecked exception whose message is always the fixed text "Unsupported users are found".
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup;

public class UnsupportedUsersFoundException
    extends IllegalStateException {

    public UnsupportedUsersFoundException() {
        super("Unsupported users are found");
    }
}
