package de.dortevo.university.mobile.languageapplication.data.entity;

/**
 * A generated user with the key (secret code) it signs in with.
 */
public class UserBatch implements DataEntity {
    public final User user;
    public final String authenticationKey;

    public UserBatch(final User user, final String authenticationKey) {
        this.user = user;
        this.authenticationKey = authenticationKey;
    }
}
