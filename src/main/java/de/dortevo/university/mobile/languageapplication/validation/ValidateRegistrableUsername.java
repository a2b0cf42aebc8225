package de.dortevo.university.mobile.languageapplication.validation;

import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidUsernameException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.MissingUsernameException;

/**
 * A username is missing when null or blank, and invalid unless it has 3 to 50 characters and no
 * white space.
 */
public class ValidateRegistrableUsername {

    public void validate(final String username) throws MissingUsernameException, InvalidUsernameException {
        if (username == null || username.trim().isEmpty()) {
            throw new MissingUsernameException();
        }
        if (!username.matches("\\S{3,50}")) {
            throw new InvalidUsernameException();
        }
    }
}
