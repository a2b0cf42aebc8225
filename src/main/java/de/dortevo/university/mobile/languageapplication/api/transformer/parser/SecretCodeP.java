/*
 * Immutable holder for one code string, set once at construction.
 */
package de.dortevo.university.mobile.languageapplication.api.transformer.parser;

public class SecretCodeP {
    public final String code;

    public SecretCodeP(final String code) {
        this.code = code;
    }
}
