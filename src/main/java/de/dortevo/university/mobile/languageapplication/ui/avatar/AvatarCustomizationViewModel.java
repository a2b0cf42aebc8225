/*
 * Drives the avatar customization screen: it loads the active user, the avatar offline bundle, the
 * user avatar, the composed room and avatar bitmaps, the bundle bodies and the virtual money as
 * one chain of Maybe steps, and publishes each result on a PublishSubject that the screen
 * observes. The chain fills shared fields (user, bundle, body, userAvatar, slot availability) that
 * later item, purchase, wear and undress calls read, so those calls have nothing to work on until
 * initialize has run. A busy flag, taken by loading() and released by ready() or error(), lets
 * only one interaction run at a time, and the state subject carries "loading", "ready", "error"
 * and "navigate". Interactions try the online variant when no synchronization is pending and the
 * device is online, and fall back to the offline variant when it fails. Network changes and the
 * learning-record uploader's progress drive a synchronization path: upload failed records, then
 * synchronize the avatar, then refresh the money.
 */
package de.dortevo.university.mobile.languageapplication.ui.avatar;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBody;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleSlot;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarInteraction;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarSynchronization;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;
import de.dortevo.university.mobile.languageapplication.data.tools.AvatarOfflineBundles;
import de.dortevo.university.mobile.languageapplication.data.tools.UserAvatars;
import de.dortevo.university.mobile.languageapplication.lrs.LrsProgressUploader;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.ContentManager;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.observable.ExceptionChecker;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.avatarofflinebundle.AvatarOfflineBundleObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.AvatarOfflineBundleUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserAvatarUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsTransformObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarComposerObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarInteractionObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarSynchronizationObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

/**
 * The subscription, messages, isOnline, registerForNetworkStatus and
 * registerSpotWifiChangesCallbacks members used below are not declared here and come from
 * BaseViewModel.
 */
public class AvatarCustomizationViewModel extends BaseViewModel {
    /**
     * The slot constants are compared against bundle slot names after lower-casing with
     * Locale.ROOT, so a bundle slot named "Head" or "HEAD" still matches SLOT_HEAD.
     */
    public static final String SLOT_HEAD = "head";
    public static final String SLOT_FACE = "face";

    public static final String SLOT_NECK = "neck";
    public static final String SLOT_BACK = "back";
    public static final String SLOT_TAIL = "tail";

    private final UserObservable userObservable;
    private final AssetsObservable assetsObservable;
    private final AvatarOfflineBundleObservable avatarOfflineBundleObservable;
    private final UserAvatarObservable userAvatarObservable;
    private final UserAvatarInteractionObservable userAvatarInteractionObservable;
    private final UserAvatarSynchronizationObservable userAvatarSynchronizationObservable;
    private final UserAvatarComposerObservable userAvatarComposerObservable;
    private final VirtualMoneyObservable virtualMoneyObservable;
    private final LrsObservable lrsObservable;
    private final LrsProgressUploader lrsProgressUploader;
    private final LrsTransformObservable lrsTransformObservable;

    private final ContentManager contentManager;
    private final AnalyticsEventManager analyticsEventManager;

    /**
     * Held weakly, so this view model does not keep the context reachable.
     */
    private final WeakReference<Context> context;

    /**
     * Set only by loading() and cleared by ready() or error(); while it is true, purchase, wear,
     * undress, updateBundle and syncAvatarOnline return without doing anything.
     */
    private boolean busy;
    /**
     * initialize can run many times (from retry, updateBundle, a finished install or a sync with
     * missing parts), so this flag keeps the uploader progress subscription from being added more
     * than once.
     */
    private boolean listenersInitialized;
    /**
     * Limits the bundle update check to the first successful initialize of this instance.
     */
    private boolean checkedForUpdates;
    /**
     * Set when syncAvatarOnline fails and cleared when it succeeds; retry() reads it to decide
     * whether to run the avatar sync again.
     */
    private boolean avatarSyncFailed;
    /**
     * Set when the uploader reports -2 and cleared when it reports -1; retry() gives it priority
     * over every other failure.
     */
    private boolean lrsDequeueFailed;
    /**
     * Becomes true once the uploader reports any value other than 0, -1 or -2;
     * finalizeSyncProgress then shows the success message only if upload progress was actually
     * seen.
     */
    private boolean lrsProgressed;
    /**
     * Result of shallSync taken during initialize. While it is true, the avatar sync waits until
     * the uploader reports -1, and upload progress is capped at 0.9.
     */
    private boolean shallTriggerSynchronize;
    /**
     * Written only by propagateShallSync. While it is true, every interaction takes its offline
     * variant even when the device is online.
     */
    private boolean shallSynchronize;

    /**
     * These fields are filled step by step by the initialize chain and are then shared by every
     * interaction and refresh method.
     */
    private User user;
    private AvatarOfflineBundle avatarOfflineBundle;
    private List<AvatarOfflineBundleBody> avatarOfflineBundleBodies;
    private AvatarOfflineBundleBody avatarOfflineBundleBody;
    /**
     * Holds one of the lower-cased SLOT_ constants; it is set by the load methods and matched in
     * propagateItems.
     */
    private String slot;
    private UserAvatar userAvatar;
    private VirtualMoney virtualMoney;

