/*
 * Tests whitelisting by hand in Robolectric, with Wi-Fi Direct replaced by ShadowWifiDirect. The
 * test reaches the manual screen from the QR screen's button, reports a faked peer, adds it and
 * checks the store. It then removes the peer and confirms the dialog. Each step polls, because the
 * list and the whitelist update after clicks asynchronously.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshwhitelist;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshWhitelist;
import de.dortevo.university.mobile.languageapplication.mesh.ShadowWifiDirect;
import de.dortevo.university.mobile.languageapplication.observable.mesh.MeshObservable;
import de.dortevo.university.mobile.languageapplication.ui.teachermeshautowhitelist.TeacherMeshAutoWhitelistActivity;
import java.util.List;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Whitelisting by hand: a nearby device the teacher adds is trusted; a removed one is not. */
@Config(shadows = ShadowWifiDirect.class)
public class TeacherMeshWhitelistTest extends AppTestCase {
    private final Application app = ApplicationProvider.getApplicationContext();

    /** The row of the device with this name, scrolled to as a user scrolls; null while it is not listed. */
    private static View row(Activity screen, String name) {
        // Scrolls to each position before reading it, because only rows near the visible area have
        // a view holder.
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(1);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (name.contentEquals(((TextView) row.findViewById(R.id.title)).getText())) return row;
        }
        // Returning null lets callers poll with until while the device has not been listed yet.
        return null;
    }

    private static List<MeshWhitelist> trusted() {
        return Fi.get(MeshObservable.class).fetchWhitelisted().blockingGet();
    }

    @Test
    public void theTeacherAddsANearbyDeviceByHandAndRemovesItAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiP2pDevice tablet = new WifiP2pDevice();
        tablet.deviceAddress = "02:00:00:00:00:79";
        tablet.deviceName = "tablet 9";
        // The peer has no TXT record; the manual screen lists it from the system's peer report
        // alone.
        ShadowWifiDirect.addPeer(tablet, null);

        TeacherMeshAutoWhitelistActivity byQr = open(TeacherMeshAutoWhitelistActivity.class, new Intent(), 1).get();
        byQr.findViewById(R.id.manualWhitelist).performClick();
        idle(1);
        // Takes the intent started by the QR screen's manual button and checks it targets the
        // manual whitelist screen.
        Intent next = shadowOf(byQr).getNextStartedActivity();
        assertEquals(TeacherMeshWhitelistActivity.class.getName(), next.getComponent().getClassName());
        TeacherMeshWhitelistActivity screen = open(TeacherMeshWhitelistActivity.class, next, 1).get();
        // Only after this broadcast does the screen read the faked peer list.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)); // the system reports the devices in range
        assertTrue(until(30, () -> row(screen, "tablet 9") != null));

        row(screen, "tablet 9").findViewById(R.id.addButton).performClick();
        idle(1);
        assertEquals(ApplicationProvider.getApplicationContext().getString(R.string.teacher_mesh_whitelist_confirm_added), ShadowToast.getTextOfLatestToast());
        // The add is stored asynchronously, so the test polls until exactly one trusted device
        // exists.
        assertTrue(until(30, () -> trusted().size() == 1));
        assertEquals("tablet 9", trusted().get(0).name);
        // Once the device is trusted, its row shows the remove button.
        assertTrue(until(30, () -> row(screen, "tablet 9").findViewById(R.id.removeButton).getVisibility() == View.VISIBLE));

        row(screen, "tablet 9").findViewById(R.id.removeButton).performClick();
        idle(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(30, () -> trusted().isEmpty()));
    }
}
