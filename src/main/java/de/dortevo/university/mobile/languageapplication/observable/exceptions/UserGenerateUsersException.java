/*
 * Unchecked IllegalStateException with a fixed message reporting that generating users failed.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class UserGenerateUsersException extends IllegalStateException {
    public UserGenerateUsersException() {
        super("Generating Users failed");
    }
}
