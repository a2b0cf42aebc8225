/*
 * Unchecked IllegalStateException subtype with a fixed message, so handlers for
 * IllegalStateException also catch it.
 */
package de.dortevo.university.mobile.languageapplication.download;

public class MaxNumberOfGroupRetriesExceededException extends IllegalStateException {


    public MaxNumberOfGroupRetriesExceededException() {
        super("Max number of group exceptions exceeded");
    }

}
