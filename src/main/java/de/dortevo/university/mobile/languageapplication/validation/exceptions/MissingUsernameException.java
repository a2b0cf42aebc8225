package de.dortevo.university.mobile.languageapplication.validation.exceptions;

public class MissingUsernameException extends Exception {
    public MissingUsernameException() {
        super("Username is missing");
    }
}
