/*
 * Tracks whether the app is in the background by counting activities that are started but not yet
 * stopped, and publishes each change on a BehaviorSubject. The boolean field mirrors the last
 * published value for synchronous reads. initialize must run before any activity starts, because
 * the counter begins at zero and the first state it publishes is "background".
 */
package de.dortevo.university.mobile.languageapplication.management;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class ApplicationManager {
    private boolean inBackground = false;

    /**
     * Replays the most recent state to each new subscriber, so anyone subscribing after initialize
     * receives true or a later value at once.
     */
    public final BehaviorSubject<Boolean> applicationInBackground = BehaviorSubject.create();

    void setApplicationInBackground (final boolean value) {
        inBackground = value;
        applicationInBackground.onNext(value);
    }

    /**
     * Follows the application's activities: the app is in the background while none of them is
     * started. Called once by the Application, before any activity has started.
     */
    public void initialize (final Application application) {
        setApplicationInBackground(true);

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private int started = 0;

            @Override
            public void onActivityStarted (final Activity activity) {
                // Post-increment means only the change from 0 to 1 started activities publishes
                // "foreground". When A opens B, Android starts B before stopping A, so the count
                // goes 1, 2, 1 and no background flicker is published.
                if (started++ == 0) {
                    setApplicationInBackground(false);
                }
            }

            @Override
            public void onActivityStopped (final Activity activity) {
                // Pre-decrement means "background" is published only when the last started
                // activity stops.
                if (--started == 0) {
                    setApplicationInBackground(true);
                }
            }

            @Override
            public void onActivityCreated (final Activity activity, final Bundle savedInstanceState) {}

            @Override
            public void onActivityResumed (final Activity activity) {}

            @Override
            public void onActivityPaused (final Activity activity) {}

            @Override
            public void onActivitySaveInstanceState (final Activity activity, final Bundle outState) {}

            @Override
            public void onActivityDestroyed (final Activity activity) {}
        });
    }

    public boolean isApplicationInBackground () {
        return inBackground;
    }
}