    /**
     * Carries "loading", "ready", "error" or "navigate"; each emission is meant to drive the
     * screen's visible state.
     */
    public final PublishSubject<String> state;
    /**
     * Emits the activity class to open; userProfile sends it just before the "navigate" state.
     */
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<User> activeUser;
    public final PublishSubject<List<AvatarOfflineBundleItem>> items;
    /**
     * Maps each visible item id of the current slot to its icon bitmap.
     */
    public final PublishSubject<Map<Long, Bitmap>> icons;
    public final PublishSubject<VirtualMoney> money;
    public final PublishSubject<List<AvatarOfflineBundleItem>> dressed;
    public final PublishSubject<List<AvatarOfflineBundleItem>> purchased;
    /**
     * Maps each bundle slot name, exactly as written in the bundle, to whether that slot can be
     * selected.
     */
    public final PublishSubject<Map<String, Boolean>> slotsAvailable;
    /**
     * Emits the bundle name of the first slot that should be opened after loading.
     */
    public final PublishSubject<String> selectSlot;
    public final PublishSubject<Bitmap> avatar;
    public final PublishSubject<Bitmap> background;
    /**
     * Reports whether a purchase succeeded; it is emitted once for each completed offline purchase
     * attempt or successful online purchase.
     */
    public final PublishSubject<Boolean> purchaseStatus;
    public final PublishSubject<Boolean> syncComplete;
    /**
     * Progress fraction from 0 to 1: uploader values (capped at 0.9 while an avatar sync is
     * pending), 0.95 when the avatar sync starts, and 1 at the end.
     */
    public final PublishSubject<Float> syncProgress;
    /**
     * Publishes each successful avatar synchronization result before deciding between a full
     * reload and finishing.
     */
    public final PublishSubject<UserAvatarSynchronization> syncResult;

    /**
     * Keyed by the bundle's original slot names. selectFirstSlot and propagateItems unbox the
     * stored Boolean, so they rely on every name they look up having been put here by
     * populateSlotsAvailability.
     */
    private Map<String, Boolean> slotsAvailability = new HashMap<>();

    /**
     * Stores the dependencies and creates every subject before registering for network status, so
     * any network callback fired during registration already finds the subjects in place.
     */
    public AvatarCustomizationViewModel(
            final UserObservable userObservable,
            final AssetsObservable assetsObservable,
            final AvatarOfflineBundleObservable avatarOfflineBundleObservable,
            final UserAvatarObservable userAvatarObservable,
            final UserAvatarInteractionObservable userAvatarInteractionObservable,
            final UserAvatarSynchronizationObservable userAvatarSynchronizationObservable,
            final UserAvatarComposerObservable userAvatarComposerObservable,
            final VirtualMoneyObservable virtualMoneyObservable,
            final LrsObservable lrsObservable,
            final LrsProgressUploader lrsProgressUploader,
            final LrsTransformObservable lrsTransformObservable,

            final ContentManager contentManager,
            final AnalyticsEventManager analyticsEventManager,

            final Context context
    ) {
        this.userObservable = userObservable;
        this.assetsObservable = assetsObservable;
        this.avatarOfflineBundleObservable = avatarOfflineBundleObservable;
        this.userAvatarObservable = userAvatarObservable;
        this.userAvatarInteractionObservable = userAvatarInteractionObservable;
        this.userAvatarSynchronizationObservable = userAvatarSynchronizationObservable;
        this.userAvatarComposerObservable = userAvatarComposerObservable;
        this.virtualMoneyObservable = virtualMoneyObservable;
        this.lrsObservable = lrsObservable;
        this.lrsProgressUploader = lrsProgressUploader;
        this.lrsTransformObservable = lrsTransformObservable;

        this.contentManager = contentManager;
        this.analyticsEventManager = analyticsEventManager;

        this.context = new WeakReference<>(context);

        state = PublishSubject.create();
        next = PublishSubject.create();
        activeUser = PublishSubject.create();
        items = PublishSubject.create();
        icons = PublishSubject.create();
        money = PublishSubject.create();
        dressed = PublishSubject.create();
        purchased = PublishSubject.create();
        slotsAvailable = PublishSubject.create();
        selectSlot = PublishSubject.create();
        avatar = PublishSubject.create();
        background = PublishSubject.create();
        purchaseStatus = PublishSubject.create();
        syncComplete = PublishSubject.create();
        syncProgress = PublishSubject.create();
        syncResult = PublishSubject.create();

        registerForNetworkStatus();
    }

    /**
     * Delegates to the full constructor, so both ways of creating the view model store
     * dependencies and create subjects the same way.
     */
    public AvatarCustomizationViewModel() {
        this(
                Fi.get(UserObservable.class),
                Fi.get(AssetsObservable.class),
                Fi.get(AvatarOfflineBundleObservable.class),
                Fi.get(UserAvatarObservable.class),
                Fi.get(UserAvatarInteractionObservable.class),
                Fi.get(UserAvatarSynchronizationObservable.class),
                Fi.get(UserAvatarComposerObservable.class),
                Fi.get(VirtualMoneyObservable.class),
                Fi.get(LrsObservable.class),
                Fi.get(LrsProgressUploader.class),
                Fi.get(LrsTransformObservable.class),

                Fi.get(ContentManager.class),
                Fi.get(AnalyticsEventManager.class),

                Fi.get(ApplicationContext.class)
        );
    }

