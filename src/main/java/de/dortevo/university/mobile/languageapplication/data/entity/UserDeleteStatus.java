package de.dortevo.university.mobile.languageapplication.data.entity;

import de.dortevo.university.mobile.languageapplication.data.tools.Users;

/**
 * The state of a user's account deletion request; see the DELETE_STATUS values in Users.
 */
public class UserDeleteStatus implements DataEntity {
    public final String userId;
    public final String status;

    public static UserDeleteStatus undefined(final String userId) {
        return new UserDeleteStatus(userId, Users.DELETE_STATUS_UNDEFINED);
    }

    public UserDeleteStatus(final String userId, final String status) {
        this.userId = userId;
        this.status = status;
    }
}
