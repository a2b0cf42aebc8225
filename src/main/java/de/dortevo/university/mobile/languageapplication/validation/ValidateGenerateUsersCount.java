package de.dortevo.university.mobile.languageapplication.validation;

import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidGenerateUsersException;

/**
 * A group holds at most 250 users: the count to generate must be a whole number from 1 to what
 * is left after the current count.
 */
public class ValidateGenerateUsersCount {
    public static final int MAX_COUNT = 250;

    private int currentCount = 0;

    public void setCurrentCount(final int currentCount) {
        this.currentCount = currentCount;
    }

    public void validate(final String count) throws InvalidGenerateUsersException {
        final int value;
        try {
            value = Integer.parseInt(count != null ? count.trim() : "");
        } catch (NumberFormatException e) {
            throw new InvalidGenerateUsersException();
        }
        if (value < 1 || value > MAX_COUNT - currentCount) {
            throw new InvalidGenerateUsersException();
        }
    }
}
