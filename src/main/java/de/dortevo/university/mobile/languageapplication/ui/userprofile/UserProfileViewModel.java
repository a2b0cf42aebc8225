/*
 * Backs the user profile screen. It loads the active user, then fans out to the cached thumbnail
 * and authentication key, the composed avatar, the stored secret code and, when a spot connection
 * exists, the nickname, and publishes each result on its own PublishSubject for the view. User
 * actions such as logout, sharing, secret code generation and navigation push a target activity
 * class on next and a short string on state. The active user is held in a field that the private
 * fetch helpers read, so they must only run after initialize has stored it. Every Rx chain built
 * here is handed to the inherited subscription method.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Nickname;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineAuthentication;
import de.dortevo.university.mobile.languageapplication.data.tools.UserCrypto;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.RemoteConfig;
import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.avatarofflinebundle.AvatarOfflineBundleObservable;
import de.dortevo.university.mobile.languageapplication.observable.groupcolor.GroupColorObservable;
import de.dortevo.university.mobile.languageapplication.observable.nickname.NicknameObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchOnlineVerificationObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarComposerObservable;
import de.dortevo.university.mobile.languageapplication.services.LoginService;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServerInstance;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.common.RequestPermissions;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.retrylrsprogressfailed.RetryLrsProgressFailedActivity;
import de.dortevo.university.mobile.languageapplication.ui.splashscreen.SplashScreenActivity;
import de.dortevo.university.mobile.languageapplication.ui.spotclientsettings.SpotClientSettingsActivity;
import de.dortevo.university.mobile.qrcode.BitmapUtil;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;

import org.jalvavo.instancefactory.Fi;

public class UserProfileViewModel extends BaseViewModel {
    private final TemporaryDataKeeperManager temporaryDataKeeperManager;
    private final LoginService loginService;
    private final UserObservable userObservable;
    private final NicknameObservable nicknameObservable;
    private final UserAuthenticationObservable userAuthenticationObservable;
    private final UserBatchOnlineVerificationObservable userBatchOnlineVerificationObservable;
    private final UserAvatarComposerObservable userAvatarComposerObservable;
    private final AvatarOfflineBundleObservable avatarOfflineBundleObservable;
    private final AssetsObservable assetsObservable;
    private final GroupColorObservable groupColorObservable;
    private final SpotClient spotClient;
    private final RemoteConfig remoteConfig;
    /**
     * Held weakly so this view model does not keep the context reachable after it would otherwise
     * be collected.
     */
    private final WeakReference<Context> context;

    /**
     * Null until the success callback in initialize assigns it; fetchUserAvatar, fetchSecretCode
     * and fetchNickname read it without a null check and rely on that order.
     */
    private User user;

    /**
     * PublishSubject replays nothing, so a subscriber attached after an emission misses it; the
     * view has to subscribe to these subjects before initialize or an action method is called.
     */
    public final PublishSubject<String> state;

    /**
     * Each emission here is followed immediately by a state emission (complete, navigate or
     * redirect), so the activity class is already known when that state value arrives.
     */
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<Bundle> redirectParameters;
    public final PublishSubject<User> activeUser;
    public final PublishSubject<String> authenticationKey;
    public final PublishSubject<Boolean> generatedUserPublisher;
    public final PublishSubject<Bitmap> thumbnailBitmap;
    public final PublishSubject<String> sharedAuthenticationKey;
    public final PublishSubject<Bitmap> avatar;
    public final PublishSubject<String> nickname;
    public final PublishSubject<RequestPermissions> requestPermissions;
    public final PublishSubject<Boolean> requestLocation;
    public final PublishSubject<Boolean> spotOn;
    public final PublishSubject<Boolean> languageGlobeVisibility;
    public final PublishSubject<Boolean> confirmLogout;

    public UserProfileViewModel(
            TemporaryDataKeeperManager temporaryDataKeeperManager,
            LoginService loginService,
            UserObservable userObservable,
            NicknameObservable nicknameObservable,
            UserAuthenticationObservable userAuthenticationObservable,
            UserBatchOnlineVerificationObservable userBatchOnlineVerificationObservable,
            UserAvatarComposerObservable userAvatarComposerObservable,
            AvatarOfflineBundleObservable avatarOfflineBundleObservable,
            AssetsObservable assetsObservable,
            GroupColorObservable groupColorObservable,
            SpotClient spotClient,
            RemoteConfig remoteConfig,
            Context context
    ) {
        this.temporaryDataKeeperManager = temporaryDataKeeperManager;
        this.loginService = loginService;
        this.userObservable = userObservable;
        this.nicknameObservable = nicknameObservable;
        this.userAuthenticationObservable = userAuthenticationObservable;
        this.userBatchOnlineVerificationObservable = userBatchOnlineVerificationObservable;
        this.userAvatarComposerObservable = userAvatarComposerObservable;
        this.avatarOfflineBundleObservable = avatarOfflineBundleObservable;
        this.assetsObservable = assetsObservable;
        this.groupColorObservable = groupColorObservable;
        this.spotClient = spotClient;
        this.remoteConfig = remoteConfig;
        // Wrapping the incoming context here means no strong reference is stored beyond the
        // constructor.
        this.context = new WeakReference<>(context);

        state = PublishSubject.create();

        next = PublishSubject.create();
        redirectParameters = PublishSubject.create();
        activeUser = PublishSubject.create();
        authenticationKey = PublishSubject.create();
        generatedUserPublisher = PublishSubject.create();
        thumbnailBitmap = PublishSubject.create();
        sharedAuthenticationKey = PublishSubject.create();
        avatar = PublishSubject.create();
        nickname = PublishSubject.create();
        requestPermissions = PublishSubject.create();
        requestLocation = PublishSubject.create();
        spotOn = PublishSubject.create();
        languageGlobeVisibility = PublishSubject.create();
        confirmLogout = PublishSubject.create();
    }

    public UserProfileViewModel() {
        // Resolves every dependency through Fi.get and passes the ApplicationContext instance as
        // the context argument.
        this(
                Fi.get(TemporaryDataKeeperManager.class),
                Fi.get(LoginService.class),
                Fi.get(UserObservable.class),
                Fi.get(NicknameObservable.class),
                Fi.get(UserAuthenticationObservable.class),
                Fi.get(UserBatchOnlineVerificationObservable.class),
                Fi.get(UserAvatarComposerObservable.class),
                Fi.get(AvatarOfflineBundleObservable.class),
                Fi.get(AssetsObservable.class),
                Fi.get(GroupColorObservable.class),
                Fi.get(SpotClient.class),
                Fi.get(RemoteConfig.class),
                Fi.get(ApplicationContext.class)
        );
    }

    public void initialize() {
        // Emitted before any work, so the view shows loading until the user fetch below reaches
        // ready, complete or unblocked.
        state.onNext("loading");

        // Published synchronously from remote config, independent of whether an active user is
        // found.
        languageGlobeVisibility.onNext(remoteConfig.languageGlobeVisibility());

        // isEmpty turns the Maybe into a Boolean: a found user runs doOnSuccess and then yields
        // false (ignored), an empty result yields true (back to splash), and an error runs
        // doOnError and then reaches the empty error consumer.
        subscription(userObservable.fetchActive()
                .doOnSuccess(new Consumer<User>() {
                    @Override
                    public void accept(User fetchedUser) {
                        // Assigned before the helper calls below because they read the field
                        // rather than taking the user as an argument.
                        user = fetchedUser;

                        activeUser.onNext(user);

                        // Shows a thumbnail cached by an earlier thumbnailBitmap(Bitmap) call, so
                        // a recreated screen need not regenerate it.
                        if (temporaryDataKeeperManager.hasUserProfileThumbnailBitmap()) {
                            thumbnailBitmap.onNext(temporaryDataKeeperManager.getUserProfileThumbnailBitmap());
                        }

                        // The cached key goes out first; fetchSecretCode may emit the decrypted
                        // stored code on the same subject afterwards.
                        if (temporaryDataKeeperManager.hasAuthenticationKey()) {
                            authenticationKey.onNext(temporaryDataKeeperManager.getAuthenticationKey());
                        }

                        // Each helper starts its own subscription and delivers results on its own
                        // subject; ready is emitted once they have been started, not when their
                        // results arrive.
                        fetchUserAvatar();
                        fetchSecretCode();
                        fetchNickname();
                        registerSpotWifiChangesCallbacks();

                        state.onNext("ready");
                    }
                }).doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Same outcome as the empty case: a failed user lookup sends the app back
                        // to the splash screen.
                        next.onNext(SplashScreenActivity.class);
                        state.onNext("complete");
                        state.onNext("unblocked");
                    }
                })
                .isEmpty()
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        // no active user: go back to the splash screen
                        if (aBoolean) {
                            next.onNext(SplashScreenActivity.class);
                            state.onNext("complete");
                            state.onNext("unblocked");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // already handled by doOnError above
                    }
                })
        );

        // Runs alongside the user fetch and forwards every connection flag, so spotOn keeps
        // following hasConnections for as long as this subscription lasts.
        subscription(spotClient.hasConnections().subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean hasConnections) {
                spotOn.onNext(hasConnections);
            }
        }));
    }

    /**
     * With confirmed false and a spot HTTP server set, only confirmLogout emits true so the view
     * can ask first; calling again with true (or with no server set) performs the logout.
     */
    public void logout(Boolean confirmed) {
        if (!confirmed && SpotHttpServerInstance.isSet()) {
            confirmLogout.onNext(true);
        } else {
            // loading then blocked are emitted back to back, and each outcome below ends with
            // complete then unblocked.
            state.onNext("loading");

            state.onNext("blocked");

            // A successful logout opens MainActivity, while a failure falls back to the splash
            // screen.
            subscription(loginService.logout().subscribe(new Consumer<User>() {
                @Override
                public void accept(User user) {
                    next.onNext(MainActivity.class);
                    state.onNext("complete");
                    state.onNext("unblocked");
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    next.onNext(SplashScreenActivity.class);
                    state.onNext("complete");
                    state.onNext("unblocked");
                }
            }));
        }
    }

    public void spotClientSettings() {
        next.onNext(SpotClientSettingsActivity.class);
        state.onNext("navigate");
    }

    /**
     * A non-null bitmap is shown and cached for the next initialize; null only clears the cache
     * and emits nothing, so the view keeps whatever it last showed.
     */
    public void thumbnailBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            thumbnailBitmap.onNext(bitmap);
            temporaryDataKeeperManager.setUserProfileThumbnailBitmap(bitmap);
        } else {
            temporaryDataKeeperManager.resetUserProfileThumbnailBitmap();
        }
    }

    /**
     * Looks up the active user again instead of reading the field, writes the given bitmap as a
     * JPEG at quality 100 into the file from generateUserQrCodeFile, and publishes the String that
     * persistAsset emits on sharedAuthenticationKey; errors and an empty result publish nothing.
     */
    public void share(Bitmap bitmap) {
        subscription(
                userObservable.fetchActive()
                        .flatMap(new Function<User, MaybeSource<String>>() {
                            @Override
                            public MaybeSource<String> apply(User user) {
                                return assetsObservable.persistAsset(
                                        bitmap,
                                        Bitmap.CompressFormat.JPEG,
                                        100,
                                        userAvatarComposerObservable.generateUserQrCodeFile(user)
                                );
                            }
                        }).subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) {
                                sharedAuthenticationKey.onNext(s);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {

                            }
                        })
        );
    }

    /**
     * Uses the redirect state, while spotClientSettings uses navigate for its target.
     */
    public void retryLrsProgressFailed() {
        next.onNext(RetryLrsProgressFailedActivity.class);
        state.onNext("redirect");
    }

    public void editProfile() {
        next.onNext(EditUserProfileActivity.class);
        state.onNext("redirect");
    }

    /**
     * If no active user exists the Maybe completes empty, neither consumer runs, and state stays
     * at loading.
     */
    public void generateSecretCode() {
        state.onNext("loading");

        subscription(userObservable.fetchActive()
                .flatMap(new Function<User, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(User user) {
                        return userAuthenticationObservable.generateSecretCode(user);
                    }
                })
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String secretCode) {
                        // Cached before publishing so that a later initialize shows this key
                        // through hasAuthenticationKey.
                        temporaryDataKeeperManager.setAuthenticationKey(secretCode);
                        authenticationKey.onNext(secretCode);
                        state.onNext("ready");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Failure surfaces as a top warning message plus the error state; the
                        // authentication key is left unchanged.
                        messages.top.warning.onNext(new ParameterizedMessage(R.string.qr_code_password_confirmation_error));
                        state.onNext("error");
                    }
                }));
    }

    /**
     * The avatar offline bundle is installed at most once while the keeper's flag is set;
     * afterwards a ready Maybe.just(true) skips the install and goes straight to composing the
     * avatar.
     */
    private void fetchUserAvatar() {
        Maybe<Boolean> fetchedAvatarOfflineBundle;

        if (temporaryDataKeeperManager.hasFetchedAvatarOfflineBundle()) {
            fetchedAvatarOfflineBundle = Maybe.just(true);
        } else {
            // doOnSuccess sets the flag for any emitted value, false included; an empty or failed
            // install leaves it unset, so the next call tries again and no avatar is emitted this
            // time.
            fetchedAvatarOfflineBundle = avatarOfflineBundleObservable.installAvatarOfflineBundle(user).doOnSuccess(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {
                    temporaryDataKeeperManager.setHasFetchedAvatarOfflineBundle(true);
                }
            });
        }

        subscription(
                fetchedAvatarOfflineBundle
                        .flatMap(new Function<Boolean, MaybeSource<Bitmap>>() {
                            @Override
                            public MaybeSource<Bitmap> apply(Boolean aBoolean) {
                                // The Boolean from the install step is ignored; it only gates that
                                // the mini avatar bitmap is composed after installation.
                                return userAvatarComposerObservable.fetchBitmap(
                                        user,
                                        "MINI_AVATAR"
                                );
                            }
                        })
                        .flatMap(new Function<Bitmap, MaybeSource<Bitmap>>() {
                            @Override
                            public MaybeSource<Bitmap> apply(Bitmap bitmap) {
                                // With a spot client connection the background takes the user's
                                // group colour; otherwise the fixed parsed colour below is used,
                                // and in both cases updateBackgroundColor recolours the mini
                                // avatar.
                                if (isSpotClientConnected()) {
                                    return groupColorObservable
                                            .fetchGroupColorByUserId(user)
                                            .flatMap(new Function<Integer, MaybeSource<Bitmap>>() {
                                                @Override
                                                public MaybeSource<Bitmap> apply(Integer color) {
                                                    return Maybe.just(BitmapUtil.INSTANCE.updateBackgroundColor(
                                                            bitmap,
                                                            color
                                                    ));
                                                }
                                            });
                                }

                                // without a spot connection the default background color is used
                                return Maybe.just(Color.parseColor("#E2E5E8")).flatMap(new Function<Integer, MaybeSource<Bitmap>>() {
                                    @Override
                                    public MaybeSource<Bitmap> apply(Integer color) {
                                        return Maybe.just(BitmapUtil.INSTANCE.updateBackgroundColor(
                                                bitmap,
                                                color
                                        ));
                                    }
                                });
                            }
                        })
                        .subscribe(new Consumer<Bitmap>() {
                            @Override
                            public void accept(Bitmap bitmap) {
                                // Only a fully composed, recoloured bitmap reaches the view; a
                                // failure or empty result at any step ends the chain without an
                                // emission.
                                avatar.onNext(bitmap);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) {
                            }
                        })
        );
    }

    /**
     * Reads the user's stored offline authentication, publishes its decrypted secret code and then
     * publishes whether isGenerated reports that code as generated.
     */
    private void fetchSecretCode() {
        subscription(
                userAuthenticationObservable
                        .fetchUserOfflineAuthentication(user)
                        .flatMap(new Function<UserOfflineAuthentication, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(UserOfflineAuthentication userOfflineAuthentication) {
                                // A null result from decryption is not published as the
                                // authentication key, so the view keeps any key it already shows.
                                String secretCode = UserCrypto.decryptSecretCode(userOfflineAuthentication.secretCode);

                                if (secretCode != null) {
                                    authenticationKey.onNext(secretCode);
                                }

                                return userBatchOnlineVerificationObservable.isGenerated(secretCode);
                            }
                        })
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean isGeneratedUser) {
                                // Emitted only when isGenerated yields a value; an empty or failed
                                // check leaves generatedUserPublisher silent.
                                generatedUserPublisher.onNext(isGeneratedUser);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) {
                            }
                        })
        );
    }

    /**
     * Skipped entirely without a spot client connection, so the nickname subject then never emits
     * during this initialize.
     */
    private void fetchNickname() {
        if (spotClient.isConnected()) {
            subscription(nicknameObservable
                    .fetch(user)
                    .subscribe(new Consumer<Nickname>() {
                        @Override
                        public void accept(Nickname nickname) {
                            if (nickname.nickname != null) {
                                // Qualified with UserProfileViewModel.this because the callback
                                // parameter named nickname hides the subject field; a null
                                // nickname value is skipped rather than published.
                                UserProfileViewModel.this.nickname.onNext(nickname.nickname);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable throwable) {
                        }
                    })
            );
        }
    }
}
