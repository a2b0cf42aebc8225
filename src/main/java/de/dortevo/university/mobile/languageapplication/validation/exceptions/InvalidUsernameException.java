package de.dortevo.university.mobile.languageapplication.validation.exceptions;

public class InvalidUsernameException extends Exception {
    public InvalidUsernameException() {
        super("Username is invalid");
    }
}
