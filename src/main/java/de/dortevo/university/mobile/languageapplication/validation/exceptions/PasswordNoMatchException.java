package de.dortevo.university.mobile.languageapplication.validation.exceptions;

public class PasswordNoMatchException extends Exception {
    public PasswordNoMatchException() {
        super("Passwords do not match");
    }
}
