/*
 * Authenticates users offline against a local database and maintains the per-user
 * UserOfflineAuthentication records that make this possible. The two login methods read through
 * UserDao and UserOfflineAuthenticationDao, while the store methods rebuild a user's record around
 * one new value and write it back, copying over the fields that value does not replace. Passwords
 * and secret codes pass through UserCrypto before storage and comparison, and authentication keys
 * and secret codes are both stored as the hash that login(String) looks up, so a stored secret
 * code also works as a key. Every method defers its work until subscription, and a null result
 * completes the Maybe empty.
 */
package de.dortevo.university.mobile.languageapplication.observable.user.authentication;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.UserDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserOfflineAuthenticationDao;
import de.dortevo.university.mobile.languageapplication.data.entity.RegistrableUser;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineAuthentication;
import de.dortevo.university.mobile.languageapplication.data.tools.UserCrypto;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    /**
     * Supplies the user rows; both login methods need it to return a full User.
     */
    private final UserDao userDao;
    /**
     * Holds the offline credentials, keyed by userId and searchable by hashed authentication key.
     */
    private final UserOfflineAuthenticationDao userOfflineAuthenticationDao;

    /**
     * Both DAOs are used as given; neither is checked for null.
     */
    public DataObservable(final UserDao userDao, final UserOfflineAuthenticationDao userOfflineAuthenticationDao) {
        this.userDao = userDao;
        this.userOfflineAuthenticationDao = userOfflineAuthenticationDao;
    }

    /**
     * Calls Fi.get(ApplicationDatabase.class) once for each DAO.
     */
    public DataObservable() {
        this(Fi.get(ApplicationDatabase.class).userDao(),
                Fi.get(ApplicationDatabase.class).userOfflineAuthenticationDao());
    }

    /**
     * All three lookups must succeed: an unknown username, a user with no offline record, or a
     * non-matching password each end in null, so the Maybe completes empty. A null registrableUser
     * throws inside the callable and arrives as onError.
     */
    public Maybe<User> login(final RegistrableUser registrableUser) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() {
                User user = userDao.fetchByUsername(registrableUser.username);
                if (user != null) {
                    UserOfflineAuthentication userOfflineAuthentication = userOfflineAuthenticationDao.fetchByUser(user.userId);
                    if (userOfflineAuthentication != null) {
                        // The password is encrypted with the same user before comparing, so it
                        // matches only the value storePasswordInUserOfflineAuthentication wrote
                        // for this user.
                        if (UserCrypto.encryptPassword(user, registrableUser.password).equals(userOfflineAuthentication.password)) {
                            return user;
                        }
                    }
                }
                return null;
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<User> login(final String authenticationKey) {
        return Maybe.fromCallable(new Callable<User>() {
            @Override
            public User call() {
                // The key is hashed first because the store methods save only the hash, never the
                // raw key.
                String encodedAuthenticationKey = UserCrypto.hashAuthenticationKey(authenticationKey);

                UserOfflineAuthentication userOfflineAuthentication =
                        userOfflineAuthenticationDao.fetchByAuthenticationKey(encodedAuthenticationKey);
                if (userOfflineAuthentication != null) {
                    // An offline record can exist without its user row; in that case the result is
                    // empty too.
                    User user = userDao.fetchByUserId(userOfflineAuthentication.userId);
                    if (user != null) {
                        return user;
                    }
                }

                return null;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Unlike the other methods it has no subscribeOn, so the DAO call runs on whichever thread
     * subscribes.
     */
    public Maybe<UserOfflineAuthentication> fetchUserOfflineAuthentication(final User user) {
        return Maybe.fromCallable(new Callable<UserOfflineAuthentication>() {
            @Override
            public UserOfflineAuthentication call() {
                return userOfflineAuthenticationDao.fetchByUser(user.userId);
            }
        });
    }

    /**
     * Example: given records for users A and B where A already has one, only B's is stored and A's
     * existing record stays untouched. An empty list stores nothing and is still emitted, since it
     * is not null.
     */
    public Maybe<List<UserOfflineAuthentication>> importUserOfflineAuthentications(final List<UserOfflineAuthentication> userOfflineAuthentications) {
        return Maybe.fromCallable(new Callable<List<UserOfflineAuthentication>>() {
            @Override
            public List<UserOfflineAuthentication> call() {
                for (UserOfflineAuthentication userOfflineAuthentication : userOfflineAuthentications) {
                    if (userOfflineAuthenticationDao.fetchByUser(userOfflineAuthentication.userId) == null) {
                        userOfflineAuthenticationDao.store(userOfflineAuthentication);
                    }
                }

                // Returns the input list, skipped entries included, not just the records that were
                // stored.
                return userOfflineAuthentications;
            }
        }).subscribeOn(Schedulers.io());
    }

    public Maybe<UserOfflineAuthentication> storePasswordInUserOfflineAuthentication(final User user, final String password) {
        return Maybe.fromCallable(new Callable<UserOfflineAuthentication>() {
            @Override
            public UserOfflineAuthentication call() {
                // Read first so the fields the password does not replace can be copied into the
                // rebuilt record.
                UserOfflineAuthentication userOfflineAuthentication = userOfflineAuthenticationDao.fetchByUser(user.userId);

                if (userOfflineAuthentication != null) {
                    // Keeps the existing authentication key and secret code and replaces only the
                    // encrypted password.
                    userOfflineAuthentication = new UserOfflineAuthentication(user.userId,
                            UserCrypto.encryptPassword(user, password),
                            userOfflineAuthentication.authenticationKey, userOfflineAuthentication.secretCode);
                } else {
                    // First credential for this user: key and secret code start as null.
                    userOfflineAuthentication = new UserOfflineAuthentication(user.userId,
                            UserCrypto.encryptPassword(user, password), null, null);
                }

                userOfflineAuthenticationDao.store(userOfflineAuthentication);

                return userOfflineAuthentication;
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Same read-rebuild-store pattern as the password method, but the key is hashed, not
     * encrypted, so login(String) can find it by hash.
     */
    public Maybe<UserOfflineAuthentication> storeAuthenticationKeyInUserOfflineAuthentication(final User user, final String authenticationKey) {
        return Maybe.fromCallable(new Callable<UserOfflineAuthentication>() {
            @Override
            public UserOfflineAuthentication call() {
                UserOfflineAuthentication userOfflineAuthentication = userOfflineAuthenticationDao.fetchByUser(user.userId);

                if (userOfflineAuthentication != null) {
                    // Password and secret code carry over; only the key hash is replaced.
                    userOfflineAuthentication = new UserOfflineAuthentication(user.userId,
                            userOfflineAuthentication.password, UserCrypto.hashAuthenticationKey(authenticationKey),
                            userOfflineAuthentication.secretCode);
                } else {
                    userOfflineAuthentication = new UserOfflineAuthentication(user.userId,
                            null, UserCrypto.hashAuthenticationKey(authenticationKey), null);
                }

                userOfflineAuthenticationDao.store(userOfflineAuthentication);

                return userOfflineAuthentication;
            }
        }).subscribeOn(Schedulers.io());
    }


    /**
     * Overwrites any key hash saved by storeAuthenticationKeyInUserOfflineAuthentication, so that
     * earlier key no longer finds this user's record.
     */
    public Maybe<UserOfflineAuthentication> storeSecretCodeInUserOfflineAuthentication(final User user, final String secretCode) {
        return Maybe.fromCallable(new Callable<UserOfflineAuthentication>() {
            @Override
            public UserOfflineAuthentication call() {
                UserOfflineAuthentication userOfflineAuthentication = userOfflineAuthenticationDao.fetchByUser(user.userId);

                // the secret code also serves as the offline authentication key
                if (userOfflineAuthentication != null) {
                    // Stores the code twice: hashed in the key slot for lookup, and encrypted with
                    // the user in the secret-code slot.
                    userOfflineAuthentication = new UserOfflineAuthentication(user.userId,
                            userOfflineAuthentication.password, UserCrypto.hashAuthenticationKey(secretCode),
                            UserCrypto.encryptSecretCode(user, secretCode));
                } else {
                    userOfflineAuthentication = new UserOfflineAuthentication(user.userId,
                            null, UserCrypto.hashAuthenticationKey(secretCode),
                            UserCrypto.encryptSecretCode(user, secretCode));
                }

                // Returned record is the one just passed to store, so the caller sees the same
                // field values that were stored.
                userOfflineAuthenticationDao.store(userOfflineAuthentication);

                return userOfflineAuthentication;
            }
        }).subscribeOn(Schedulers.io());
    }
}
