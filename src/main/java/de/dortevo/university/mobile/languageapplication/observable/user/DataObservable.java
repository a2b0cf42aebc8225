/*
 * Runs the local user, user-preference and offline-information database operations as lazy Maybes
 * on the IO scheduler. The single-user reads load the user row and then attach its preferences
 * from the separate preferences table; the list read does not attach them. Writes emit the
 * instance they were given. storeActive also calls deactivateExcept with the stored user's id. DAO
 * exceptions are not caught and reach subscribers as errors, while a null DAO result ends as an
 * empty Maybe.
 */
package de.dortevo.university.mobile.languageapplication.observable.user;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.UserDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserOfflineInformationDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserPreferencesDao;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineInformation;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.management.LocaleManager;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    private final UserDao userDao;
    private final UserPreferencesDao userPreferencesDao;
    private final UserOfflineInformationDao userOfflineInformationDao;
    /**
     * Supplies the language for new preferences when a user has none stored.
     */
    private final LocaleManager localeManager;

    public DataObservable(final UserDao userDao,
                          final UserPreferencesDao userPreferencesDao,
                          final UserOfflineInformationDao userOfflineInformationDao,
                          final LocaleManager localeManager) {
        this.userDao = userDao;
        this.userPreferencesDao = userPreferencesDao;
        this.userOfflineInformationDao = userOfflineInformationDao;
        this.localeManager = localeManager;
    }

    public DataObservable() {
        this(
                Fi.get(ApplicationDatabase.class).userDao(),
                Fi.get(ApplicationDatabase.class).userPreferencesDao(),
                Fi.get(ApplicationDatabase.class).userOfflineInformationDao(),
                Fi.get(LocaleManager.class)
        );
    }

    /**
     * A missing user yields an empty Maybe, and the preferences lookup is skipped then because it
     * needs the user's id.
     */
    public Maybe<User> fetch(final String userId) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() {
                final User user = userDao.fetch(userId);
                if (user != null) {
                    // Preferences are kept in their own table keyed by user id, so a user without
                    // a stored row gets null preferences here.
                    user.preferences = userPreferencesDao.fetchByUser(user.userId);
                }
                return user;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Uses the same two-step load as fetch, but finds the user by access token instead of by id.
     */
    public Maybe<User> fetchByAccessToken(final String accessToken) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() {
                final User user = userDao.fetchByAccessToken(accessToken);
                if (user != null) {
                    user.preferences = userPreferencesDao.fetchByUser(user.userId);
                }
                return user;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Uses the same two-step load, finding the user by id and access token together.
     */
    public Maybe<User> fetchByUserIdAndAccessToken(final String userId, final String accessToken) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() {
                final User user = userDao.fetchByUserIdAndAccessToken(userId, accessToken);
                if (user != null) {
                    user.preferences = userPreferencesDao.fetchByUser(user.userId);
                }
                return user;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Loads the user that the DAO reports as active, with preferences attached, and completes
     * empty when there is none.
     */
    public Maybe<User> fetchActive() {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() {
                final User user = userDao.fetchActive();
                if (user != null) {
                    user.preferences = userPreferencesDao.fetchByUser(user.userId);
                }
                return user;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Reads the offline information for all the given user ids in one DAO call.
     */
    public Maybe<List<UserOfflineInformation>> fetchUserOfflineInformation(final List<String> userIds) {
        return Maybe.fromCallable(new Callable<List<UserOfflineInformation>>() {
            @Override
            public List<UserOfflineInformation> call() {
                return userOfflineInformationDao.fetchByUserIds(userIds);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Unlike the single-user reads, this returns users without attaching their preferences.
     */
    public Maybe<List<User>> fetchAll() {
        return Maybe.fromCallable(new Callable<List<User>>() {
            @Override
            public List<User> call() {
                return userDao.fetchAll();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Always emits true or false rather than completing empty, because the count comparison never
     * yields null.
     */
    public Maybe<Boolean> hasUsers() {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return userDao.fetchCount() > 0;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Uses the same count-based check as hasUsers, applied to the DAO's anonymous count.
     */
    public Maybe<Boolean> hasAnonymousUsers() {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return userDao.fetchAnonymousCount() > 0;
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<Boolean> hasSignedUpUsers() {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return userDao.fetchSignedUpCount() > 0;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits true when a user row exists for this username and false when the DAO returns null.
     */
    public Maybe<Boolean> hasUser(final String username) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return userDao.fetchByUsername(username) != null;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Writes only the user row and emits the same instance; preferences are not written here.
     */
    public Maybe<User> update(final User user) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() {
                userDao.update(user);
                return user;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Changes the passed object before writing it, so the caller's instance shows active as false
     * even if the update then fails.
     */
    public Maybe<User> deactivate(final User user) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() {
                user.active = false;
                userDao.update(user);
                return user;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits the deleted user so callers can still read its fields afterwards.
     */
    public Maybe<User> delete(final User user) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() {
                userDao.delete(user);
                return user;
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<User> store(final User user) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() {
                // Example: a user with null preferences and no stored row gets new preferences
                // holding its id, null and the current language from LocaleManager. A user that
                // already carries preferences keeps them unchanged.
                UserPreferences preferences;
                if (user.preferences == null) {
                    preferences = userPreferencesDao.fetchByUser(user.userId);
                    if (preferences == null) {
                        preferences = new UserPreferences(user.userId, null, localeManager.getLanguage());
                    }
                } else {
                    preferences = user.preferences;
                }
                // The user row is kept before its preferences are written, and the resolved
                // preferences are attached so the emitted user matches what was stored.
                userDao.keep(user);
                user.preferences = preferences;
                userPreferencesDao.store(preferences);
                return user;
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<User> storeActive(final User user) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() {
                // Resolves the preferences in the same way as store.
                UserPreferences preferences;
                if (user.preferences == null) {
                    preferences = userPreferencesDao.fetchByUser(user.userId);
                    if (preferences == null) {
                        preferences = new UserPreferences(user.userId, null, localeManager.getLanguage());
                    }
                } else {
                    preferences = user.preferences;
                }
                // The preferences are stored first, so a user that a concurrent fetch finds has them.
                userPreferencesDao.store(preferences);
                userDao.keep(user);
                // deactivateExcept receives this user's id, and the call runs only after the user
                // row has been kept.
                userDao.deactivateExcept(user.userId);
                user.preferences = preferences;
                return user;
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<UserPreferences> storeUserPreferences(final UserPreferences userPreferences) {
        return Maybe.fromCallable(new Callable<UserPreferences>() {
            @Override
            public UserPreferences call() {
                // Writes only the preferences row, so a User object holding an older preferences
                // instance is not changed.
                userPreferencesDao.store(userPreferences);
                return userPreferences;
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<List<UserOfflineInformation>> storeUserOfflineInformation(final List<UserOfflineInformation> userOfflineInformationList) {
        return Maybe.fromCallable(new Callable<List<UserOfflineInformation>>() {
            @Override
            public List<UserOfflineInformation> call() {
                // Passes all entries to the DAO in one storeAll call and emits the same list back.
                userOfflineInformationDao.storeAll(userOfflineInformationList);
                return userOfflineInformationList;
            }
        }).subscribeOn(Schedulers.io());
    }
}
