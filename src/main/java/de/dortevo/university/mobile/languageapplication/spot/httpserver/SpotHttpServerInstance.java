/*
 * Process-wide holder, in static fields only, for one SpotHttpServer and a weakly held
 * TeacherSpotHttpServerActivity. getInstance creates a default server on first use unless one was
 * set, and after unset the next call creates a new one.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver;

import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.TeacherSpotHttpServerActivity;

import java.lang.ref.WeakReference;

public final class SpotHttpServerInstance {
    protected static WeakReference<TeacherSpotHttpServerActivity> activity;

    protected static SpotHttpServer instance;

    private SpotHttpServerInstance() {
    }

    public static void set(final TeacherSpotHttpServerActivity activity) {
        SpotHttpServerInstance.activity = new WeakReference<>(activity);
    }

    public static boolean isTerminable() {
        return activity != null;
    }

    /**
     * Finishes the activity if it is still reachable, then drops the reference so that
     * isTerminable returns false.
     */
    public static void terminate() {
        if (activity != null) {
            TeacherSpotHttpServerActivity activityRef = activity.get();
            if (activityRef != null) {
                activityRef.finish();
            }
            activity = null;
        }
    }

    public static SpotHttpServer getInstance() {
        if (instance == null) {
            instance = new SpotHttpServer();
        }

        return instance;
    }

    public static void set(SpotHttpServer spotHttpServer) {
        instance = spotHttpServer;
    }

    public static boolean isSet() {
        return instance != null;
    }

    public static void unset() {
        instance = null;
    }
}
