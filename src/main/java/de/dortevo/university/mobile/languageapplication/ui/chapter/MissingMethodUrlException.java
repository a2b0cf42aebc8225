/*
 * Unchecked error naming a method whose URL is absent, with a null name reported as "not set".
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter;

public class MissingMethodUrlException extends IllegalStateException {
    public MissingMethodUrlException(final String method) {
        super("url for this method is missing: " + (method != null ? method : "not set"));
    }
}
