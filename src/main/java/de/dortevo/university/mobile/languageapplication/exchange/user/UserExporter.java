/*
 * Builds one UserExchange per locally stored user, bundling the user row with that user's
 * preferences and offline authentication record. All users are read first. The other two tables
 * are then queried per user by userId, so the result has as many entries as userDao.fetchAll
 * returned, in the same order. The user importer takes the same three parts back apart.
 */
package de.dortevo.university.mobile.languageapplication.exchange.user;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.UserDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserOfflineAuthenticationDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserPreferencesDao;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserExchange;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineAuthentication;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.exchange.ExportFailedException;
import de.dortevo.university.mobile.languageapplication.exchange.Exportable;

import java.util.ArrayList;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class UserExporter extends Exportable<UserExchange> {
    private final UserDao userDao;
    private final UserPreferencesDao userPreferencesDao;
    private final UserOfflineAuthenticationDao userOfflineAuthenticationDao;

    public UserExporter(
            final UserDao userDao,
            final UserPreferencesDao userPreferencesDao,
            final UserOfflineAuthenticationDao userOfflineAuthenticationDao
    ) {
        this.userDao = userDao;
        this.userPreferencesDao = userPreferencesDao;
        this.userOfflineAuthenticationDao = userOfflineAuthenticationDao;
    }

    public UserExporter() {
        this(
                Fi.get(ApplicationDatabase.class).userDao(),
                Fi.get(ApplicationDatabase.class).userPreferencesDao(),
                Fi.get(ApplicationDatabase.class).userOfflineAuthenticationDao()
        );
    }

    @Override
    protected List<UserExchange> generate() throws ExportFailedException {
        // An empty user table yields an empty list rather than an error.
        List<UserExchange> result = new ArrayList<>();

        for (User user: userDao.fetchAll()) {
            UserPreferences userPreferences;
            UserOfflineAuthentication userOfflineAuthentication;

            // Two lookups per user, so exporting n users costs 2n further queries. A user with no
            // preferences or authentication row gets whatever the DAO returns for a miss, and that
            // value is passed into the exchange unchanged.
            userPreferences = userPreferencesDao.fetchByUser(user.userId);
            userOfflineAuthentication = userOfflineAuthenticationDao.fetchByUser(user.userId);

            result.add(
                    new UserExchange(
                            user,
                            userPreferences,
                            userOfflineAuthentication
                    )
            );
        }

        return result;
    }
}
