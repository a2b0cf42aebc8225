package de.dortevo.university.mobile.languageapplication.validation.exceptions;

public class MissingPasswordException extends Exception {
    public MissingPasswordException() {
        super("Password is missing");
    }
}
