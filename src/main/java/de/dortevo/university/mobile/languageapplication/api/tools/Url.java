/*
 * Has no members; the private constructor prevents creating instances.
 */
package de.dortevo.university.mobile.languageapplication.api.tools;

public final class Url {

    private Url() { }

}
