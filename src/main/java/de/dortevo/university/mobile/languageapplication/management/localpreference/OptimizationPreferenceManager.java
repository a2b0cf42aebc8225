/*
 * Keeps one integer level for the mountain image in a preferences DataStore file named
 * optimization_data. The level starts at STABLE_PERFORMANCE (0) and can only be lowered, one step
 * per call. mountainPerformance takes one snapshot of the store on the IO scheduler.
 * degradeMountainPerformance builds on it: it reads the level, writes that value minus one, then
 * reads again, so the emitted number is what was stored. Both methods emit 0 on any error, and
 * close shuts the store down once callers are finished with it.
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

public class OptimizationPreferenceManager {
    private static final String DATA_NAME = "optimization_data";

    private static final String MOUNTAIN_IMAGE = "mountain_image";

    public static final int STABLE_PERFORMANCE = 0;
    public static final int NEGATIVE_1 = -1;
    public static final int NEGATIVE_2 = -2;
    public static final int NEGATIVE_3 = -3;
    public static final int NEGATIVE_MAX = -100;

    private final WeakReference<Context> context;
    private final RxDataStore<Preferences> dataStore;

    public OptimizationPreferenceManager(final Context context) {
        super();

        this.context = new WeakReference<>(context);
        // Every read and write in this class goes through this single store instance, which is
        // bound to the file named by DATA_NAME.
        this.dataStore = new RxPreferenceDataStoreBuilder(context, DATA_NAME).build();
    }

    public OptimizationPreferenceManager() {
        this(Fi.get(ApplicationContext.class));
    }

    /**
     * Disposes the store, then blocks the calling thread until shutdown has completed.
     */
    public void close() {
        dataStore.dispose();
        dataStore.shutdownComplete().blockingAwait();
    }

    public Maybe<Integer> mountainPerformance() {
        // data() emits again on every change, so firstElement turns it into a one-shot read that
        // completes after the current snapshot.
        return dataStore.data()
                .map(preferences -> {
                    // A missing key counts as the starting level, so a fresh install reads 0.
                    final Integer performance = preferences.get(PreferencesKeys.intKey(MOUNTAIN_IMAGE));
                    return performance == null
                            ? STABLE_PERFORMANCE
                            : performance;
                })
                .firstElement()
                .onErrorReturnItem(STABLE_PERFORMANCE)
                .subscribeOn(Schedulers.io());
    }

    public Maybe<Integer> degradeMountainPerformance() {
        // The write uses the value read first, so a missing key reads 0 and stores -1, and -2
        // becomes -3. The chain then re-reads through mountainPerformance. A failed read or write
        // emits 0.
        return mountainPerformance()
                .flatMap(performance -> dataStore.updateDataAsync(preferences -> {
                            final MutablePreferences mutablePreferences = preferences.toMutablePreferences();
                            mutablePreferences.set(PreferencesKeys.intKey(MOUNTAIN_IMAGE), performance - 1);

                            return Single.just(mutablePreferences);
                        })
                        .toMaybe()
                )
                .flatMap(preferences -> mountainPerformance())
                .onErrorReturnItem(STABLE_PERFORMANCE)
                .subscribeOn(Schedulers.io());
    }
}
