/*
 * Tests the teacher's list of discovered Wi-Fi Direct devices. It pushes device lists straight
 * into the view model's discovered subject and counts the adapter's rows after each frame. A later
 * list replaces the earlier one, so a device missing from it leaves the list.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshdiscover;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import androidx.recyclerview.widget.RecyclerView;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.mesh.ShadowWifiDirect;
import java.util.List;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** The teacher's list of Wi-Fi Direct devices in range. */
@Config(shadows = ShadowWifiDirect.class)
public class TeacherMeshDiscoverTest extends AppTestCase {

    private static WifiP2pDevice device(String address, String name) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        device.deviceName = name;
        return device;
    }

    @Test
    public void aDeviceThatWentAwayLeavesTheList() {
        TeacherMeshDiscoverActivity screen = open(TeacherMeshDiscoverActivity.class, new Intent(), 1).get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        WifiP2pDevice stays = device("02:00:00:00:00:72", "tablet 2");
        // The first emission has two devices, so the adapter shows two rows after one idle frame.
        screen.getViewModel().discovered.onNext(List.of(device("02:00:00:00:00:71", "tablet 1"), stays));
        idle(1);
        assertEquals(2, list.getAdapter().getItemCount());

        screen.getViewModel().discovered.onNext(List.of(stays)); // the next discovery finds only tablet 2
        idle(1);
        assertEquals(1, list.getAdapter().getItemCount());
        // The single remaining row holds the device that stayed, not the one that went away.
        assertEquals("tablet 2", ((DiscoveredListAdapter) list.getAdapter()).getItem(0).deviceName);
    }
}
