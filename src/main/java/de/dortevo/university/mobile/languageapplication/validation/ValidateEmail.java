package de.dortevo.university.mobile.languageapplication.validation;

import android.util.Patterns;

import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidEmailException;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.MissingEmailException;

/**
 * An e-mail address is missing when null or blank, and invalid when it is no address.
 */
public class ValidateEmail {

    public void validate(final String email) throws MissingEmailException, InvalidEmailException {
        if (email == null || email.trim().isEmpty()) {
            throw new MissingEmailException();
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            throw new InvalidEmailException();
        }
    }
}
