package de.dortevo.university.mobile.languageapplication.data.entity;

/**
 * A user with the preferences and offline authentication handed over in an exchange.
 */
public class UserExchange implements DataEntity {
    public final User user;
    public final UserPreferences userPreferences;
    public final UserOfflineAuthentication userOfflineAuthentication;

    public UserExchange(final User user, final UserPreferences userPreferences, final UserOfflineAuthentication userOfflineAuthentication) {
        this.user = user;
        this.userPreferences = userPreferences;
        this.userOfflineAuthentication = userOfflineAuthentication;
    }
}