    public void initialize() {
        // Emits "loading" directly rather than through loading(), so initialize is never refused
        // while busy and does not set the busy flag itself.
        state.onNext("loading");

        subscription(
                userObservable.fetchActive()
                        .flatMap(new Function<User, MaybeSource<AvatarOfflineBundle>>() {
                            @Override
                            public MaybeSource<AvatarOfflineBundle> apply(final User _user) {
                                // The user is kept in a field because every later step and every
                                // interaction method passes it on.
                                user = _user;
                                activeUser.onNext(user);
                                return avatarOfflineBundleObservable.fetchAvatarOfflineBundle(user);
                            }
                        })
                        .flatMap(new Function<AvatarOfflineBundle, MaybeSource<Boolean>>() {
                            @Override
                            public MaybeSource<Boolean> apply(final AvatarOfflineBundle _avatarOfflineBundle) {
                                avatarOfflineBundle = _avatarOfflineBundle;

                                // Only an installed bundle continues the chain; shallSync is asked
                                // only when online, and offline the chain continues with false.
                                if (avatarOfflineBundle.installed) {
                                    if (isOnline()) {
                                        return userAvatarSynchronizationObservable.shallSync(user);
                                    }

                                    return Maybe.just(false);
                                } else {
                                    // Starts the install in its own subscription and returns an
                                    // empty Maybe, which completes the chain without calling the
                                    // success or error consumer. The install calls initialize
                                    // again when it succeeds, so the chain restarts from the
                                    // beginning.
                                    installAvatarOfflineBundle();
                                    return Maybe.empty();
                                }
                            }
                        })
                        .flatMap(new Function<Boolean, MaybeSource<UserAvatar>>() {
                            @Override
                            public MaybeSource<UserAvatar> apply(final Boolean aBoolean) {
                                // Stored for the uploader progress handler, which uses it to
                                // decide whether to start the avatar sync after the upload
                                // finishes.
                                shallTriggerSynchronize = aBoolean;
                                // Runs before the avatar is chosen; it does nothing when offline
                                // or when the uploader has already started.
                                syncLrsProgress();

                                // The online avatar is used only when no sync is pending and the
                                // device is online. For example, online with shallSync returning
                                // true leads to ensureLocalUserAvatar, and offline always does.
                                if (!shallTriggerSynchronize && isOnline()) {
                                    return userAvatarObservable.ensureOnlineUserAvatar(user);
                                } else {
                                    return userAvatarObservable.ensureLocalUserAvatar(user);
                                }
                            }
                        })
                        .flatMap(new Function<UserAvatar, MaybeSource<Bitmap>>() {
                            @Override
                            public MaybeSource<Bitmap> apply(final UserAvatar _userAvatar) {
                                userAvatar = _userAvatar;
                                // The "ROOM" composition becomes the background image.
                                return userAvatarComposerObservable.fetchBitmap(user, "ROOM");
                            }
                        })
                        .flatMap(new Function<Bitmap, MaybeSource<Bitmap>>() {
                            @Override
                            public MaybeSource<Bitmap> apply(final Bitmap _bitmap) {
                                background.onNext(_bitmap);
                                // Both cached renderings are cleared before the AVATAR fetch, the
                                // same order refreshAfterInteraction uses after an interaction.
                                userAvatarComposerObservable.clearCache(user, "AVATAR");
                                userAvatarComposerObservable.clearCache(user, "MINI_AVATAR");
                                return userAvatarComposerObservable.fetchUserAvatar(user, "AVATAR");
                            }
                        })
                        .flatMap(new Function<Bitmap, MaybeSource<List<AvatarOfflineBundleBody>>>() {
                            @Override
                            public MaybeSource<List<AvatarOfflineBundleBody>> apply(final Bitmap _bitmap) {
                                avatar.onNext(_bitmap);
                                return avatarOfflineBundleObservable.fetchAvatarOfflineBundleBodies();
                            }
                        })
                        .flatMap(new Function<List<AvatarOfflineBundleBody>, MaybeSource<VirtualMoney>>() {
                            @Override
                            public MaybeSource<VirtualMoney> apply(final List<AvatarOfflineBundleBody> _avatarOfflineBundleBodies) {
                                avatarOfflineBundleBodies = _avatarOfflineBundleBodies;
                                // Without an avatar body, no body is chosen, nothing is published
                                // for dressed, purchased or slots, and selectFirstSlot and
                                // propagateItems do nothing because avatarOfflineBundleBody stays
                                // as it was.
                                if (userAvatar.avatarBody != null) {
                                    for (AvatarOfflineBundleBody _avatarOfflineBundleBody : avatarOfflineBundleBodies) {
                                        // The first body with a matching id wins; if none matches,
                                        // avatarOfflineBundleBody keeps its previous value, which
                                        // is null on the first run.
                                        if (_avatarOfflineBundleBody.id == userAvatar.avatarBody.id) {
                                            avatarOfflineBundleBody = _avatarOfflineBundleBody;
                                            break;
                                        }
                                    }

                                    dressed.onNext(userAvatar.dressed);
                                    purchased.onNext(userAvatar.purchased);

                                    // Must follow the body lookup, because
                                    // populateSlotsAvailability returns early while
                                    // avatarOfflineBundleBody is null.
                                    populateSlotsAvailability();
                                }

                                return virtualMoneyObservable.fetchVirtualMoney(user);
                            }
                        })
                        .subscribe(new Consumer<VirtualMoney>() {
                                       @Override
                                       public void accept(final VirtualMoney _virtualMoney) {
                                           virtualMoney = _virtualMoney;

                                           // The analytics event records the balance at the moment
                                           // the page opens.
                                           analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.AvatarCustomizationPageOpenEvent(virtualMoney.value));

                                           money.onNext(virtualMoney);

                                           // Only an exact zero balance triggers the warning; any
                                           // positive amount skips it.
                                           if (virtualMoney.value == 0d) {
                                               messages.top.warning.onNext(new ParameterizedMessage(R.string.avatar_virtual_money_empty_message));
                                           }

                                           // Depends on slotsAvailability, which was filled in the
                                           // previous chain step.
                                           selectFirstSlot();

                                           // Runs only once per instance because of
                                           // checkedForUpdates, even when initialize is repeated.
                                           checkForUpdates();
                                           registerSpotWifiChangesCallbacks();

                                           // Clears busy and emits "ready", which also releases a
                                           // busy flag taken by updateBundle before it called
                                           // initialize.
                                           ready();
                                       }
                                   },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        // Checked in order: a missing bundle, then a missing user
                                        // avatar, then any other failure. The first two show a
                                        // message with an action label, and all three emit
                                        // "error".
                                        if (ExceptionChecker.isLast(throwable, AvatarOfflineBundleUndefinedException.class)) {
                                            messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                                put("message", new ParameterizedMessage(R.string.avatar_bundle_not_present_message));
                                                put("label", new ParameterizedMessage(R.string.avatar_bundle_not_present_label));
                                            }});
                                            state.onNext("error");
                                        } else if (ExceptionChecker.isLast(throwable, UserAvatarUndefinedException.class)) {
                                            messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                                put("message", new ParameterizedMessage(R.string.avatar_user_avatar_not_present_message));
                                                put("label", new ParameterizedMessage(R.string.avatar_user_avatar_not_present_label));
                                            }});
                                            state.onNext("error");
                                        } else {
                                            messages.top.error.onNext(new ParameterizedMessage(R.string.avatar_assets_load_failed_message));
                                            state.onNext("error");
                                        }
                                    }
                                }
                        )
        );

        // Called right after the chain is subscribed, not when it finishes, so the uploader
        // progress listener is active even if loading fails.
        initializeListeners();
    }

    /**
     * Retries the most specific failure first: an upload failure, then an avatar sync failure,
     * then the loading step that stopped. For example, with lrsDequeueFailed and avatarSyncFailed
     * both true, only syncLrsProgress runs.
     */
    public void retry() {
        if (lrsDequeueFailed) {
            syncLrsProgress();
        } else if (avatarSyncFailed) {
            // Reuses the flag from the last initialize; if it was false, this only clears
            // shallSynchronize and starts no sync.
            propagateShallSync(shallTriggerSynchronize);
        } else {
            // When none of these loading conditions holds and no sync failed, retry does nothing.
            if (avatarOfflineBundle == null) {
                initialize();
            } else if (!avatarOfflineBundle.installed) {
                installAvatarOfflineBundle();
            } else if (userAvatar == null) {
                initialize();
            }
        }
    }

    /**
     * Does nothing before a user is loaded or while busy; loading() takes the busy flag, and the
     * chosen path releases it through ready() or error().
     */
    public void purchase(final long itemId) {
        if (user != null) {
            if (loading()) {
                if (!shallSynchronize && isOnline()) {
                    purchaseOnline(itemId);
                } else {
                    purchaseOffline(itemId);
                }
            }
        }
    }

    /**
     * Follows the same guards and the same online or offline choice as purchase.
     */
    public void wear(final long itemId) {
        if (user != null) {
            if (loading()) {
                if (!shallSynchronize && isOnline()) {
                    wearOnline(itemId);
                } else {
                    wearOffline(itemId);
                }
            }
        }
    }

    /**
     * Follows the same guards and the same online or offline choice as purchase.
     */
    public void undress(final long itemId) {
        if (user != null) {
            if (loading()) {
                if (!shallSynchronize && isOnline()) {
                    undressOnline(itemId);
                } else {
                    undressOffline(itemId);
                }
            }
        }
    }

    /**
     * Each load method only records the slot and publishes its items; before a body is loaded,
     * propagateItems returns without publishing.
     */
    public void loadHeadItems() {
        slot = SLOT_HEAD;
        propagateItems();
    }

    public void loadFaceItems() {
        slot = SLOT_FACE;
        propagateItems();
    }

    public void loadNeckItems() {
        slot = SLOT_NECK;
        propagateItems();
    }

    public void loadBackItems() {
        slot = SLOT_BACK;
        propagateItems();
    }

    public void loadTailItems() {
        slot = SLOT_TAIL;
        propagateItems();
    }

    /**
     * The target activity is emitted before the "navigate" state, so an observer reacting to
     * "navigate" has already received where to go.
     */
    public void userProfile() {
        next.onNext(contentManager.getUserProfileActivity(user));
        state.onNext("navigate");
    }

    /**
     * Guarded by loading(); success hands over to initialize, whose ready() releases the busy
     * flag, and failure releases it through error().
     */
    public void updateBundle() {
        if (loading()) {
            state.onNext("loading");

            subscription(
                    avatarOfflineBundleObservable.checkAvatarOfflineBundleUpdateAvailable(user)
                            .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                                @Override
                                public MaybeSource<Boolean> apply(final Boolean updateAvailable) {
                                    // When no update is available the chain yields true, so that
                                    // case also shows the finished message and reloads the screen.
                                    if (updateAvailable) {
                                        // Only the install result decides success; the fetched
                                        // bundle value is not passed on.
                                        return avatarOfflineBundleObservable.fetchOnlineAvatarOfflineBundle(user).flatMap(new Function<AvatarOfflineBundle, MaybeSource<Boolean>>() {
                                            @Override
                                            public MaybeSource<Boolean> apply(final AvatarOfflineBundle avatarOfflineBundle) {
                                                return avatarOfflineBundleObservable.installAvatarOfflineBundle(user);
                                            }
                                        });
                                    } else {
                                        return Maybe.just(true);
                                    }
                                }
                            })
                            .subscribe(new Consumer<Boolean>() {
                                           @Override
                                           public void accept(final Boolean success) {
                                               if (success) {
                                                   messages.top.success.onNext(new ParameterizedMessage(R.string.downloader_download_avatar_offline_bundle_finished));
                                                   initialize();
                                               } else {
                                                   messages.top.error.onNext(new ParameterizedMessage(R.string.downloader_download_avatar_offline_bundle_failed));
                                                   error();
                                               }
                                           }
                                       },
                                    new Consumer<Throwable>() {
                                        @Override
                                        public void accept(final Throwable throwable) {
                                            messages.top.error.onNext(new ParameterizedMessage(R.string.downloader_download_avatar_offline_bundle_failed));
                                            error();
                                        }
                                    }
                            )
            );
        }
    }

    /**
     * Online, it asks whether a sync is due, restarts the record upload and passes the answer to
     * propagateShallSync; offline, it clears any pending sync. Errors from shallSync are dropped.
     */
    @Override
    protected void triggerNetworkStatus(final boolean isOnline) {
        if (isOnline()) {
            subscription(
                    userAvatarSynchronizationObservable.shallSync(user)
                            .subscribe(new Consumer<Boolean>() {
                                           @Override
                                           public void accept(final Boolean aBoolean) {
                                               syncLrsProgress();
                                               propagateShallSync(aBoolean);
                                           }
                                       },
                                    new Consumer<Throwable>() {
                                        @Override
                                        public void accept(final Throwable throwable) {

                                        }
                                    }
                            )
            );
        } else {
            propagateShallSync(false);
        }
    }

    /**
     * Subscribes once to the uploader's progress. A value of 0 is ignored, -1 clears the upload
     * failure and then either starts the pending avatar sync or finishes, -2 records a failure and
     * shows a retry message, and any other value counts as real progress.
     */
    private void initializeListeners() {
        if (!listenersInitialized) {
            listenersInitialized = true;
            subscription(
                    lrsProgressUploader.progress
                            .subscribe(new Consumer<Float>() {
                                           @Override
                                           public void accept(final Float progress) {
                                               // Returns before lrsProgressed is set, so a 0 alone
                                               // never causes the success message in
                                               // finalizeSyncProgress.
                                               if (progress == 0f) {
                                                   return;
                                               }

                                               if (progress == -1f) {
                                                   lrsDequeueFailed = false;

                                                   // With an avatar sync pending, finishing is left to
                                                   // syncAvatarOnline; otherwise the run finishes here,
                                                   // and the confirmation appears only if real progress
                                                   // was seen.
                                                   if (shallTriggerSynchronize) {
                                                       propagateShallSync(true);
                                                   } else {
                                                       finalizeSyncProgress(lrsProgressed);
                                                   }

                                                   return;
                                               }

                                               if (progress == -2f) {
                                                   // Emits "error" directly instead of calling error(),
                                                   // so the busy flag is left as it is.
                                                   lrsDequeueFailed = true;
                                                   messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                                       put("message", new ParameterizedMessage(R.string.avatar_bundle_synced_failed));
                                                       put("label", new ParameterizedMessage(R.string.avatar_bundle_synced_failed_retry));
                                                   }});

                                                   state.onNext("error");

                                                   return;
                                               }

                                               lrsProgressed = true;

                                               // While an avatar sync is pending, upload progress
                                               // is capped so the bar leaves room for the 0.95 and
                                               // 1 steps that follow; for example, an uploader
                                               // value of 0.97 is published as 0.9.
                                               syncProgress.onNext(shallTriggerSynchronize ? Math.min(progress, .9f) : progress);
                                           }
                                       },
                                    new Consumer<Throwable>() {
                                        @Override
                                        public void accept(final Throwable throwable) {
                                        }
                                    })
            );
        }
    }

    /**
     * Runs only when online and the uploader has not started. It collects failed records from the
     * last month, converts them, and then starts the uploader whether that succeeds or fails. If
     * either step completes empty, neither consumer runs and the uploader is not started.
     */
    private void syncLrsProgress() {
        if (isOnline() && !lrsProgressUploader.isStarted()) {
            Calendar now = Calendar.getInstance();
            Calendar before = Calendar.getInstance();
            // Calendar.add moves back one calendar month and clamps the day when the earlier month
            // is shorter.
            before.add(Calendar.MONTH, -1);
            subscription(
                    lrsObservable
                            .fetchAllFailedBetween(now.getTime(), before.getTime())
                            .flatMap(new Function<List<LrsProgressFailed>, MaybeSource<List<LrsProgress>>>() {
                                @Override
                                public MaybeSource<List<LrsProgress>> apply(final List<LrsProgressFailed> lrsProgressFailedList) {
                                    return lrsTransformObservable.toRegular(lrsProgressFailedList);
                                }
                            })
                            .subscribe(new Consumer<List<LrsProgress>>() {
                                           @Override
                                           public void accept(final List<LrsProgress> lrsProgresses) {
                                               lrsProgressUploader.start();
                                           }
                                       },
                                    new Consumer<Throwable>() {
                                        @Override
                                        public void accept(final Throwable throwable) {
                                            lrsProgressUploader.start();
                                        }
                                    }
                            )
            );
        }
    }

    /**
     * Needs loading() to take the busy flag; if busy, the sync is skipped and shallSynchronize
     * stays true, so interactions keep taking the offline path until propagateShallSync runs
     * again.
     */
    private void syncAvatarOnline() {
        if (loading()) {
            state.onNext("loading");
            // Published before the network call, so the bar shows 0.95 while the sync is in
            // progress.
            syncProgress.onNext(.95f);

            subscription(
                    userAvatarSynchronizationObservable.sync(user)
                            .subscribe(new Consumer<UserAvatarSynchronization>() {
                                           @Override
                                           public void accept(final UserAvatarSynchronization userAvatarSynchronization) {
                                               avatarSyncFailed = false;
                                               syncResult.onNext(userAvatarSynchronization);
                                               // When the result has missing parts, the whole
                                               // screen reloads through initialize, whose ready()
                                               // releases busy; otherwise the run finishes with the
                                               // confirmation message.
                                               if (UserAvatars.hasMissing(userAvatarSynchronization)) {
                                                   initialize();
                                               } else {
                                                   finalizeSyncProgress(true);
                                               }
                                           }
                                       },
                                    new Consumer<Throwable>() {
                                        @Override
                                        public void accept(final Throwable throwable) {
                                            // Recorded so that retry() runs propagateShallSync
                                            // again for this failure.
                                            avatarSyncFailed = true;
                                            messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                                put("message", new ParameterizedMessage(R.string.avatar_bundle_synced_failed));
                                                put("label", new ParameterizedMessage(R.string.avatar_bundle_synced_failed_retry));
                                            }});

                                            error();
                                        }
                                    }
                            )
            );
        }
    }

    /**
     * Ends a sync run: an optional success message, the completion signal, progress 1, clearing
     * the pending sync, and a money refresh. ready() runs whether the refresh succeeds or fails,
     * so busy is always released here.
     */
    private void finalizeSyncProgress(final boolean showConfirmationMessage) {
        if (showConfirmationMessage) {
            messages.top.success.onNext(new ParameterizedMessage(R.string.avatar_bundle_synced_fully));
        }

        syncComplete.onNext(true);
        syncProgress.onNext(1f);

        // Passing false only clears shallSynchronize, so interactions can use the online path
        // again and no new sync starts.
        propagateShallSync(false);

        subscription(virtualMoneyObservable.fetchVirtualMoney(user)
                .subscribe(new Consumer<VirtualMoney>() {
                               @Override
                               public void accept(final VirtualMoney _virtualMoney) {
                                   virtualMoney = _virtualMoney;
                                   money.onNext(virtualMoney);
                                   ready();
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) {
                                ready();
                            }
                        })
        );
    }

    /**
     * On success it reruns initialize from the start. On a false result or an error it shows the
     * same message with a retry label, and retry() then calls this method again as long as the
     * stored bundle is still not installed.
     */
    private void installAvatarOfflineBundle() {
        state.onNext("loading");

        subscription(
                avatarOfflineBundleObservable.installAvatarOfflineBundle(user)
                        .subscribe(new Consumer<Boolean>() {
                                       @Override
                                       public void accept(final Boolean success) {
                                           if (success) {
                                               initialize();
                                           } else {
                                               messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                                   put("message", new ParameterizedMessage(R.string.avatar_bundle_not_installed_message));
                                                   put("label", new ParameterizedMessage(R.string.avatar_bundle_not_installed_label));
                                               }});
                                               state.onNext("error");
                                           }
                                       }
                                   },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                            put("message", new ParameterizedMessage(R.string.avatar_bundle_not_installed_message));
                                            put("label", new ParameterizedMessage(R.string.avatar_bundle_not_installed_label));
                                        }});
                                        state.onNext("error");
                                    }
                                }
                        )
        );
    }

    /**
     * Takes the new avatar and balance from the interaction result rather than fetching them
     * again, republishes them, and rebuilds the composed avatar. Slot availability is not
     * recomputed here; only initialize does that.
     */
    private void refreshAfterInteraction(final UserAvatarInteraction userAvatarInteraction) {
        userAvatar = userAvatarInteraction.userAvatar;
        dressed.onNext(userAvatar.dressed);
        purchased.onNext(userAvatar.purchased);
        userAvatarComposerObservable.clearCache(user, "AVATAR");
        userAvatarComposerObservable.clearCache(user, "MINI_AVATAR");

        virtualMoney = userAvatarInteraction.virtualMoney;
        money.onNext(virtualMoney);

        subscription(
                userAvatarComposerObservable.fetchUserAvatar(user, "AVATAR")
                        .subscribe(new Consumer<Bitmap>() {
                                       @Override
                                       public void accept(final Bitmap _bitmap) {
                                           avatar.onNext(_bitmap);
                                           // Republishes the current slot's items and icons so
                                           // their dressed and purchased marks follow the new
                                           // avatar state.
                                           propagateItems();

                                           ready();
                                       }
                                   },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        messages.top.error.onNext(new ParameterizedMessage(R.string.avatar_assets_load_failed_message));
                                        state.onNext("error");
                                    }
                                }
                        )
        );
    }

    /**
     * Picks the first slot, in the fixed order head, face, neck, back, tail, that is available and
     * has at least one non-hidden item. For example, if head is unavailable, face has only hidden
     * items and neck has a visible item, "neck" is selected. Nothing is emitted if no slot
     * qualifies.
     */
    private void selectFirstSlot() {
        if (avatarOfflineBundleBody != null) {
            // Pre-filled with nulls so set() can place slots by fixed position. Positions 0 to 4
            // hold the five known slots; a position without a matching slot stays null.
            List<AvatarOfflineBundleSlot> list = new ArrayList<AvatarOfflineBundleSlot>() {{
                for (int i = 0; i < 5; i++) {
                    add(null);
                }
            }};
            // Slots with other names are ignored; when two slots lower-case to the same name, the
            // later one replaces the earlier one in its position.
            for (AvatarOfflineBundleSlot slot : avatarOfflineBundleBody.slots) {
                String slotName = slot.name.toLowerCase(Locale.ROOT);
                if (slotName.equals(SLOT_HEAD)) {
                    list.set(0, slot);
                } else if (slotName.equals(SLOT_FACE)) {
                    list.set(1, slot);
                } else if (slotName.equals(SLOT_NECK)) {
                    list.set(2, slot);
                } else if (slotName.equals(SLOT_BACK)) {
                    list.set(3, slot);
                } else if (slotName.equals(SLOT_TAIL)) {
                    list.set(4, slot);
                }
            }

            AvatarOfflineBundleSlot slotWithItems = null;

            for (AvatarOfflineBundleSlot slot : list) {
                // Availability is looked up by the bundle's original name, which is how
                // populateSlotsAvailability stored it.
                if (slot != null && slotsAvailability.get(slot.name)) {
                    for (AvatarOfflineBundleItem item : avatarOfflineBundleBody.items) {
                        if (item.slotId == slot.id && !item.hidden) {
                            slotWithItems = slot;
                            break;
                        }
                    }
                    if (slotWithItems != null) {
                        break;
                    }
                }
            }

            if (slotWithItems != null) {
                // Emits the slot name as written in the bundle, not the lower-cased constant.
                selectSlot.onNext(slotWithItems.name);
            }
        }
    }

    /**
     * Finds the bundle slot whose lower-cased name equals the current slot and publishes its
     * non-hidden items in bundle order, then loads their icons. An unavailable slot, an unmatched
     * name or no chosen slot leaves the id at 0, and nothing is published.
     */
    private void propagateItems() {
        if (avatarOfflineBundleBody != null) {
            long slotId = 0;

            for (AvatarOfflineBundleSlot slot : avatarOfflineBundleBody.slots) {
                if (slot.name.toLowerCase(Locale.ROOT).equals(this.slot)) {
                    if (slotsAvailability.get(slot.name)) {
                        slotId = slot.id;
                    }
                    // Stops at the first name match, even when that slot is unavailable.
                    break;
                }
            }

            if (slotId != 0) {
                List<AvatarOfflineBundleItem> list = new ArrayList<>();

                for (AvatarOfflineBundleItem item : avatarOfflineBundleBody.items) {
                    if (item.slotId == slotId && !item.hidden) {
                        list.add(item);
                    }
                }

                items.onNext(list);
                populateAssets(list);
            }
        }
    }

    /**
     * Builds one local asset load per item from the bundle's content URL and the item's asset id,
     * and records each loaded bitmap under its item id. Maybe.concat subscribes to each load only
     * after the previous one ends, so the map is filled one entry at a time.
     */
    private void populateAssets(List<AvatarOfflineBundleItem> avatarOfflineBundleItems) {
        List<Maybe<Bitmap>> list = new ArrayList<>();
        final Map<Long, Bitmap> groupIcons = new HashMap<>();

        for (final AvatarOfflineBundleItem avatarOfflineBundleItem : avatarOfflineBundleItems) {
            list.add(assetsObservable.fetchLocalAsset(AvatarOfflineBundles.getOfflinePath(avatarOfflineBundle.contentUrl, avatarOfflineBundleItem.assetId))
                    .doOnSuccess(new Consumer<Bitmap>() {
                        @Override
                        public void accept(final Bitmap bitmap) {
                            groupIcons.put(avatarOfflineBundleItem.id, bitmap);
                        }
                    })
            );
        }

        subscription(
                Maybe.concat(list).toList()
                        .subscribe(new Consumer<List<Bitmap>>() {
                                       @Override
                                       public void accept(final List<Bitmap> bitmaps) {
                                           if (bitmaps.contains(null)) {
                                               messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                                   put("message", new ParameterizedMessage(R.string.avatar_assets_load_failed_message));
                                                   put("label", new ParameterizedMessage(R.string.avatar_assets_load_failed_label));
                                               }});
                                               state.onNext("error");
                                           } else {
                                               icons.onNext(groupIcons);
                                           }
                                       }
                                   },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                            put("message", new ParameterizedMessage(R.string.avatar_assets_load_failed_message));
                                            put("label", new ParameterizedMessage(R.string.avatar_assets_load_failed_label));
                                        }});
                                        state.onNext("error");
                                    }
                                }
                        )
        );
    }

    /**
     * After a successful purchase, the item is worn at once, using the same online or offline
     * choice as wear(), and the screen is refreshed from the purchase result; the wear result then
     * refreshes it again. The wear call goes straight to the private method, so busy is not
     * checked again. purchaseStatus reports the outcome in both cases.
     */
    private void purchaseOffline(final long itemId) {
        subscription(
                userAvatarInteractionObservable.purchaseOffline(user, itemId)
                        .subscribe(new Consumer<UserAvatarInteraction>() {
                                       @Override
                                       public void accept(final UserAvatarInteraction userAvatarInteraction) {
                                           if (!userAvatarInteraction.success) {
                                               error();
                                           } else {
                                               if (!shallSynchronize && isOnline()) {
                                                   wearOnline(itemId);
                                               } else {
                                                   wearOffline(itemId);
                                               }

                                               refreshAfterInteraction(userAvatarInteraction);
                                           }
                                           purchaseStatus.onNext(userAvatarInteraction.success);
                                       }
                                   },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        error();
                                        purchaseStatus.onNext(false);
                                    }
                                }
                        )
        );
    }

    /**
     * An unsuccessful or failed online purchase retries the same item offline, which then emits
     * purchaseStatus. An online success refreshes the screen without wearing the item, unlike the
     * offline path.
     */
    private void purchaseOnline(final long itemId) {
        subscription(
                userAvatarInteractionObservable.purchaseOnline(user, itemId)
                        .subscribe(new Consumer<UserAvatarInteraction>() {
                                       @Override
                                       public void accept(final UserAvatarInteraction userAvatarInteraction) {
                                           if (!userAvatarInteraction.success) {
                                               purchaseOffline(itemId);
                                           } else {
                                               refreshAfterInteraction(userAvatarInteraction);
                                               purchaseStatus.onNext(userAvatarInteraction.success);
                                           }
                                       }
                                   },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        purchaseOffline(itemId);
                                    }
                                }
                        )
        );
    }

    /**
     * A failure shows the wear message and releases busy through error(); a success releases it
     * through refreshAfterInteraction.
     */
    private void wearOffline(final long itemId) {
        subscription(
                userAvatarInteractionObservable.wearOffline(user, itemId)
                        .subscribe(new Consumer<UserAvatarInteraction>() {
                                       @Override
                                       public void accept(final UserAvatarInteraction userAvatarInteraction) {
                                           if (!userAvatarInteraction.success) {
                                               messages.top.error.onNext(new ParameterizedMessage(R.string.avatar_wear_failed));
                                               error();
                                           } else {
                                               refreshAfterInteraction(userAvatarInteraction);
                                           }
                                       }
                                   },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        messages.top.error.onNext(new ParameterizedMessage(R.string.avatar_wear_failed));
                                        error();
                                    }
                                }
                        )
        );
    }

    /**
     * Any unsuccessful or failed online wear falls back to wearOffline for the same item.
     */
    private void wearOnline(final long itemId) {
        subscription(
                userAvatarInteractionObservable.wearOnline(user, itemId)
                        .subscribe(new Consumer<UserAvatarInteraction>() {
                                       @Override
                                       public void accept(final UserAvatarInteraction userAvatarInteraction) {
                                           if (!userAvatarInteraction.success) {
                                               wearOffline(itemId);
                                           } else {
                                               refreshAfterInteraction(userAvatarInteraction);
                                           }
                                       }
                                   },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        wearOffline(itemId);
                                    }
                                }
                        )
        );
    }

    /**
     * Mirrors wearOffline with the undress message: error() releases busy on failure, and
     * refreshAfterInteraction releases it on success.
     */
    private void undressOffline(final long itemId) {
        subscription(
                userAvatarInteractionObservable.undressOffline(user, itemId)
                        .subscribe(new Consumer<UserAvatarInteraction>() {
                                       @Override
                                       public void accept(final UserAvatarInteraction userAvatarInteraction) {
                                           if (!userAvatarInteraction.success) {
                                               messages.top.error.onNext(new ParameterizedMessage(R.string.avatar_undress_failed));
                                               error();
                                           } else {
                                               refreshAfterInteraction(userAvatarInteraction);
                                           }
                                       }
                                   },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        messages.top.error.onNext(new ParameterizedMessage(R.string.avatar_undress_failed));
                                        error();
                                    }
                                }
                        )
        );
    }

    /**
     * Any unsuccessful or failed online undress falls back to undressOffline for the same item.
     */
    private void undressOnline(final long itemId) {
        subscription(
                userAvatarInteractionObservable.undressOnline(user, itemId)
                        .subscribe(new Consumer<UserAvatarInteraction>() {
                                       @Override
                                       public void accept(final UserAvatarInteraction userAvatarInteraction) {
                                           if (!userAvatarInteraction.success) {
                                               undressOffline(itemId);
                                           } else {
                                               refreshAfterInteraction(userAvatarInteraction);
                                           }
                                       }
                                   },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        undressOffline(itemId);
                                    }
                                }
                        )
        );
    }

    /**
     * Rebuilds availability from scratch: every bundle slot starts as available, then any slot
     * holding a dressed item marked hidden becomes unavailable. For example, a hidden dressed item
     * whose slot id maps to "Face" gives "Face" false. Each dressed item's slot id must belong to
     * the body's slots, because the looked-up Boolean is unboxed.
     */
    private void populateSlotsAvailability() {
        if (userAvatar != null && avatarOfflineBundleBody != null) {
            slotsAvailability.clear();

            Map<Long, String> slots = new HashMap<>();

            for (AvatarOfflineBundleSlot slot : avatarOfflineBundleBody.slots) {
                slots.put(slot.id, slot.name);
                slotsAvailability.put(slot.name, true);
            }

            for (AvatarOfflineBundleItem item : userAvatar.dressed) {
                String slotName = slots.get(item.slotId);

                if (slotsAvailability.get(slotName) && item.hidden) {
                    slotsAvailability.put(slotName, false);
                }
            }

            // Publishes the same map instance that later calls clear and refill.
            slotsAvailable.onNext(slotsAvailability);
        }
    }

    /**
     * Shows an update offer with an action label only when an update is available; no update or an
     * error shows nothing.
     */
    private void checkForUpdates() {
        if (!checkedForUpdates) {
            checkedForUpdates = true;
            subscription(
                    avatarOfflineBundleObservable.checkAvatarOfflineBundleUpdateAvailable(user)
                            .subscribe(new Consumer<Boolean>() {
                                           @Override
                                           public void accept(final Boolean updateAvailable) {
                                               if (updateAvailable) {
                                                   messages.top.imply.onNext(new HashMap<String, ParameterizedMessage>() {{
                                                       put("message", new ParameterizedMessage(R.string.avatar_bundle_update_available_message));
                                                       put("label", new ParameterizedMessage(R.string.avatar_bundle_update_available_label));
                                                   }});
                                               }

                                           }
                                       },
                                    new Consumer<Throwable>() {
                                        @Override
                                        public void accept(final Throwable throwable) {

                                        }
                                    }
                            )
            );
        }
    }

    /**
     * Acts as the single busy lock. It returns false with no side effects while busy; otherwise it
     * takes the lock, emits "loading" and returns true, and the caller must then reach ready() or
     * error() to release it.
     */
    private boolean loading() {
        if (busy) {
            return false;
        } else {
            busy = true;
            state.onNext("loading");
            return true;
        }
    }

    private void ready() {
        busy = false;
        state.onNext("ready");
    }

    private void error() {
        busy = false;
        state.onNext("error");
    }

    /**
     * true starts syncAvatarOnline, which still needs the busy lock; false only clears the pending
     * flag so interactions can go online again.
     */
    private void propagateShallSync(boolean value) {
        shallSynchronize = value;
        if (shallSynchronize) {
            syncAvatarOnline();
        }
    }
}
