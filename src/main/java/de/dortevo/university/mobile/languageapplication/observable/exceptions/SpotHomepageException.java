/*
 * Unchecked IllegalStateException carrying the fixed message "Spot homepage exception".
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class SpotHomepageException extends IllegalStateException {

    public SpotHomepageException() {
        super("Spot homepage exception");
    }

}
