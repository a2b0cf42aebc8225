package de.dortevo.university.mobile.languageapplication;

import android.app.Activity;
import android.content.Intent;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.management.EnvironmentManager;
import de.dortevo.university.mobile.languageapplication.management.NetworkManager;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import io.reactivex.rxjava3.schedulers.Schedulers;
import org.jalvavo.instancefactory.Fi;
import org.jalvavo.instancefactory.InstanceFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import stubs.backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Android starts it (Robolectric builds the manifest's Application before each test), pointed at the
 * backend stand-in on 127.0.0.1 through the "local" environment, stored as the debug menu's environment switch stores it.
 * Static state that a real process would lose between starts is dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Backend backend;

    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void startBackend() throws IOException {
        // An error that nothing handles fails the test (the app's crash screen would end the test VM instead).
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        backend = new Backend(0).startServer();
        backend.install();
        // The debug menu stores the environment and ends the process; the next start's Application reads it
        // (normalizeDebug). Robolectric has built the Application already, so the stored value is applied the
        // same way here, keeping the instances the Application made (EnvironmentManager.setEnvironment would
        // clear them while their DataStores stay open, and a second DataStore on a file fails every read).
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
                .edit().putString("environment", "local").commit();
        Fi.get(EnvironmentManager.class).normalizeDebug();
        // No reachability probe of outside hosts after a failed request: nothing leaves 127.0.0.1.
        Fi.get(NetworkManager.class).setForcedOfflineModeEnabled(false);
    }

    @After
    public void stopApp() throws ReflectiveOperationException {
        // The screens of open() end as Android ends them: Android drops the broadcasts still queued for a receiver once
        // it is unregistered (onPause), Robolectric delivers them: let them arrive before the screens are destroyed.
        if (!opened.isEmpty()) {
            for (ActivityController<? extends Activity> screen : opened) screen.pause();
            idle(1);
            for (ActivityController<? extends Activity> screen : opened) screen.stop().destroy();
            idle(1);
        }
        // The app's background work ends with its process: none of it may reach the next test's app or a closed database.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        Schedulers.shutdown();
        Schedulers.start();
        backend.stop();
        ApplicationDatabase.deleteDatabase(ApplicationDatabase.DEFAULT_NAME);
        InstanceFactory.clear();
        // Material queues snackbars in a static of the process and holds the next one weakly: one still current from this
        // test would hold back the next test's snackbar until its own dismissal, and the garbage collector may take the
        // waiting one meanwhile (a message that never shows).
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        if (!uncaught.isEmpty()) throw new AssertionError("error not handled by the app", uncaught.get(0));
    }

    /** Starts the activity with the intent and lets its main-thread work run for the given seconds. */
    protected static <A extends Activity> A start(Class<A> cls, Intent intent, int seconds) {
        A activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(seconds);
        return activity;
    }

    /** Like start(), for a screen that the test's end closes (its receivers, sockets and timers stop). */
    protected <A extends Activity> ActivityController<A> open(Class<A> cls, Intent intent, int seconds) {
        ActivityController<A> screen = Robolectric.buildActivity(cls, intent).setup();
        opened.add(screen);
        idle(seconds);
        return screen;
    }

    protected static void idle(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits up to about the given seconds (real time and main-looper time) until the condition holds; returns it. */
    protected static boolean until(int seconds, BooleanSupplier condition) {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** The activity that the given one started last, started in turn; null when it started none. */
    @SuppressWarnings("unchecked")
    protected static Activity follow(Activity from, int seconds) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return null;
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return start(cls, next, seconds);
    }
}
