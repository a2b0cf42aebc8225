package de.dortevo.university.mobile.languageapplication.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.testing.WorkManagerTestInitHelper;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;

import org.jalvavo.instancefactory.Fi;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/** The device state the background tests start from: a network of the given kind, and a user signed in with a password. */
public final class OnlineUser {
    private OnlineUser() {}

    public static void network(final int transport) {
        Context context = ApplicationProvider.getApplicationContext();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Also sets up WorkManager's test instance: the app's start queues the coach reminder once a user is signed in. */
    public static User signIn(final Backend backend) {
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext());
        network(NetworkCapabilities.TRANSPORT_WIFI);
        backend.addUser("anna", "secret1", "anna@example.org");
        return Fi.get(UserAuthenticationObservable.class).loginPersonal("anna", "secret1").blockingGet();
    }
}
