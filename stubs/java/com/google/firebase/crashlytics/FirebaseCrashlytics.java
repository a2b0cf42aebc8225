// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which the registry here does not serve.
// It has only the members the app calls: recorded exceptions and custom keys are kept as unsent reports in memory
// and written to the log while collection is enabled; nothing is sent.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private boolean collectionEnabled;
    private final Map<String, String> customKeys = new HashMap<>();
    private final List<Throwable> unsentReports = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void deleteUnsentReports() {
        unsentReports.clear();
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void recordException(Throwable throwable) {
        if (collectionEnabled) {
            unsentReports.add(throwable);
            Log.w("FirebaseCrashlytics", "recorded " + throwable + " keys=" + customKeys);
        }
    }
}
