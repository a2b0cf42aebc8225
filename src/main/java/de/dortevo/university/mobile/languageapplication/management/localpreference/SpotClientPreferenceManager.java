/*
 * Keeps two client values in a preferences DataStore file named spot_data: the last authentication
 * token string and a network delay stored as a long. Reads take one snapshot on the IO scheduler
 * and fill in a default for a missing key, an empty string for the token and 2000 for the delay.
 * Writes go through updateDataAsync, and removing the token stores an empty string.
 * decreaseSpotNetworkDelay reads the delay, lowers it and stores the result. None of these chains
 * has an error fallback, so a failing read or write reaches the subscriber as an error.
 */
package de.dortevo.university.mobile.languageapplication.management.localpreference;

import android.content.Context;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;
import androidx.datastore.preferences.rxjava3.RxPreferenceDataStoreBuilder;
import androidx.datastore.rxjava3.RxDataStore;

import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;

import org.jalvavo.instancefactory.Fi;

public class SpotClientPreferenceManager {
    private static final String DATA_NAME = "spot_data";

    private static final String LAST_SPOT_USER_AUTH_TOKEN_KEY = "last_spot_user_auth_token";
    private static final String SPOT_DELAY = "spot_delay";

    private final WeakReference<Context> context;
    private final RxDataStore<Preferences> dataStore;

    public SpotClientPreferenceManager(final Context context) {
        super();

        this.context = new WeakReference<>(context);
        this.dataStore = new RxPreferenceDataStoreBuilder(context, DATA_NAME).build();
    }

    public SpotClientPreferenceManager() {
        this(Fi.get(ApplicationContext.class));
    }

    public void close() {
        dataStore.dispose();
        dataStore.shutdownComplete().blockingAwait();
    }

    public Maybe<String> getLastSpotUserAuthToken() {
        return dataStore.data()
                .map(preferences -> {
                    // A missing key and a token cleared by removeLatestSpotUserAuthToken both emit
                    // an empty string, so callers cannot tell them apart.
                    final String authToken = preferences.get(PreferencesKeys.stringKey(LAST_SPOT_USER_AUTH_TOKEN_KEY));
                    return authToken == null
                            ? ""
                            : authToken;
                })
                .firstElement()
                .subscribeOn(Schedulers.io());
    }

    public Maybe<Boolean> setLatestSpotUserAuthToken(final String authenticationToken) {
        // Emits true once the write completes, without reading the token back. A failed write
        // arrives as an error, not as false.
        return dataStore.updateDataAsync(preferences -> {
            final MutablePreferences mutablePreferences = preferences.toMutablePreferences();
            mutablePreferences.set(PreferencesKeys.stringKey(LAST_SPOT_USER_AUTH_TOKEN_KEY), authenticationToken);

            return Single.just(mutablePreferences);
        })
                .toMaybe()
                .map(preferences -> true)
                .subscribeOn(Schedulers.io());
    }

    public Maybe<Boolean> removeLatestSpotUserAuthToken() {
        // Clears the token by storing an empty string, so the key stays present in the file.
        return setLatestSpotUserAuthToken("");
    }

    public Maybe<Long> getSpotNetworkDelay() {
        return dataStore.data()
                .map(preferences -> {
                    final Long spotDelay = preferences.get(PreferencesKeys.longKey(SPOT_DELAY));
                    // The mixed int and Long ternary is promoted to long and boxed again. When
                    // spotDelay is null the 2000 branch is taken, so no null is ever unboxed.
                    return spotDelay == null
                            ? 2000
                            : spotDelay;
                })
                .firstElement()
                .subscribeOn(Schedulers.io());
    }

    public Maybe<Long> decreaseSpotNetworkDelay() {
        return getSpotNetworkDelay()
                .flatMap(delay -> {
                    // Lowers the delay by 1000 with a floor of 500. From the default, 2000 becomes
                    // 1000, then 500, and any delay up to 1500 becomes 500.
                    final Long newDelay = Math.max(delay - 1000, 500);

                    // The write sits inside flatMap, so it runs only after the read has emitted.
                    // The emitted value is newDelay as computed here, not a fresh read of the
                    // store.
                    return dataStore.updateDataAsync(preferences -> {
                        final MutablePreferences mutablePreferences = preferences.toMutablePreferences();
                        mutablePreferences.set(PreferencesKeys.longKey(SPOT_DELAY), newDelay);

                        return Single.just(mutablePreferences);
                    })
                            .toMaybe()
                            .map(preferences -> newDelay);
                })
                .subscribeOn(Schedulers.io());
    }
}
