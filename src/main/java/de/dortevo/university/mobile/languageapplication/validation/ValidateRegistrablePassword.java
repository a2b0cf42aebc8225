package de.dortevo.university.mobile.languageapplication.validation;

import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidPasswordException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.MissingPasswordException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.PasswordNoMatchException;

/**
 * A password is missing when null or empty, and invalid when shorter than the mode's minimum.
 */
public class ValidateRegistrablePassword {

    public void validate(final String password, final ValidationMode mode) throws MissingPasswordException, InvalidPasswordException {
        if (password == null || password.isEmpty()) {
            throw new MissingPasswordException();
        }
        if (password.length() < mode.minLength) {
            throw new InvalidPasswordException();
        }
    }

    /**
     * Checks the password in Strong mode, then that the confirmation repeats it.
     */
    public void validate(final String password, final String confirmPassword) throws MissingPasswordException, InvalidPasswordException, PasswordNoMatchException {
        validate(password, ValidationMode.Strong);

        if (!password.equals(confirmPassword)) {
            throw new PasswordNoMatchException();
        }
    }
}
