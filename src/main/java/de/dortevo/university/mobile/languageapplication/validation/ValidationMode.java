package de.dortevo.university.mobile.languageapplication.validation;

/**
 * How strict a password check is: the fewest characters a password must have. Callers use Strong.
 */
public enum ValidationMode {
    Strong(8);

    public final int minLength;

    ValidationMode(final int minLength) {
        this.minLength = minLength;
    }
}
