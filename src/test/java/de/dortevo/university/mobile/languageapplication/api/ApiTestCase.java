package de.dortevo.university.mobile.languageapplication.api;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import de.dortevo.university.mobile.languageapplication.ui.document.DocumentActivity;
import io.reactivex.rxjava3.core.Maybe;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * For tests that talk to the cloud API (the backend stand-in): the device reports Wi-Fi with internet.
 */
public abstract class ApiTestCase extends AppTestCase {
    @Before
    public void online() {
        ConnectivityManager connectivity = (ConnectivityManager) ApplicationProvider.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** What the observable emits (null when it completes empty), waiting at most 10 s. */
    protected static <T> T await(Maybe<T> maybe) {
        return maybe.timeout(10, TimeUnit.SECONDS).blockingGet();
    }

    /** The document screen opened with the intent: the PDF it hands to the device's PDF viewer, as the viewer reads it. */
    protected static String pdfShown(Intent document) throws IOException {
        DocumentActivity screen = start(DocumentActivity.class, document, 1);
        until(30, () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        // the app's FileProvider maps content://…/files/<name> to its files folder
        return new String(Files.readAllBytes(new File(screen.getFilesDir(), viewer.getData().getLastPathSegment()).toPath()), StandardCharsets.US_ASCII);
    }
}
