package de.dortevo.university.mobile.languageapplication.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.AppTestCase;
import io.reactivex.rxjava3.core.Maybe;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

/**
 * For tests of the jobs that talk to the cloud API (the backend stand-in): the device reports Wi-Fi with internet.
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
}
