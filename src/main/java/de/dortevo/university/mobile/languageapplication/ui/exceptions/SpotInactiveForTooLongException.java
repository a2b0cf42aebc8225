/*
 * Unchecked IllegalStateException that always carries the same fixed message text.
 */
package de.dortevo.university.mobile.languageapplication.ui.exceptions;

public class SpotInactiveForTooLongException extends IllegalStateException {
    public SpotInactiveForTooLongException() {
        super("Spot is inactive for too long");
    }
}
