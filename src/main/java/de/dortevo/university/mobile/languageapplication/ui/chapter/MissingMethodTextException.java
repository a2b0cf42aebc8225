/*
 * Unchecked error naming a method whose string resource is absent, with a null name reported as
 * "not set".
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter;

public class MissingMethodTextException extends IllegalStateException {
    public MissingMethodTextException(final String method) {
        super("string resource for this method is missing: " + (method != null ? method : "not set"));
    }
}
