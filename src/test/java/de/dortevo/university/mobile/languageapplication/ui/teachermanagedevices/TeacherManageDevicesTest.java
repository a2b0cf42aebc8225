/*
 * Tests the teacher's device-management screen in Robolectric, with Wi-Fi Direct replaced by
 * ShadowWifiDirect. Each test signs in a teacher and opens the screen through the teacher centre's
 * tile. It then drives the screen's sync wizard page by page, and the rows of the trusted-device
 * list, answering each confirmation dialog. The setup stores one trusted tablet before every test,
 * so both tests start with at least that device in the list. The helpers share one pattern: click,
 * then idle or poll with until, because the screen updates on later frames.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.View;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.user.subject.UserSubjectObservable;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import java.io.File;
import java.nio.file.Files;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshWhitelist;
import de.dortevo.university.mobile.languageapplication.mesh.ShadowWifiDirect;
import de.dortevo.university.mobile.languageapplication.observable.mesh.MeshObservable;
import de.dortevo.university.mobile.languageapplication.ui.signin.AccountTestCase;
import de.dortevo.university.mobile.languageapplication.ui.teachermain.TeacherMainActivity;
import java.util.List;
import org.jalvavo.instancefactory.Fi;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The teacher's "manage devices" screen, opened from the teacher centre: trusted devices, the wizard, the sync's start. */
@Config(shadows = ShadowWifiDirect.class)
public class TeacherManageDevicesTest extends AccountTestCase {
    /**
     * MAC address of the tablet that setUp marks as trusted; the first test also reports it as a
     * Wi-Fi Direct peer.
     */
    private static final String TABLET = "02:00:00:00:00:77";
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void trustedTablet() {
        // Grants the Wi-Fi Direct and location permissions up front, so the screen can read peers
        // without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_COARSE_LOCATION);
        // await blocks until the store completes, so the trusted tablet is in place before any
        // screen reads the list.
        await(Fi.get(MeshObservable.class).storeWhitelisted(List.of(new MeshWhitelist(TABLET, "tablet 7"))));
    }

    /** The teacher centre's "manage devices" tile opens the screen (the centre sets no extras). */
    private TeacherManageDevicesActivity open(boolean downloadedChapter) throws Exception {
        User teacher = signIn("tina", "secret123", "TEACHER");
        // With a downloaded chapter, each lesson's offline asset is a 512-byte file, so the two
        // lessons add up to 1024 bytes.
        if (downloadedChapter) { // the teacher has picked course 1 and downloaded its chapter 11 (two lessons) for offline use
            await(Fi.get(UserSubjectObservable.class).selectSubject(teacher, 1L));
            for (ContentUnit lesson : await(Fi.get(ChapterObservable.class).fetch(11)).contentUnits) {
                // The file is written at the path Assets.offlineAssetPath derives from the
                // lesson's zipped content URL, which the screen's local-files list can then show.
                Files.write(new File(app.getFilesDir(), Assets.offlineAssetPath(lesson.zippedContentUrl)).toPath(), new byte[512]);
            }
        }
        // Starts the teacher centre with an empty intent, so the manage-devices screen receives no
        // extras.
        TeacherMainActivity centre = start(TeacherMainActivity.class, new Intent(), 2);
        centre.findViewById(R.id.manageDevices).performClick();
        // Takes the intent the centre's click started and checks it targets the manage-devices
        // activity before opening that activity with it.
        Intent next = started(centre, 2);
        assertEquals(TeacherManageDevicesActivity.class.getName(), target(next));
        return open(TeacherManageDevicesActivity.class, next, 1).get();
    }

