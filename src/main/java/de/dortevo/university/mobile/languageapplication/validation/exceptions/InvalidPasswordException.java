package de.dortevo.university.mobile.languageapplication.validation.exceptions;

public class InvalidPasswordException extends Exception {
    public InvalidPasswordException() {
        super("Password is invalid");
    }
}
