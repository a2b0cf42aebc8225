/*
 * Builds a user's avatar image for a given body type by loading a base asset and drawing each
 * dressed item's layer over it. The result is cached per user and type. fetchBitmap serves a
 * cached bitmap while it is not recycled, and otherwise runs fetchUserAvatar. That method chains
 * the offline bundle, the matching body, the local user avatar and the asset loads, passing values
 * between its lambdas through per-call AtomicReferences. The clearCache overloads drop every
 * entry, one user's entries, or a single user-and-type entry.
 */
package de.dortevo.university.mobile.languageapplication.observable.useravatar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBody;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleSlot;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;
import de.dortevo.university.mobile.languageapplication.data.tools.AvatarOfflineBundles;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.avatarofflinebundle.AvatarOfflineBundleObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.UserAvatarImageUndefinedException;

import io.reactivex.rxjava3.core.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class UserAvatarComposerObservable {
    /**
     * Keyed by generateKey. It is a synchronized map because the composing chains may put entries
     * from other threads.
     */
    private final Map<String, Bitmap> cache;
    private final UserAvatarObservable userAvatarObservable;
    private final AvatarOfflineBundleObservable avatarOfflineBundleObservable;
    private final AssetsObservable assetsObservable;

    public UserAvatarComposerObservable(final UserAvatarObservable userAvatarObservable,
                                        final AvatarOfflineBundleObservable avatarOfflineBundleObservable,
                                        final AssetsObservable assetsObservable) {
        this.userAvatarObservable = userAvatarObservable;
        this.avatarOfflineBundleObservable = avatarOfflineBundleObservable;
        this.assetsObservable = assetsObservable;
        this.cache = Collections.synchronizedMap(new HashMap<>());
    }

    public UserAvatarComposerObservable() {
        this(Fi.get(UserAvatarObservable.class), Fi.get(AvatarOfflineBundleObservable.class), Fi.get(AssetsObservable.class));
    }

    /**
     * The file name comes from the username, not the id, so a username "u1" gives
     * "u1-qr-code.jpeg".
     */
    public String generateUserQrCodeFile(final User user) {
        return user.username + "-qr-code.jpeg";
    }

    public void clearCache() {
        cache.clear();
    }

    public void clearCache(final User user) {
        // Iterating the key set of a synchronized map must hold the map's lock, and removeIf
        // iterates it. The trailing "_" keeps user 42 ("42_") from also clearing user 420
        // ("420_...").
        synchronized (cache) {
            cache.keySet().removeIf(s -> s.startsWith(user.userId + "_"));
        }
    }

    public void clearCache(final User user, final String type) {
        String key = generateKey(user, type);
        if (cache.containsKey(key)) {
            cache.remove(key);
        }
    }

    public Maybe<Bitmap> fetchBitmap(final User user, final String type) {
        String key = generateKey(user, type);
        Bitmap cached = cache.get(key);
        // A recycled bitmap can no longer be drawn, so it counts as a cache miss and the image is
        // composed again.
        if (cached != null && !cached.isRecycled()) {
            return Maybe.just(cached);
        } else {
            return fetchUserAvatar(user, type);
        }
    }

    public Maybe<Bitmap> fetchUserAvatar(final User user, final String type) {
        AtomicReference<AvatarOfflineBundle> avatarOfflineBundleAtomicReference = new AtomicReference<>();
        AtomicReference<AvatarOfflineBundleBody> avatarOfflineBundleBodyAtomicReference = new AtomicReference<>();
        AtomicReference<UserAvatar> userAvatarAtomicReference = new AtomicReference<>();
        AtomicReference<Bitmap> bitmapAtomicReference = new AtomicReference<>();
        AtomicReference<Canvas> canvasAtomicReference = new AtomicReference<>();


        return avatarOfflineBundleObservable.fetchAvatarOfflineBundle(user).flatMap(avatarOfflineBundle -> {
            avatarOfflineBundleAtomicReference.set(avatarOfflineBundle);
            return avatarOfflineBundleObservable.fetchAvatarOfflineBundleBodies();
        }).flatMap(avatarOfflineBundleBodies -> {
            // Only the first body whose type matches is used. If none matches, the chain fails
            // with UserAvatarImageUndefinedException rather than completing empty.
            for (AvatarOfflineBundleBody avatarOfflineBundleBody : avatarOfflineBundleBodies) {
                if (avatarOfflineBundleBody.type.equals(type)) {
                    avatarOfflineBundleBodyAtomicReference.set(avatarOfflineBundleBody);
                    return userAvatarObservable.fetchLocalUserAvatar(user);
                }
            }
            return Maybe.error(new UserAvatarImageUndefinedException());
        }).flatMap(userAvatar -> {
            userAvatarAtomicReference.set(userAvatar);
            return assetsObservable.fetchLocalAsset(AvatarOfflineBundles.getOfflinePath(avatarOfflineBundleAtomicReference.get().contentUrl, avatarOfflineBundleBodyAtomicReference.get().assetId));
        }).flatMap(avatarBitmap -> {
            // The layers are painted straight into the loaded base bitmap. Android's Canvas
            // constructor requires that bitmap to be mutable.
            Canvas canvas = new Canvas(avatarBitmap);
            bitmapAtomicReference.set(avatarBitmap);
            canvasAtomicReference.set(canvas);


            UserAvatar userAvatar = userAvatarAtomicReference.get();
            AvatarOfflineBundle avatarOfflineBundle = avatarOfflineBundleAtomicReference.get();
            AvatarOfflineBundleBody avatarOfflineBundleBody = avatarOfflineBundleBodyAtomicReference.get();
            // dressed items ordered by the view order of their slot, so layers are drawn bottom to top
            Map<Integer, AvatarOfflineBundleItem> sortedItemsMap = new TreeMap<>();
            Map<Long, Integer> slotIdViewOrderItemMap = new HashMap<>();
            List<Maybe<Bitmap>> innerImagesLoaders = new ArrayList<>();

            // Maps each slot id to its view order. Dressed items whose slot is not listed in the
            // body are skipped by the check below.
            for (AvatarOfflineBundleSlot avatarOfflineBundleSlot : avatarOfflineBundleBody.slots) {
                slotIdViewOrderItemMap.put(avatarOfflineBundleSlot.id, avatarOfflineBundleSlot.viewOrder);
            }

            for (AvatarOfflineBundleItem dressedItem : userAvatar.dressed) {
                for (AvatarOfflineBundleItem bodyItem : avatarOfflineBundleBody.items) {
                    if (dressedItem.id == bodyItem.id && slotIdViewOrderItemMap.containsKey(bodyItem.slotId)) {
                        // Two items whose slots share a view order collide on one key, and the
                        // later one replaces the earlier.
                        sortedItemsMap.put(slotIdViewOrderItemMap.get(bodyItem.slotId), bodyItem);
                    }
                }
            }

            // TreeMap values come out in ascending view order. Slots with orders 2 and 1 yield the
            // order-1 item first, so it is drawn underneath.
            for (AvatarOfflineBundleItem avatarOfflineBundleItem : sortedItemsMap.values()) {
                innerImagesLoaders.add(assetsObservable.fetchLocalAsset(AvatarOfflineBundles.getOfflinePath(avatarOfflineBundle.contentUrl, avatarOfflineBundleItem.slotAssetId.longValue())));
            }

            // concat subscribes to the loads one after another and keeps their order. A load that
            // completes empty adds nothing, and no dressed items gives an empty list, leaving the
            // base image unchanged.
            return Maybe.concat(innerImagesLoaders).toList().toMaybe();
        }).flatMap(bitmaps -> {
            Canvas canvas = canvasAtomicReference.get();

            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();

            for (Bitmap bitmap : bitmaps) {
                // Each layer is scaled to cover the whole canvas, so the item assets are assumed
                // to share the base image's frame.
                canvas.drawBitmap(bitmap, null, new RectF(0, 0, canvasWidth, canvasHeight), null);
            }

            Bitmap bitmap = bitmapAtomicReference.get();

            cache.put(generateKey(user, type), bitmap);

            return Maybe.just(bitmap);
        });
    }

    private String generateKey(final User user, final String type) {
        // A user id 42 and type "AVATAR" give "42_AVATAR".
        return user.userId + "_" + type;
    }
}
