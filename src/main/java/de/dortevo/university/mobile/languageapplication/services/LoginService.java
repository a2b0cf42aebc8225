/*
 * Handles the switch from one signed-in user to another on the device: login by password,
 * authentication key or secret code, teacher activation, setting a password, and logout. Each
 * login first reads the active user and substitutes a fake anonymous placeholder when there is
 * none. It then authenticates and hands both users to swapUsers. swapUsers deletes a superseded
 * real anonymous account, refreshes the new user's avatar, virtual money and preferences, and
 * finally applies the user's language as the app locale. Logout deactivates the active user,
 * clears per-user caches and session data, and replaces the user with a newly registered anonymous
 * one unless the noAnonymousUsers feature is enabled. Side effects inside the flatMap steps run
 * only once the returned Maybe is subscribed, but login, loginKey and logout clear their caches as
 * soon as they are called.
 */
package de.dortevo.university.mobile.languageapplication.services;

import android.content.Context;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;
import de.dortevo.university.mobile.languageapplication.data.entity.UserLog;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.data.tools.UserAuthorizations;
import de.dortevo.university.mobile.languageapplication.data.tools.UserAvatars;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.feature.Feature;
import de.dortevo.university.mobile.languageapplication.feature.RuntimeFeatures;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.LocaleManager;
import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.LocalPreferenceManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.SpotClientPreferenceManager;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.NoAnonymousUsersFeatureEnabledException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserLogoutException;
import de.dortevo.university.mobile.languageapplication.observable.groupcolor.GroupColorObservable;
import de.dortevo.university.mobile.languageapplication.observable.language.LanguageObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarComposerObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarObservable;
import de.dortevo.university.mobile.languageapplication.observable.userlog.UserLogObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServerInstance;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;

import org.jalvavo.instancefactory.Fi;

public class LoginService {
    private final ChapterObservable chapterObservable;
    private final UserObservable userObservable;
    private final UserLogObservable userLogObservable;
    private final UserAuthenticationObservable userAuthenticationObservable;
    private final UserAvatarObservable userAvatarObservable;
    private final UserAvatarComposerObservable userAvatarComposerObservable;
    private final VirtualMoneyObservable virtualMoneyObservable;
    private final LanguageObservable languageObservable;
    private final GroupColorObservable groupColorObservable;
    private final TemporaryDataKeeperManager temporaryDataKeeperManager;
    private final AnalyticsEventManager analyticsEventManager;
    private final LocalPreferenceManager localPreferenceManager;
    private final LocaleManager localeManager;
    private final SpotClient spotClient;
    private final SpotClientPreferenceManager spotClientPreferenceManager;
    private final AssetsObservable assetsObservable;

    /**
     * Held weakly so this service does not keep the Context alive. get() returns null once the
     * Context has been collected, and populateUserLanguage passes that value straight to the
     * locale manager.
     */
    private final WeakReference<Context> context;

    /**
     * Takes every collaborator explicitly, so tests can pass their own instances. The Context is
     * wrapped at once and never stored strongly.
     */
    public LoginService(
        final ChapterObservable chapterObservable,
        final UserObservable userObservable,
        final UserLogObservable userLogObservable,
        final UserAuthenticationObservable userAuthenticationObservable,
        final UserAvatarObservable userAvatarObservable,
        final UserAvatarComposerObservable userAvatarComposerObservable,
        final VirtualMoneyObservable virtualMoneyObservable,
        final LanguageObservable languageObservable,
        final GroupColorObservable groupColorObservable,
        final TemporaryDataKeeperManager temporaryDataKeeperManager,
        final LocalPreferenceManager localPreferenceManager,
        final AnalyticsEventManager analyticsEventManager,
        final LocaleManager localeManager,
        final SpotClient spotClient,
        final SpotClientPreferenceManager spotClientPreferenceManager,
        final AssetsObservable assetsObservable,
        final Context context
    ) {
        this.chapterObservable = chapterObservable;
        this.userObservable = userObservable;
        this.userLogObservable = userLogObservable;
        this.userAuthenticationObservable = userAuthenticationObservable;
        this.userAvatarObservable = userAvatarObservable;
        this.userAvatarComposerObservable = userAvatarComposerObservable;
        this.virtualMoneyObservable = virtualMoneyObservable;
        this.languageObservable = languageObservable;
        this.groupColorObservable = groupColorObservable;
        this.temporaryDataKeeperManager = temporaryDataKeeperManager;
        this.analyticsEventManager = analyticsEventManager;
        this.localPreferenceManager = localPreferenceManager;
        this.localeManager = localeManager;
        this.spotClient = spotClient;
        this.spotClientPreferenceManager = spotClientPreferenceManager;
        this.assetsObservable = assetsObservable;

        this.context = new WeakReference<>(context);
    }

