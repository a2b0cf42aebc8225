/*
 * Immutable pair of a user id and an authentication key, both stored as passed.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

public class UserAuthenticationDetails {

    public final String userId;

    public final String authenticationKey;

    public UserAuthenticationDetails(final String userId, final String authenticationKey) {
        this.userId = userId;
        this.authenticationKey = authenticationKey;
    }
}
