package de.dortevo.university.mobile.languageapplication.validation.exceptions;

public class InvalidGenerateUsersException extends Exception {
    public InvalidGenerateUsersException() {
        super("Count of users to generate is invalid");
    }
}
