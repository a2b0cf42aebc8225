/*
 * Keeps a process-wide weak reference to the most recently registered FragmentActivity, so callers
 * can reach it without keeping it alive; the getter returns null before any activity is set or
 * after it is collected.
 */
package de.dortevo.university.mobile.languageapplication.ui;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

public final class Statistics {
    private static WeakReference<FragmentActivity> currentActivity = new WeakReference<>(null);

    public static void setCurrentActivity(final FragmentActivity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public static FragmentActivity getCurrentActivity() {
        return currentActivity.get();
    }
}
