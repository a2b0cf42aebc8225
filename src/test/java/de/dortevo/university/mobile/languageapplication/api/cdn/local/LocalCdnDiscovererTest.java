package de.dortevo.university.mobile.languageapplication.api.cdn.local;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import androidx.test.core.app.ApplicationProvider;
import com.sun.net.httpserver.HttpServer;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.api.cdn.CdnRegister;
import de.dortevo.university.mobile.languageapplication.data.entity.LocalIpAddress;
import de.dortevo.university.mobile.languageapplication.management.SessionDataKeeperManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.PrivacyPreferenceManager;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.releaseapk.ReleaseApkObservable;
import de.dortevo.university.mobile.languageapplication.spot.ClassroomWifi;
import de.dortevo.university.mobile.languageapplication.ui.splashscreen.SplashScreenActivity;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jalvavo.instancefactory.Fi;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash finds a local content box by its verify.json; the box's options are forced and the course data (the methods) and the downloads (media, the release APK) go to the box. */
public class LocalCdnDiscovererTest extends AppTestCase {
    private HttpServer box;
    /**
     * Paths the box was asked for, in arrival order. The server's handler writes them off the test
     * thread, hence a copy-on-write list.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();

    @After
    public void stopBox() {
        // stop(0) closes the server without waiting for exchanges still in progress.
        if (box != null) box.stop(0);
        CdnRegister.unregisterUrlRedirectGenerator();
    }

    @Test
    public void theSplashFindsTheBoxThatForcesItsOptionsAndServesTheDownloads() throws Exception {
        ClassroomWifi.join(null); // the only IPv4 address is 127.0.0.1, so the box is probed at 127.0.0.254 first
        Context app = ApplicationProvider.getApplicationContext();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities ethernet = ShadowNetworkCapabilities.newInstance(); // wired: the app looks for a box
        shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(ethernet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ethernet);
        // blockingGet waits until the consent is stored, before the splash starts.
        Fi.get(PrivacyPreferenceManager.class).setConsent().blockingGet();
        String icon = "cache_files_assets_9801.png"; // the first method's icon, as the box keeps it
        String methods = LocalCdn.CONTENT + "/cached.requests/methods/all.json";
        // A mutable copy, since Map.of is immutable and more entries are put below.
        Map<String, String> files = new HashMap<>(Map.of(
                LocalCdn.VERIFY, "{\"options\":{\"language\":\"de\",\"subject\":1,\"download\":\"all\"}}",
                LocalCdn.CONTENT + "/" + icon, "icon from the box",
                LocalCdn.CONTENT + "/cached.requests/releaseapk/1.36.19.1.apk", "apk from the box"));
        // the box's copy of the backend's answers that the app asks for: the methods, their icons' assets, the release's version
        files.put(methods, fromBackend("/content/api/v1/methods"));
        // The release version the app asks for, copied from the backend's latest release answer.
        files.put(LocalCdn.CONTENT + "/cached.requests/releaseapk/version", fromBackend("/releases/latest"));
        // Three asset JSONs, ids 9801 to 9803, copied from the backend.
        for (int id = 9801; id <= 9803; id++) {
            files.put(LocalCdn.CONTENT + "/cached.requests/asset/" + id + ".json", fromBackend("/media/api/v1/assets/" + id));
        }
        box = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.254"), LocalCdn.PORT), 0);
        // Every path is answered from files: a mapped body gets 200, anything else gets 404 with
        // length -1, which sends no body.
        box.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] body = files.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(UTF_8);
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        box.start();
        // the box's first answer is its slowest: on a loaded machine it took longer than the 250 ms that the app waits (3 of 6 runs)
        new URL("http://127.0.0.254:" + LocalCdn.PORT + LocalCdn.VERIFY).openStream().close();
        // The warm-up request is forgotten, so asked holds only the app's requests.
        asked.clear();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(SplashScreenActivity.class, launch, 2);
        // Waits up to 30 s for the box's address to show.
        until(30, () -> Screen.read(splash).contains("127.0.0.254"));

        // The splash shows exactly these two lines.
        assertEquals(List.of("Local content server found", "127.0.0.254"), Screen.read(splash));
        SessionDataKeeperManager forced = Fi.get(SessionDataKeeperManager.class);
        // The verify.json options come back as the forced values, with subject 1 as the string
        // "1".
        assertEquals(List.of("de", "1", "all"),
                List.of(forced.getForcedApplicationLanguage(), forced.getForcedSubject(), forced.getForcedDownload()));
        // getFileStreamPath names a file in the app's files folder, under the box's name for the
        // icon.
        File stored = app.getFileStreamPath(icon);
        // asked is the failure message, so a failure shows what the box was asked.
        assertTrue(asked.toString(), until(30, stored::exists)); // its name came in the methods, asked of the box
        assertTrue(asked.toString(), asked.contains(methods));
        assertEquals("icon from the box", Files.readString(stored.toPath()));
        // the release to share: its version and the APK itself from the box
        String apk = Fi.get(ReleaseApkObservable.class).ensureLatestVersion().blockingGet();
        File shared = Fi.get(AssetsObservable.class).fetchLocalAssetAsFile(apk).blockingGet();
        assertEquals("apk from the box", new String(Files.readAllBytes(shared.toPath()), UTF_8));
    }

    /**
     * Reads the backend's answer at the path, so the box serves the same bytes.
     */
    private String fromBackend(String path) throws IOException {
        try (InputStream body = new URL(backend.getRootUrl() + path).openStream()) {
            return new String(body.readAllBytes(), UTF_8);
        }
    }

    @Test
    public void withoutAnIpv4NetworkNoBoxIsAvailable() throws Exception {
        // The IPv6 loopback, the only address handed to the discoverer.
        InetAddress ipv6 = InetAddress.getByName("::1");
        LocalCdnDiscoverer discoverer = new LocalCdnDiscoverer();
        List<String> progress = new CopyOnWriteArrayList<>();
        // Subscribing before discover catches every progress value.
        discoverer.getProgress().subscribe(progress::add);

        discoverer.discover(List.of(new LocalIpAddress(NetworkInterface.getByInetAddress(ipv6), ipv6)));

        // Exactly one progress value, NOT_AVAILABLE.
        assertEquals(List.of(LocalCdnDiscoverer.NOT_AVAILABLE), progress);
    }
}
