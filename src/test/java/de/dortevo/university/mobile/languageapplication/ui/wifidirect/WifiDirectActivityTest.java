/*
 * Tests the Wi-Fi Direct transfer screen in receive mode, with the shadowed Wi-Fi Direct layer
 * where groups meet on 127.0.0.1. sender registers a teacher tablet as a peer, receive builds the
 * intent for receive mode, and listening finds out whether port 8988 on loopback is taken. One
 * test checks that the transfer port can be reached from the group's address and not from another
 * loopback address; the other destroys the screen while it is still waiting for the peer and
 * checks that no thread running view model code is left.
 */
package de.dortevo.university.mobile.languageapplication.ui.wifidirect;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.mesh.ShadowWifiDirect;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Wi-Fi Direct transfer screen. Wi-Fi Direct is ShadowWifiDirect, whose groups meet on 127.0.0.1.
 */
@Config(shadows = ShadowWifiDirect.class)
public class WifiDirectActivityTest extends AppTestCase {
    private static final int PORT = 8988; // the screen's transfer port

    /**
     * Registers the peer with the shadow before the screen asks to connect, so
     * onRequestConnectionToDevice can find it.
     */
    private static WifiP2pDevice sender() {
        WifiP2pDevice sender = new WifiP2pDevice();
        sender.deviceAddress = "02:00:00:00:00:09";
        sender.deviceName = "teacher tablet";
        ShadowWifiDirect.addPeer(sender, null);
        return sender;
    }

    private static Intent receive() {
        return new Intent(ApplicationProvider.getApplicationContext(), WifiDirectActivity.class)
                .putExtra(WifiDirectActivity.ACTION, WifiDirectActivity.RECEIVE);
    }

    /**
     * Binding a socket to the port is used as the probe: if it succeeds, nothing is listening and
     * the probe socket is closed at once; any IOException, including one from a busy port, counts
     * as listening.
     */
    private static boolean listening() {
        try (ServerSocket probe = new ServerSocket(PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @Test
    public void whileReceivingOnlyTheGroupReachesTheTransferPort() throws Exception {
        WifiP2pDevice sender = sender();
        WifiDirectActivity receiver = open(WifiDirectActivity.class, receive(), 1).get();

        receiver.onRequestConnectionToDevice(sender); // the group forms with the receiving device as its owner
        // The screen starts listening only some time after the group forms, so the test polls the
        // port.
        assertTrue(until(30, WifiDirectActivityTest::listening));
        try (Socket outside = new Socket()) {
            // A host outside the group is refused with ConnectException; any other failure, such
            // as a timeout, is not caught and fails the test on its own.
            outside.connect(new InetSocketAddress("127.0.0.2", PORT), 1000);
            fail("a host outside the group reached the transfer port");
        } catch (ConnectException expected) {
        }
        new Socket("127.0.0.1", PORT).close(); // the group's peer does
    }

    @Test
    public void leavingBeforeThePeerConnectsEndsTheWaitQuietly() {
        WifiP2pDevice sender = sender();
        // The activity is built with a controller instead of open, so the test can drive its
        // pause, stop and destroy steps by hand.
        ActivityController<WifiDirectActivity> receiver = Robolectric.buildActivity(WifiDirectActivity.class, receive()).setup();
        receiver.get().onRequestConnectionToDevice(sender);
        assertTrue(until(30, WifiDirectActivityTest::listening));

        receiver.pause().stop().destroy(); // the user leaves; an error of the ended wait would fail the test's end
        // The wait is over when no live thread's stack trace still contains the view model's class
        // name, which means the receiving wait has ended instead of hanging on.
        assertTrue(until(30, () -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.toString(stack).contains(WifiDirectViewModel.class.getName()))));
    }
}
