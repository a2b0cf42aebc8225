/*
 * An immutable wrapper around a single authentication key string.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

public class AuthenticationKey implements DataEntity {

    public final String authenticationKey;

    public AuthenticationKey(String authenticationKey) {
        this.authenticationKey = authenticationKey;
    }
}
