package de.dortevo.university.mobile.languageapplication.api.cdn.local;

import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.LocalIpAddress;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * J22: the local content box is searched on the device's IPv4 networks (.254 down to .1, which no
 * test may sweep); on a device without an IPv4 network the search ends at once as not available,
 * and the splash goes on to the user.
 */
public class LocalCdnDiscovererTest extends AppTestCase {
    @Test
    public void withoutAnIpv4NetworkNoBoxIsAvailable() throws Exception {
        InetAddress ipv6 = InetAddress.getByName("::1");
        LocalCdnDiscoverer discoverer = new LocalCdnDiscoverer();
        List<String> progress = new CopyOnWriteArrayList<>();
        List<String> discovered = new CopyOnWriteArrayList<>();
        discoverer.getProgress().subscribe(progress::add);
        discoverer.getDiscovered().subscribe(discovered::add);

        discoverer.discover(List.of(new LocalIpAddress(NetworkInterface.getByInetAddress(ipv6), ipv6)));

        assertEquals(List.of(LocalCdnDiscoverer.NOT_AVAILABLE), progress);
        assertEquals(List.of(), discovered);
    }
}
