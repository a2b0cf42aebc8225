/*
 * Registration payload holding a username, a password, and an optional user id and email. The
 * shorter constructors chain downward and fill the missing values with null.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

public class RegistrableUser implements DataEntity {

    public final String userId;

    public final String username;

    public final String password;

    public final String email;

    public RegistrableUser(final String username, final String password) {
        this(null, username, password);
    }

    public RegistrableUser(final String userId, final String username, final String password) {
        this(userId, username, password, null);
    }

    public RegistrableUser(
            final String userId,
            final String username,
            final String password,
            final String email) {

        this.userId = userId;
        this.username = username;
        this.password = password;
        this.email = email;
    }

    /**
     * True only for a non-null, non-empty id. An instance built with the two-argument constructor
     * therefore always returns false.
     */
    public boolean hasUserId() {
        return ((userId != null) && (!userId.isEmpty()));
    }
}
