package de.dortevo.university.mobile.languageapplication.validation.exceptions;

public class InvalidEmailException extends Exception {
    public InvalidEmailException() {
        super("Email is invalid");
    }
}
