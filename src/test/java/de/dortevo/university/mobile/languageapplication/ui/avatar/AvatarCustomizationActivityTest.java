/*
 * Checks the avatar shop with a student who chose course 1. In the first test the backend records
 * a full score for lesson 111, the coins badge on the home screen opens the shop, and "Blue hat"
 * is bought through the confirmation dialog. The backend then lists item 102 as purchased and
 * leaves a balance of 2. In the second test, without a score, the same steps leave nothing
 * purchased.
 */
package de.dortevo.university.mobile.languageapplication.ui.avatar;

import android.app.Activity;
import android.app.Dialog;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The coins of the home screen open the avatar shop; the money a lesson earned buys an item. */
public class AvatarCustomizationActivityTest extends StudentTestCase {
    @Test
    public void theMoneyOfALessonBuysAHat() {
        chooseCourse(1);
        // A full score, 1.0, on content unit 111 is what gives the account money to spend.
        backend.addScore(user.username, 111, 1.0);
        Activity main = start(MainActivity.class, intent(MainActivity.class), 3);
        main.findViewById(R.id.topMenuCoinsBadgeView).performClick();
        idle(1);
        // The shop is started from the intent the badge click issued, so the test follows the real
        // path from the home screen.
        Activity shop = start(AvatarCustomizationActivity.class, opened(main), 3);
        click(shop, "Blue hat");
        // Confirms the dialog that the item click opened.
        buy();
        // The purchase reaches the backend after the click, so item 102 is polled for up to 30.
        assertTrue(until(30, () -> backend.account(user.username).purchased.contains(102L)));
        // A delta of 0 demands a remaining balance of exactly 2.
        assertEquals(2, backend.account(user.username).balance, 0);
    }

    @Test
    public void withoutMoneyNothingIsBought() {
        chooseCourse(1);
        Activity shop = start(AvatarCustomizationActivity.class, intent(AvatarCustomizationActivity.class), 3);
        click(shop, "Blue hat");
        buy();
        // With no score the account has nothing to spend, so no purchase is recorded.
        assertTrue(backend.account(user.username).purchased.isEmpty());
    }

    private static void buy() {
        // The latest dialog is the purchase confirmation opened by the item click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.approveButton).performClick();
        // Idling lets the confirmed purchase run before the caller checks the backend.
        idle(2);
    }
}
