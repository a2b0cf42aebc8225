/*
 * Buys and wears avatar items through UserAvatarInteractionObservable for a freshly registered
 * anonymous user whose backend balance is set to 4. Both tests install the avatar offline bundle
 * first and require that install to report true. An online purchase lowers the balance and lists
 * the item as purchased, wearing it lists it as dressed, and an offline purchase of a dearer item
 * is refused while the backend balance stays unchanged.
 */
package de.dortevo.university.mobile.languageapplication.observable.useravatar;

import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarInteraction;
import de.dortevo.university.mobile.languageapplication.observable.avatarofflinebundle.AvatarOfflineBundleObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Dress the avatar: AvatarCustomization buys items with virtual money and wears them. */
public class UserAvatarInteractionObservableTest extends ApiTestCase {

    @Test
    public void buysAnItemItCanPayForAndWearsIt() {
        User user = await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
        backend.account(user.username).balance = 4;
        assertTrue(await(Fi.get(AvatarOfflineBundleObservable.class).installAvatarOfflineBundle(user)));
        UserAvatarInteractionObservable interaction = Fi.get(UserAvatarInteractionObservable.class);

        // Item 102 leaves 1 of the balance of 4, so in this setup it costs 3.
        UserAvatarInteraction bought = await(interaction.purchaseOnline(user, 102));
        assertTrue(bought.success);
        assertEquals(1, bought.virtualMoney.value, 0.001);
        assertEquals(Collections.singletonList("Blue hat"), names(bought.userAvatar.purchased));

        UserAvatarInteraction worn = await(interaction.wearOnline(user, 102));
        assertEquals(Collections.singletonList("Blue hat"), names(worn.userAvatar.dressed));
    }

    @Test
    public void refusesAnItemTooDearForTheBalance() {
        User user = await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
        backend.account(user.username).balance = 4;
        assertTrue(await(Fi.get(AvatarOfflineBundleObservable.class).installAvatarOfflineBundle(user)));

        // Item 103 is expected to cost more than 4; the offline purchase fails and the backend
        // balance is still 4 afterwards.
        UserAvatarInteraction offline = await(Fi.get(UserAvatarInteractionObservable.class).purchaseOffline(user, 103));
        assertFalse(offline.success);
        assertEquals(4, backend.account(user.username).balance, 0.001);
    }

    /**
     * Turns items into their names, in list order, so results compare as plain string lists.
     */
    private static List<String> names(List<AvatarOfflineBundleItem> items) {
        List<String> names = new ArrayList<>();
        for (AvatarOfflineBundleItem item : items) names.add(item.name);
        return names;
    }
}
