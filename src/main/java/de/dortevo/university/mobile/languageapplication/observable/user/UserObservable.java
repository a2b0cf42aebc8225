/*
 * Combines the local user store, the remote user API and the user logs behind lazy RxJava Maybe
 * chains, and keeps the active user in an in-memory cache. Most remote operations first fetch the
 * ApiEndpoints and then call the API with a link taken from them, so an empty endpoint result ends
 * the chain empty. fetchActive reads the cache before the store and swaps a fake user for one
 * registered anonymously online. invalidateOnlineUserPreferences reconciles the chosen subject
 * between the online profile and the local SUBJECT_CHANGE logs. The cache is changed at call time
 * by storeActive, update, deactivate and delete, even if the returned Maybe is never subscribed.
 */
package de.dortevo.university.mobile.languageapplication.observable.user;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.RegistrableUser;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserLog;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineInformation;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOnlineProfile;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.data.tools.Collections;
import de.dortevo.university.mobile.languageapplication.data.tools.Dates;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserGenerateAuthenticationKeyException;
import de.dortevo.university.mobile.languageapplication.observable.userlog.UserLogObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class UserObservable {
    private final UserLogObservable userLogObservable;
    private final ApiEndpointsObservable apiEndpointsObservable;
    private final ApiObservable apiObservable;
    private final de.dortevo.university.mobile.languageapplication.observable.user.authentication.ApiObservable authenticationApiObservable;
    private final DataObservable dataObservable;

    /**
     * Cached active user, or null when none is known. fetchActive, storeActive and
     * validateFakeUser fill it. validateActiveUser and validateActiveUserByForce clear it by
     * comparing references, so only the exact cached instance clears it.
     */
    private User active;

    /**
     * All collaborators are injected here and kept final. The no-argument constructor supplies one
     * instance of each type, in the same order.
     */
    public UserObservable(
            final UserLogObservable userLogObservable,
            final ApiEndpointsObservable apiEndpointsObservable,
            final ApiObservable apiObservable,
            final de.dortevo.university.mobile.languageapplication.observable.user.authentication.ApiObservable authenticationApiObservable,
            final DataObservable dataObservable
    ) {
        this.userLogObservable = userLogObservable;
        this.apiEndpointsObservable = apiEndpointsObservable;
        this.apiObservable = apiObservable;
        this.authenticationApiObservable = authenticationApiObservable;
        this.dataObservable = dataObservable;
    }

    public UserObservable() {
        this(
                Fi.get(UserLogObservable.class),
                Fi.get(ApiEndpointsObservable.class),
                Fi.get(ApiObservable.class),
                Fi.get(de.dortevo.university.mobile.languageapplication.observable.user.authentication.ApiObservable.class),
                Fi.get(DataObservable.class)
        );
    }


    public Maybe<User> fetch(final String userId) {
        return dataObservable.fetch(userId);
    }

    public Maybe<User> fetchActive() {
        // concat subscribes to its sources in order and firstElement stops after the first value,
        // so the store is only queried when the cache is empty. If both are empty, the result
        // completes empty.
        return Maybe.concat(
                active != null ? Maybe.just(active) : Maybe.empty(),
                dataObservable.fetchActive().doOnSuccess(new Consumer<User>() {
                    @Override
                    public void accept(final User user) {
                        active = user;
                    }
                })
        ).firstElement().flatMap(new Function<User, MaybeSource<User>>() {
            @Override
            public MaybeSource<User> apply(final User user) {
                if (Users.isFake(user)) {
                    return validateFakeUser(user);
                } else {
                    return Maybe.just(user);
                }
            }
        });
    }

    public Maybe<UserOnlineProfile> fetchUserOnlineProfile(final User user) {
        // If the endpoints Maybe is empty, the profile request never runs and the result completes
        // empty.
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<UserOnlineProfile>>() {
                    @Override
                    public MaybeSource<UserOnlineProfile> apply(final ApiEndpoints apiEndpoints) {
                        return fetchUserOnlineProfile(Hal.safe(apiEndpoints.profiles), user);
                    }
                });
    }

    private Maybe<UserOnlineProfile> fetchUserOnlineProfile(
            final String apiEndpointsProfiles,
            final User user
    ) {
        return apiObservable.fetchUserOnlineProfile(apiEndpointsProfiles, user);
    }

    /**
     * Resolves offline information for several users. It reads locally first, asks the API only
     * for ids not found, then stores the merged list.
     */
    @Deprecated
    public Maybe<List<UserOfflineInformation>> fetchUserOfflineInformation(
            final List<String> userIds
    ) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<List<UserOfflineInformation>>>() {
                    @Override
                    public MaybeSource<List<UserOfflineInformation>> apply(final ApiEndpoints apiEndpoints) {
                        // The link is passed on unwrapped here; the private overload applies
                        // Hal.safe together with the query parameters.
                        return fetchUserOfflineInformation(apiEndpoints.offlineUserInformation, userIds);
                    }
                });
    }

    @Deprecated
    private Maybe<List<UserOfflineInformation>> fetchUserOfflineInformation(
            final String apiEndpointsUserOfflineInformation,
            final List<String> userIds) {
        // Carries the locally found list from the first flatMap to the second, where it is merged
        // with the remote results.
        final AtomicReference<List<UserOfflineInformation>> atomicReference = new AtomicReference<>();

        return dataObservable
                .fetchUserOfflineInformation(userIds)
                .flatMap(new Function<List<UserOfflineInformation>, MaybeSource<List<UserOfflineInformation>>>() {
                    @Override
                    public MaybeSource<List<UserOfflineInformation>> apply(final List<UserOfflineInformation> userOfflineInformationList) {
                        atomicReference.set(userOfflineInformationList);

                        List<String> stillMissing = new ArrayList<String>();

                        boolean found;

                        // Collects each requested id that has no local entry. Example: ids [a, b,
                        // c] with a local entry for a only gives stillMissing [b, c]. Duplicate
                        // requested ids are added once per occurrence.
                        for (String userId : userIds) {
                            found = false;

                            for (UserOfflineInformation userOfflineInformation : userOfflineInformationList) {
                                if (userId.equals(userOfflineInformation.userId)) {
                                    found = true;

                                    break;
                                }
                            }

                            if (!found) {
                                stillMissing.add(userId);
                            }
                        }

                        if (!stillMissing.isEmpty()) {
                            final List<String> finalStillMissing = stillMissing;

                            // Only the missing ids are sent, joined by Collections.joinStrings
                            // into the single userIds parameter.
                            return apiObservable
                                    .fetchUserOfflineInformation(Hal.safe(
                                            apiEndpointsUserOfflineInformation,
                                            new HashMap<String, Object>() {{
                                                put("userIds", Collections.joinStrings(finalStillMissing));
                                            }}
                                    ))
                                    .defaultIfEmpty(new ArrayList<UserOfflineInformation>())
                                    .toMaybe();
                        }

                        // Every id was found locally, so an empty remote list is merged and no
                        // request is made.
                        return Maybe.just(new ArrayList<UserOfflineInformation>());
                    }
                })
                .flatMap(new Function<List<UserOfflineInformation>, MaybeSource<List<UserOfflineInformation>>>() {
                    @Override
                    public MaybeSource<List<UserOfflineInformation>> apply(final List<UserOfflineInformation> userOfflineInformationList) {
                        // The local entries come first, then the remote ones, and the combined
                        // list is what gets stored and emitted.
                        List<UserOfflineInformation> list = new ArrayList<>();

                        list.addAll(atomicReference.get());
                        list.addAll(userOfflineInformationList);

                        return dataObservable.storeUserOfflineInformation(list);
                    }
                });
    }

    /**
     * These queries pass straight to the local data layer and do not read or change the
     * active-user cache.
     */
    public Maybe<List<User>> fetchAll() {
        return dataObservable.fetchAll();
    }

    public Maybe<Boolean> hasUser(final String username) {
        return dataObservable.hasUser(username);
    }

    public Maybe<Boolean> hasUsers() {
        return dataObservable.hasUsers();
    }

    public Maybe<Boolean> hasAnonymousUsers() {
        return dataObservable.hasAnonymousUsers();
    }

    public Maybe<Boolean> hasSignedUpUsers() {
        return dataObservable.hasSignedUpUsers();
    }


    public Maybe<UserOnlineProfile> createUserOnlineProfile(
            final User user, final String languageCode
    ) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<UserOnlineProfile>>() {
                    @Override
                    public MaybeSource<UserOnlineProfile> apply(final ApiEndpoints apiEndpoints) {
                        return createUserOnlineProfile(Hal.safe(apiEndpoints.profiles), user, languageCode);
                    }
                });
    }

    private Maybe<UserOnlineProfile> createUserOnlineProfile(
            final String apiEndpointsProfiles,
            final User user,
            final String languageCode
    ) {
        return apiObservable.createUserOnlineProfile(apiEndpointsProfiles, user, languageCode);
    }

    public Maybe<UserOnlineProfile> storeUserOnlineProfile(
            final UserOnlineProfile userOnlineProfile,
            final User user
    ) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<UserOnlineProfile>>() {
                    @Override
                    public MaybeSource<UserOnlineProfile> apply(final ApiEndpoints apiEndpoints) {
                        return storeUserOnlineProfile(Hal.safe(apiEndpoints.profiles), userOnlineProfile, user);
                    }
                });
    }

    private Maybe<UserOnlineProfile> storeUserOnlineProfile(
            final String apiEndpointsProfiles,
            final UserOnlineProfile userOnlineProfile,
            final User user
    ) {
        return apiObservable.storeUserOnlineProfile(apiEndpointsProfiles, userOnlineProfile, user);
    }

    public Maybe<UserPreferences> storeUserPreferences(final UserPreferences userPreferences) {
        return dataObservable.storeUserPreferences(userPreferences);
    }

    /**
     * The cache is cleared before the update is subscribed, and only when this exact instance is
     * cached and already marked inactive.
     */
    public Maybe<User> update(final User user) {
        validateActiveUser(user);

        return dataObservable.update(user);
    }

    public Maybe<User> store(final User user) {
        return dataObservable.store(user);
    }

    /**
     * The cache is set immediately, before and regardless of the store result.
     */
    public Maybe<User> storeActive(final User user) {
        active = user;

        return dataObservable.storeActive(user);
    }

    /**
     * Deactivating or deleting the cached instance always drops it from the cache, whatever its
     * active flag is.
     */
    public Maybe<User> deactivate(final User user) {
        validateActiveUserByForce(user);

        return dataObservable.deactivate(user);
    }

    public Maybe<User> delete(final User user) {
        validateActiveUserByForce(user);

        return dataObservable.delete(user);
    }

    /**
     * Chooses between the newest subject on the online profile and the newest local subject-change
     * log, then stores the preferences. Any error in the chain clears the subject instead.
     */
    public Maybe<UserPreferences> invalidateOnlineUserPreferences(final User user) {
        // Without preferences, nothing is fetched or stored and the result completes empty.
        if (user.preferences != null) {
            final AtomicReference<UserOnlineProfile> userOnlineProfileAtomicReference =
                    new AtomicReference<>();

            // Seeded with the user's preferences, so the error handler always has an object to
            // change, even when the failure happens before the store step.
            final AtomicReference<UserPreferences> userPreferencesAtomicReference =
                    new AtomicReference<>(user.preferences);

            return fetchUserOnlineProfile(user)
                    .flatMap(new Function<UserOnlineProfile, MaybeSource<List<UserLog>>>() {
                        @Override
                        public MaybeSource<List<UserLog>> apply(final UserOnlineProfile userOnlineProfile) {
                            // Kept for the next step, because that step receives only the logs.
                            userOnlineProfileAtomicReference.set(userOnlineProfile);

                            return userLogObservable
                                    .logsFor(user.userId, "SUBJECT_CHANGE");
                        }
                    })
                    .flatMap(new Function<List<UserLog>, MaybeSource<UserPreferences>>() {
                        @Override
                        public MaybeSource<UserPreferences> apply(final List<UserLog> userLogs) {
                            UserOnlineProfile userOnlineProfile = userOnlineProfileAtomicReference.get();

                            // latest subject change known online
                            Map.Entry<Long, Date> onlineSubjectIdDate = null;

                            // Picks the subject entry with the latest date. With subjects {3 at
                            // t5, 7 at t9}, entry 7 is chosen. A null subjects map means no online
                            // entry.
                            if (userOnlineProfile.subjects != null) {
                                for (Map.Entry<Long, Date> subjectIdDate : userOnlineProfile.subjects.entrySet()) {
                                    if (onlineSubjectIdDate == null ||
                                            Dates.compare(onlineSubjectIdDate.getValue(), subjectIdDate.getValue()) < 0) {
                                        onlineSubjectIdDate = subjectIdDate;
                                    }
                                }
                            }

                            // latest subject change logged locally
                            UserLog userLog = null;

                            // Picks the log with the latest updatedAt; an empty log list leaves
                            // userLog null.
                            for (UserLog u : userLogs) {
                                if (userLog == null ||
                                        Dates.compare(userLog.updatedAt, u.updatedAt) < 0) {
                                    userLog = u;
                                }
                            }

                            // Ties favour the online value (>=). Example: online subject 7 at t9
                            // and the last local log at t8 sets subjectId to 7; a local log at t10
                            // keeps the current subjectId. With no online entry, subjectId is
                            // never changed.
                            if (onlineSubjectIdDate != null && userLog != null) {
                                if (Dates.compare(onlineSubjectIdDate.getValue(), userLog.updatedAt) >= 0) {
                                    user.preferences.subjectId = onlineSubjectIdDate.getKey();
                                }
                            } else {
                                if (onlineSubjectIdDate != null) {
                                    user.preferences.subjectId = onlineSubjectIdDate.getKey();
                                }
                            }

                            // The same preferences object held by the user is emitted, so the user
                            // reflects the change even before it is stored.
                            return Maybe.just(user.preferences);
                        }
                    })
                    .flatMap(new Function<UserPreferences, MaybeSource<UserPreferences>>() {
                        @Override
                        public MaybeSource<UserPreferences> apply(final UserPreferences userPreferences) {
                            // Records the preferences that are about to be stored, so the error
                            // handler works on the same object.
                            userPreferencesAtomicReference.set(userPreferences);

                            return storeUserPreferences(userPreferences);
                        }
                    })
                    .onErrorResumeNext(new Function<Throwable, MaybeSource<UserPreferences>>() {
                        @Override
                        public MaybeSource<UserPreferences> apply(final Throwable throwable) {
                            UserPreferences userPreferences = userPreferencesAtomicReference.get();

                            userPreferences.subjectId = null;

                            return storeUserPreferences(userPreferences);
                        }
                    });
        }

        return Maybe.empty();
    }

    /**
     * Reference comparison: an equal but separate User object leaves the cache untouched.
     */
    private void validateActiveUserByForce(final User user) {
        if (active == user) {
            active = null;
        }
    }

    /**
     * The cache is cleared only for the cached instance whose active flag is false, so updating
     * the active user while it stays active keeps it cached.
     */
    private void validateActiveUser(final User user) {
        if (active == user && !user.active) {
            active = null;
        }
    }

    /**
     * The login key a QR card carries is a secret code of the user: the password is confirmed by
     * an online sign-in first, then a code is generated. Any failure becomes
     * UserGenerateAuthenticationKeyException.
     */
    public Maybe<String> generateAuthenticationKey(final User user, final String password) {
        // The sign-in and the code generation run one after the other inside the endpoints
        // flatMap, so both use links from the same endpoints object.
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(final ApiEndpoints apiEndpoints) {
                        return authenticationApiObservable
                                .loginPersonal(Hal.safe(apiEndpoints.signIn), new RegistrableUser(user.username, password))
                                .flatMap(new Function<User, MaybeSource<String>>() {
                                    @Override
                                    public MaybeSource<String> apply(final User confirmed) {
                                        // The user returned by the sign-in is not used; the code
                                        // is requested for the user passed in. If the sign-in
                                        // completes empty, no code is requested and the result
                                        // completes empty.
                                        return authenticationApiObservable.generateSecretCode(Hal.safe(apiEndpoints.secretCodeGenerate), user);
                                    }
                                });
                    }
                })
                .onErrorResumeNext(new Function<Throwable, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(final Throwable throwable) {
                        return Maybe.error(new UserGenerateAuthenticationKeyException());
                    }
                });
    }

    // Tries to replace a locally created fake user with an anonymous user registered online.
    private Maybe<User> validateFakeUser(final User fakeUser) {
        return apiEndpointsObservable
                .fetch()
                .flatMap(new Function<ApiEndpoints, MaybeSource<User>>() {
                    @Override
                    public MaybeSource<User> apply(final ApiEndpoints apiEndpoints) {
                        return authenticationApiObservable.registerAnonymous(Hal.safe(apiEndpoints.anonymousSignUp));
                    }
                })
                .onErrorResumeWith(Maybe.just(fakeUser))
                .flatMap(new Function<User, MaybeSource<User>>() {
                    @Override
                    public MaybeSource<User> apply(final User user) {
                        // A successful registration yields a non-fake user, and the local state
                        // moves over to it.
                        if (!Users.isFake(user)) {
                            // The fake user's preferences object is reused and its userId is
                            // rewritten, so it points at the registered user.
                            user.preferences = fakeUser.preferences;
                            user.preferences.userId = user.userId;

                            user.active = true;
                            // The cache points at the new user before storing starts, so it holds
                            // the new user even if storing fails.
                            active = user;

                            // The new user is stored as active before the fake one is deleted. A
                            // failed delete therefore still leaves the new user stored, but it
                            // makes the whole result fail.
                            return dataObservable.storeActive(user)
                                    .flatMap(new Function<User, MaybeSource<User>>() {
                                        @Override
                                        public MaybeSource<User> apply(final User storedUser) {
                                            return dataObservable.delete(fakeUser);
                                        }
                                    })
                                    .flatMap(new Function<User, MaybeSource<User>>() {
                                        @Override
                                        public MaybeSource<User> apply(final User deletedUser) {
                                            // The delete result is discarded, and the caller gets
                                            // the newly registered user.
                                            return Maybe.just(user);
                                        }
                                    });
                        } else {
                            // The registration gave back another fake user, so the original is
                            // kept and nothing is stored or deleted.
                            return Maybe.just(fakeUser);
                        }
                    }
                });
    }
}