    /**
     * Delegates to the main constructor with one Fi.get result per parameter, in the same order as
     * its parameter list. The ApplicationContext result fills the Context slot.
     */
    public LoginService() {
        this(
            Fi.get(ChapterObservable.class),
            Fi.get(UserObservable.class),
            Fi.get(UserLogObservable.class),
            Fi.get(UserAuthenticationObservable.class),
            Fi.get(UserAvatarObservable.class),
            Fi.get(UserAvatarComposerObservable.class),
            Fi.get(VirtualMoneyObservable.class),
            Fi.get(LanguageObservable.class),
            Fi.get(GroupColorObservable.class),
            Fi.get(TemporaryDataKeeperManager.class),
            Fi.get(LocalPreferenceManager.class),
            Fi.get(AnalyticsEventManager.class),
            Fi.get(LocaleManager.class),
            Fi.get(SpotClient.class),
            Fi.get(SpotClientPreferenceManager.class),
            Fi.get(AssetsObservable.class),
            Fi.get(ApplicationContext.class)
        );
    }

    /**
     * The group colour cache is cleared as soon as this is called, even if the returned Maybe is
     * never subscribed or the login fails. If loginPersonal completes empty, the result is empty
     * and swapUsers never runs, so the previous user stays in place.
     */
    public @NonNull Maybe<User> login(final String username, final String password) {
        groupColorObservable.clearCache();

        // fetchActive may complete empty when nobody is signed in. defaultIfEmpty turns that into
        // a fake anonymous user, so the later steps always receive a current user, and swapUsers
        // recognises it through Users.isFake and deletes nothing.
        return userObservable
            .fetchActive()
            .defaultIfEmpty(Users.fakeAnonymous())
            .toMaybe()
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User currentUser) {
                    return userAuthenticationObservable
                        .loginPersonal(username, password)
                        .flatMap(new Function<User, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final User user) {
                                return swapUsers(user, currentUser);
                            }
                        });
                }
            });
    }

    /**
     * Chooses the login path by the key's form: keys that UserAuthorizations.isSecret accepts go
     * to loginSecretCode, all others to loginAuthenticationKey. Only this entry point clears the
     * group colour cache; calling either target directly skips that step.
     */
    public @NonNull Maybe<User> loginKey(final String key) {
        groupColorObservable.clearCache();

        if (UserAuthorizations.isSecret(key)) {
            return loginSecretCode(key);
        } else {
            return loginAuthenticationKey(key);
        }
    }

    /**
     * Logs in with an authentication key, keeps the key for the session, mirrors it into the spot
     * client preferences while a spot connection exists, then swaps users.
     */
    public @NonNull Maybe<User> loginAuthenticationKey(final String authenticationKey) {
        return userObservable
            .fetchActive()
            .defaultIfEmpty(Users.fakeAnonymous())
            .toMaybe()
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User currentUser) {
                    return userAuthenticationObservable
                        .loginWithAuthenticationKey(authenticationKey)
                        .flatMap(new Function<User, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final User user) {
                                // The key is stored before the spot preference write and before
                                // swapUsers, so it stays set even if a later step fails or
                                // completes empty.
                                temporaryDataKeeperManager.setAuthenticationKey(authenticationKey);

                                // When connected, the user continues only if
                                // setLatestSpotUserAuthToken emits. Its Boolean is ignored, so
                                // false still proceeds, but an empty result ends the login with no
                                // user and no swap.
                                if (spotClient.isConnected()) {
                                    return spotClientPreferenceManager
                                        .setLatestSpotUserAuthToken(authenticationKey)
                                        .map(new Function<Boolean, User>() {
                                            @Override
                                            public User apply(final Boolean aBoolean) throws Exception {
                                                return user;
                                            }
                                        });
                                } else {
                                    // Without a spot connection the user goes straight on to
                                    // swapUsers and no spot token is saved.
                                    return Maybe.just(user);
                                }
                            }
                        })
                        .flatMap(new Function<User, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final User user) {
                                return swapUsers(user, currentUser);
                            }
                        });
                }
            });
    }

    /**
     * Follows the same flow as loginAuthenticationKey, but authenticates through
     * loginWithSecretCode and uses the secret code as the stored key and spot token. The code is
     * written to the temporary keeper once before the spot step and again just before swapUsers.
     */
    public @NonNull Maybe<User> loginSecretCode(final String secretCode) {
        return userObservable
            .fetchActive()
            .defaultIfEmpty(Users.fakeAnonymous())
            .toMaybe()
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User currentUser) {
                    return userAuthenticationObservable
                        .loginWithSecretCode(secretCode)
                        .flatMap(new Function<User, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final User user) {
                                temporaryDataKeeperManager.setAuthenticationKey(secretCode);

                                if (spotClient.isConnected()) {
                                    return spotClientPreferenceManager
                                        .setLatestSpotUserAuthToken(secretCode)
                                        .map(new Function<Boolean, User>() {
                                            @Override
                                            public User apply(final Boolean aBoolean) throws Exception {
                                                return user;
                                            }
                                        });
                                } else {
                                    return Maybe.just(user);
                                }
                            }
                        })
                        .flatMap(new Function<User, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final User user) {
                                temporaryDataKeeperManager.setAuthenticationKey(secretCode);

                                return swapUsers(user, currentUser);
                            }
                        });
                }
            });
    }

    /**
     * Grants teacher rights through a secret code for the current user, then swaps to the user the
     * activation returns.
     */
    public @NonNull Maybe<User> activateTeacher(final String secretCode) {
        return userObservable
            .fetchActive()
            .defaultIfEmpty(Users.fakeAnonymous())
            .toMaybe()
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User currentUser) {
                    // currentUser may be the fake anonymous placeholder when no one is active. It
                    // is passed on unchanged, and swapUsers then deletes nothing because it is
                    // fake.
                    return userAuthenticationObservable
                        .activateTeacher(secretCode, currentUser)
                        .flatMap(new Function<User, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final User user) {
                                return swapUsers(user, currentUser);
                            }
                        });
                }
            });
    }

    /**
     * Resolves which user a key belongs to without logging in: no cache is cleared, nothing is
     * stored and no swap happens. The secret-or-not split is the same one loginKey uses.
     */
    public @NonNull Maybe<User> getUserFromKey(final String key) {
        if (UserAuthorizations.isSecret(key)) {
            return getUserFromSecretCode(key);
        } else {
            return getUserFromAuthenticationKey(key);
        }
    }

    public @NonNull Maybe<User> getUserFromAuthenticationKey(final String authenticationKey) {
        return userAuthenticationObservable.getUserFromAuthenticationKey(authenticationKey);
    }

    public @NonNull Maybe<User> getUserFromSecretCode(final String secretCode) {
        return userAuthenticationObservable.getUserFromSecretCode(secretCode);
    }

    /**
     * Sets the new password using the token held by TemporaryDataKeeperManager, then logs in with
     * the same username and password.
     */
    public @NonNull Maybe<User> setPasswordAndLogin(final String username, final String password) {
        return userAuthenticationObservable
            .setPassword(password, temporaryDataKeeperManager.getPasswordSetToken())
            .flatMap(new Function<Boolean, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final Boolean aBoolean) {
                    return login(username, password);
                }
            });
    }

    /**
     * Signs out the active user and returns the anonymous user registered in its place. Example: a
     * signed-in teacher while the spot HTTP server is terminable stops the server and is
     * deactivated. The teacher's QR code file is deleted, chapter and session data are reset, and
     * the new anonymous user is logged as ACCESS_ONLINE, unless Users.isFake reports that user as
     * fake.
     */
    public @NonNull Maybe<User> logout() {
        final Maybe<User> maybe;

        // The replacement source is built here but runs only when subscribed further down. With
        // noAnonymousUsers enabled it is an error, so logout ends in
        // NoAnonymousUsersFeatureEnabledException after the old user has already been deactivated
        // and cleaned up.
        if (RuntimeFeatures.isEnabled(Feature.noAnonymousUsers)) {
            maybe = Maybe.error(new NoAnonymousUsersFeatureEnabledException());
        } else {
            maybe = userAuthenticationObservable
                .registerAnonymous();
        }

        // These caches are cleared at call time, before the active user is even fetched, so they
        // are emptied even if logout later fails or is never subscribed.
        userAvatarComposerObservable.clearCache();
        groupColorObservable.clearCache();

        Maybe<User> registerAnonymous = maybe;

        return userObservable
            .fetchActive()
            .defaultIfEmpty(Users.fakeAnonymous())
            .toMaybe()
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) throws UserLogoutException {
                    // A fake user means no one was signed in. Throwing produces an error rather
                    // than an empty completion, so switchIfEmpty below does not register a
                    // replacement in this case.
                    if (Users.isFake(user)) {
                        throw new UserLogoutException();
                    } else {
                        return Maybe.just(user);
                    }
                }
            })
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    // Only a teacher stops the spot HTTP server, and only when
                    // SpotHttpServerInstance reports that it can be terminated.
                    if (Users.isTeacher(user) && SpotHttpServerInstance.isTerminable()) {
                        SpotHttpServerInstance.terminate();
                    }

                    return userObservable.deactivate(user);
                }
            })
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    // Deletes the file generated for this user's QR code. The deletion's Boolean
                    // is ignored, but an empty result skips the resets below and falls through to
                    // switchIfEmpty.
                    return assetsObservable
                        .deleteRaw(userAvatarComposerObservable.generateUserQrCodeFile(user))
                        .flatMap(new Function<Boolean, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final Boolean aBoolean) throws Exception {
                                return Maybe.just(user);
                            }
                        });
                }
            })
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    // Clears the latest chapter and the session's authentication key and profile
                    // thumbnail, so none of the old user's session data carries over to the
                    // anonymous user.
                    chapterObservable.resetLatest();

                    temporaryDataKeeperManager.resetAuthenticationKey();
                    temporaryDataKeeperManager.resetUserProfileThumbnailBitmap();

                    return Maybe.just(user);
                }
            })
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    // The old user is discarded here and the stream continues with the newly
                    // registered anonymous user. If any earlier step completed empty,
                    // switchIfEmpty still subscribes this source, so a replacement is registered
                    // even though the cleanup after the empty step was skipped. If the
                    // registration itself completes empty, the source is subscribed a second time.
                    return registerAnonymous;
                }
            })
            .switchIfEmpty(maybe)
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    // The access entry is written for the user who now holds the session, not the
                    // one who logged out. An empty log result ends the chain before the analytics
                    // step.
                    return userLogObservable.logOnly(user.userId, Users.isFake(user) ? "ACCESS_OFFLINE" : "ACCESS_ONLINE", null)
                        .flatMap(new Function<UserLog, MaybeSource<User>>() {
                            @Override
                            public MaybeSource<User> apply(final UserLog userLog) {
                                return Maybe.just(user);
                            }
                        });
                }
            })
            .flatMap(new Function<User, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final User user) {
                    // Queues a SignInEvent for the replacement user and removes the latest spot
                    // token saved during a key or secret-code login.
                    analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.SignInEvent());

                    spotClientPreferenceManager.removeLatestSpotUserAuthToken();

                    return Maybe.just(user);
                }
            });
    }

    /**
     * Replaces currentUser with newUser on the device and emits newUser once its data has been
     * refreshed. Only a real anonymous current user is deleted; a fake placeholder or a named
     * account is kept, and both of those branches emit true on the io scheduler. Avatar and
     * virtual money errors are swallowed, but an empty result from either of them, or from the
     * deletion, makes the whole swap complete empty. Errors from preference invalidation still
     * propagate, while language errors never do.
     */
    private @NonNull MaybeSource<User> swapUsers(final User newUser, final User currentUser) {
        final Maybe<Boolean> maybe;

        if (Users.isFake(currentUser)) {
            maybe = Maybe.just(true).subscribeOn(Schedulers.io());
        } else {
            if (Users.isAnonymous(currentUser)) {
                maybe = userObservable
                    .delete(currentUser)
                    .map(new Function<User, Boolean>() {
                        @Override
                        public Boolean apply(final User user) {
                            return true;
                        }
                    });
            } else {
                maybe = Maybe.just(true).subscribeOn(Schedulers.io());
            }
        }

        // Runs as soon as swapUsers is invoked, which happens inside the callers' flatMap after
        // authentication succeeds. The flag is therefore set even if the later refresh steps fail
        // or end empty.
        localPreferenceManager.setLoggedInAtLeastOnce();

        return maybe
            .doOnSuccess(new Consumer<Boolean>() {
                @Override
                public void accept(final Boolean b) {
                    chapterObservable.resetLatest();
                }
            })
            .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                @Override
                public MaybeSource<Boolean> apply(final Boolean aBoolean) {
                    // The onErrorResumeWith at the end of this block turns any avatar failure back
                    // into the incoming Boolean, so an avatar error never blocks the login. An
                    // empty avatar result, however, ends the swap empty.
                    return userAvatarObservable
                        .fetchLocalUserAvatar(newUser)
                        .flatMap(new Function<UserAvatar, MaybeSource<UserAvatar>>() {
                            @Override
                            public MaybeSource<UserAvatar> apply(final UserAvatar userAvatar) throws Exception {
                                // A local avatar that UserAvatars.isIncomplete rejects is replaced
                                // by the online one; a complete local avatar avoids the online
                                // fetch.
                                if (UserAvatars.isIncomplete(userAvatar)) {
                                    return userAvatarObservable.fetchOnlineUserAvatar(newUser);
                                } else {
                                    return Maybe.just(userAvatar);
                                }
                            }
                        })
                        .flatMap(new Function<UserAvatar, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(final UserAvatar userAvatar) {
                                return Maybe.just(aBoolean);
                            }
                        })
                        .onErrorResumeWith(Maybe.just(aBoolean));
                }
            })
            .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                @Override
                public MaybeSource<Boolean> apply(final Boolean aBoolean) {
                    // Fetches the new user's virtual money only for its side effect. The value is
                    // dropped, and a failure is replaced by the incoming Boolean.
                    return virtualMoneyObservable
                        .fetchVirtualMoney(newUser)
                        .flatMap(new Function<VirtualMoney, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(final VirtualMoney virtualMoney) {
                                return Maybe.just(aBoolean);
                            }
                        })
                        .onErrorResumeWith(Maybe.just(aBoolean));
                }
            })
            .flatMap(new Function<Boolean, MaybeSource<UserPreferences>>() {
                @Override
                public MaybeSource<UserPreferences> apply(final Boolean aBoolean) {
                    // An empty invalidation result is replaced by placeholder preferences, so the
                    // chain still reaches populateUserLanguage. The placeholder is not stored on
                    // the user.
                    return userObservable
                        .invalidateOnlineUserPreferences(newUser)
                        .defaultIfEmpty(new UserPreferences("", null, ""))
                        .toMaybe();
                }
            })
            .flatMap(new Function<UserPreferences, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final UserPreferences userPreferences) {
                    return populateUserLanguage(newUser);
                }
            });
    }

    /**
     * Refreshes the language preferences online, applies the resulting language as the app locale
     * and always returns the given user, whether the refresh emits, completes empty or fails.
     */
    private @NonNull Maybe<User> populateUserLanguage(final User user) {
        return languageObservable
            .invalidateOnlineUserLanguage()
            .doOnEvent(new BiConsumer<UserPreferences, Throwable>() {
                @Override
                public void accept(final UserPreferences userPreferences, final Throwable throwable) {
                    // doOnEvent runs on success, on empty completion and on error. userPreferences
                    // is non-null only on success, and only then does it replace the preferences
                    // of the user object passed in, mutating that object.
                    if (userPreferences != null) {
                        user.preferences = userPreferences;
                    }

                    // Falls back to English when the user has no preferences at all. For example,
                    // a failed refresh for a user whose preferences are still null sets the locale
                    // to en.
                    if (user.preferences != null) {
                        localeManager.setLocale(LoginService.this.context.get(), user.preferences.language);
                    } else {
                        localeManager.setLocale(LoginService.this.context.get(), "en");
                    }
                }
            })
            .defaultIfEmpty(new UserPreferences("", null, ""))
            .toMaybe()
            .flatMap(new Function<UserPreferences, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final UserPreferences userPreferences) {
                    return Maybe.just(user);
                }
            })
            .onErrorResumeNext(new Function<Throwable, MaybeSource<User>>() {
                @Override
                public MaybeSource<User> apply(final Throwable throwable) {
                    // Errors from the language refresh are swallowed here, after doOnEvent has
                    // already set the locale.
                    return Maybe.just(user);
                }
            });
    }
}
