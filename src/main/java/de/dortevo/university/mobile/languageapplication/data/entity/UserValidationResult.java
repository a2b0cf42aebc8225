package de.dortevo.university.mobile.languageapplication.data.entity;

/**
 * The result of checking a user id and access token (see UserValidationResults); user is the
 * stored user they match, or null.
 */
public class UserValidationResult implements DataEntity {
    public final String result;
    public final String userId;
    public final String accessToken;
    public final User user;

    public UserValidationResult(final String result, final String userId, final String accessToken, final User user) {
        this.result = result;
        this.userId = userId;
        this.accessToken = accessToken;
        this.user = user;
    }
}
