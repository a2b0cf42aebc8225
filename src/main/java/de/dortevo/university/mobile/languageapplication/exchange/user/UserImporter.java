/*
 * Imports users that do not exist locally, storing the user, the preferences and the offline
 * authentication record from each UserExchange. Users are matched by userId alone. A user already
 * present is skipped entirely, so none of its three parts are overwritten. The user row is stored
 * before the other two, and the three add entries are logged only after all three stores have run.
 */
package de.dortevo.university.mobile.languageapplication.exchange.user;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.UserDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserOfflineAuthenticationDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserPreferencesDao;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserExchange;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.exchange.ImportFailedException;
import de.dortevo.university.mobile.languageapplication.exchange.Importable;
import de.dortevo.university.mobile.languageapplication.exchange.log.DiffLog;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class UserImporter extends Importable<UserExchange> {
    private final UserDao userDao;
    private final UserPreferencesDao userPreferencesDao;
    private final UserOfflineAuthenticationDao userOfflineAuthenticationDao;

    public UserImporter(
            final UserDao userDao,
            final UserPreferencesDao userPreferencesDao,
            final UserOfflineAuthenticationDao userOfflineAuthenticationDao,
            final DiffLog diffLog
    ) {
        super(diffLog);
        this.userDao = userDao;
        this.userPreferencesDao = userPreferencesDao;
        this.userOfflineAuthenticationDao = userOfflineAuthenticationDao;
    }

    public UserImporter(
            final UserDao userDao,
            final UserPreferencesDao userPreferencesDao,
            final UserOfflineAuthenticationDao userOfflineAuthenticationDao
    ) {
        super(new DiffLog());
        this.userDao = userDao;
        this.userPreferencesDao = userPreferencesDao;
        this.userOfflineAuthenticationDao = userOfflineAuthenticationDao;
    }

    public UserImporter(final DiffLog diffLog) {
        this(
                Fi.get(ApplicationDatabase.class).userDao(),
                Fi.get(ApplicationDatabase.class).userPreferencesDao(),
                Fi.get(ApplicationDatabase.class).userOfflineAuthenticationDao(),
                diffLog
        );
    }

    public UserImporter() {
        this(
                Fi.get(ApplicationDatabase.class).userDao(),
                Fi.get(ApplicationDatabase.class).userPreferencesDao(),
                Fi.get(ApplicationDatabase.class).userOfflineAuthenticationDao()
        );
    }

    @Override
    protected boolean merge(final List<UserExchange> data) throws ImportFailedException {
        User user;
        for (UserExchange userExchange: data) {
            // Only userId is compared; other fields of an imported user that already exists
            // locally are neither checked nor merged.
            user = userDao.fetchByUserId(userExchange.user.userId);

            if (user == null) {
                // Storing the user first means it stays stored even if a later step for the same
                // user throws.
                userDao.store(userExchange.user);

                try {
                    // If storing the preferences throws, they are stored again with a null
                    // subject, keeping the user id and language. A second failure propagates out
                    // of merge.
                    userPreferencesDao.store(userExchange.userPreferences);
                } catch (Exception e) {
                    // retry without the subject
                    userExchange.userPreferences.subjectId = null;
                    userPreferencesDao.store(
                            new UserPreferences(
                                    userExchange.userPreferences.userId,
                                    null,
                                    userExchange.userPreferences.language
                            )
                    );
                }

                // This store is not wrapped in a retry. An exception here ends the merge with the
                // user and preferences already stored and nothing logged for this user.
                userOfflineAuthenticationDao.store(userExchange.userOfflineAuthentication);

                log("add", userExchange.user);
                log("add", userExchange.userPreferences);
                log("add", userExchange.userOfflineAuthentication);
            }
        }

        // Always returns true; failures reach the caller only as exceptions thrown from the DAO
        // calls.
        return true;
    }
}
