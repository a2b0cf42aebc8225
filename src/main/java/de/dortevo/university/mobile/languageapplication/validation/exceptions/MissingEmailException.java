package de.dortevo.university.mobile.languageapplication.validation.exceptions;

public class MissingEmailException extends Exception {
    public MissingEmailException() {
        super("Email is missing");
    }
}