    /**
     * Waits up to 30 poll rounds for a dialog to be showing, presses its positive button, then
     * idles one frame so the resulting state change is applied.
     */
    private static void confirm() {
        // Fails the test if no dialog appears; clicking without this check would throw on a null
        // dialog.
        assertTrue(until(30, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
    }

    /**
     * Clicks a button inside the wizard, which lives in the coordinator view; the button is looked
     * up inside that view, not the whole screen.
     */
    private static void wizard(TeacherManageDevicesActivity screen, int button) {
        View pager = screen.findViewById(R.id.coordinator);
        assertTrue(until(30, () -> pager.findViewById(button) != null)); // the pager binds its page on a later frame
        pager.findViewById(button).performClick();
        idle(1);
    }

    /** Welcome, flush local files (on), partial sync, finish: "start", confirmed. */
    private static void walkTheWizard(TeacherManageDevicesActivity screen, boolean fromTheStart) {
        // The first three steps pass the welcome page, accept flushing local files and move to the
        // partial-sync page; a caller already on that page skips them.
        if (fromTheStart) {
            wizard(screen, R.id.goButton);
            wizard(screen, R.id.acceptBoxSendFlush);
            wizard(screen, R.id.gotoPage3ButtonNext);
        }
        wizard(screen, R.id.nextButton);
        wizard(screen, R.id.startButton);
        // Pressing start hides the wizard before the confirmation dialog, so the coordinator must
        // be GONE here.
        assertEquals(View.GONE, screen.findViewById(R.id.coordinator).getVisibility());
        confirm();
    }

    /** The row's button (remove or skip) of the device with this name, scrolled to as a user scrolls, then confirmed. */
    private static void row(TeacherManageDevicesActivity screen, String name, int button) {
        // Scans the list position by position, because a RecyclerView binds only rows near the
        // visible area.
        RecyclerView list = screen.findViewById(R.id.deviceListRecyclerView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling to the position and idling lays out its row; without it
            // findViewHolderForAdapterPosition can return null for a row off screen.
            list.scrollToPosition(i);
            idle(1);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (name.contentEquals(((TextView) row.findViewById(R.id.title)).getText())) {
                row.findViewById(button).performClick();
                idle(1);
                confirm();
                return;
            }
        }
        // Reports every text on the screen when no row has the name, so the failure shows what was
        // listed.
        throw new AssertionError("no row " + name + " in " + Screen.read(screen));
    }

    @Test
    public void theWizardStartsCollectingFromTheTrustedDevices() throws Exception {
        WifiP2pDevice tablet = new WifiP2pDevice();
        tablet.deviceAddress = TABLET;
        tablet.deviceName = "tablet 7";
        // Registers the tablet as a peer without a TXT record; the screen learns of it only after
        // the peers-changed broadcast below.
        ShadowWifiDirect.addPeer(tablet, null);
        TeacherManageDevicesActivity screen = open(true);
        // The tablet is trusted but not yet reported in range, so the screen shows it as offline,
        // and the wizard is still closed.
        assertTrue(Screen.read(screen).containsAll(List.of("tablet 7", text(R.string.teacher_manage_devices_some_devices_offline))));
        assertFalse(Screen.read(screen).contains(text(R.string.teacher_manage_devices_wizard_welcome_text)));
        app.sendBroadcast(new Intent(android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)); // the tablet comes in range
        assertTrue(until(30, () -> Screen.read(screen).contains(text(R.string.teacher_manage_devices_all_devices_online))));

        screen.findViewById(R.id.startButton).performClick();
        idle(1);
        assertTrue(Screen.read(screen).toString(), Screen.read(screen).contains(text(R.string.teacher_manage_devices_wizard_welcome_text)));
        wizard(screen, R.id.goButton);
        wizard(screen, R.id.acceptBoxSendFlush);
        wizard(screen, R.id.gotoPage3ButtonNext);
        RecyclerView files = screen.findViewById(R.id.localFilesRecyclerView);
        assertTrue(until(30, () -> files.getAdapter().getItemCount() == 2)); // the course and its chapter
        // Clicks the second item of the two-entry list, which the previous comment calls the
        // chapter, to choose it for the partial sync.
        files.getChildAt(1).performClick();
        idle(1);
        // The expected status is built from 2 and a size of 1024 bytes, which matches the two
        // 512-byte lesson files that open wrote.
        assertEquals(String.format(text(R.string.teacher_manage_devices_wizard_partial_sync_status), 2, Assets.humanReadableFileSize(1024)),
                ((TextView) screen.findViewById(R.id.statusTextView)).getText().toString());
        walkTheWizard(screen, false);
        // After the confirmed start, a toast reports that the mesh moved to its next state, and
        // the status button then reads "collecting".
        assertEquals(text(R.string.mesh_advanced_to_next_state), ShadowToast.getTextOfLatestToast());
        assertTrue(until(30, () -> Screen.read(screen).contains("[button] " + text(R.string.teacher_manage_devices_status_collecting))));

        // The status button opens a scrollable status view.
        screen.findViewById(R.id.statusButton).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.statusScrollView).getVisibility());
    }

    @Test
    public void aRemovedDeviceIsNoLongerTrustedAndSkippingTheLastAbsentOneMovesTheSyncOn() throws Exception {
        // Stores a second tablet beside tablet 7 from setUp. After tablet 8 is removed, tablet 7
        // is the only entry left, which also shows that storing adds to the whitelist rather than
        // replacing it.
        await(Fi.get(MeshObservable.class).storeWhitelisted(List.of(new MeshWhitelist("02:00:00:00:00:78", "tablet 8"))));
        TeacherManageDevicesActivity screen = open(false);
        row(screen, "tablet 8", R.id.removeButton);
        assertEquals(text(R.string.teacher_mesh_whitelist_confirm_removed), ShadowToast.getTextOfLatestToast());
        // The removal reaches the list asynchronously, so the test polls until one row remains.
        assertTrue(until(30, () -> ((RecyclerView) screen.findViewById(R.id.deviceListRecyclerView)).getAdapter().getItemCount() == 1));
        List<MeshWhitelist> trusted = await(Fi.get(MeshObservable.class).fetchWhitelisted());
        assertEquals(1, trusted.size());
        assertEquals(TABLET, trusted.get(0).macAddress);

        screen.findViewById(R.id.startButton).performClick(); // tablet 7 is not in range: start anyway
        idle(1);
        // Because tablet 7 is absent, pressing start first asks to go on without it; that dialog
        // is confirmed before the wizard opens.
        confirm();
        walkTheWizard(screen, true);
        assertTrue(until(30, () -> Screen.read(screen).contains("[button] " + text(R.string.teacher_manage_devices_status_collecting))));
        // Skipping tablet 7, the only trusted device left and not in range, leaves none to wait
        // for, so the status moves to "propagating".
        row(screen, "tablet 7", R.id.skipButton);
        assertTrue(until(30, () -> Screen.read(screen).contains("[button] " + text(R.string.teacher_manage_devices_status_propagating))));
    }
}
