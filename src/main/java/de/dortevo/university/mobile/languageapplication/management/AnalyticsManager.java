/*
 * Queues analytics events and sends them to Firebase Analytics only once a device id is known,
 * stamping each event with that id. Every public log method builds a Bundle of strings and calls
 * log, which enqueues the event and then calls ensureDeviceId. If the id is cached, that method
 * drains the queue at once. Otherwise it subscribes to the DEVICE_ID application profile and
 * drains only when a non-empty value arrives. Events logged before then wait until a later log or
 * proceed call finds the id.
 */
package de.dortevo.university.mobile.languageapplication.management;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.dortevo.university.mobile.languageapplication.data.entity.AnalyticsLogEvent;
import de.dortevo.university.mobile.languageapplication.data.entity.ApplicationProfile;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.observable.applicationprofile.ApplicationProfileObservable;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.LinkedList;
import java.util.Queue;

import org.jalvavo.instancefactory.Fi;

import timber.log.Timber;

public class AnalyticsManager {
    private static final String EVENT_REGISTER = "register";
    private static final String EVENT_WIFI_DIRECT = "wifi_direct";
    private static final String EVENT_DEEP_LINK = "deep_link";
    private static final String EVENT_CONSUMER_KIT = "consumer_kit";
    private static final String EVENT_STORYLINE = "storyline";

    private static final String KEY_ANONYMOUS = "anonymous";
    private static final String KEY_ROLE = "role";
    private static final String KEY_SUCCESS = "success";
    private static final String KEY_PATH = "path";
    private static final String KEY_NATIVE = "native";
    private static final String KEY_APP_DEVICE_ID = "key_app_device_id";

    public static final String WIFI_DIRECT_ROLE_SENDER = "sender";
    public static final String WIFI_DIRECT_ROLE_RECEIVER = "receiver";

    private final ApplicationProfileObservable applicationProfileObservable;

    private final FirebaseAnalytics firebaseAnalytics;
    private final CompositeDisposable compositeDisposable;

    private String deviceId;

    /**
     * Holds events that are waiting for the device id, in the order they were logged; dequeue
     * empties it front to back.
     */
    private Queue<AnalyticsLogEvent> queue;

    public AnalyticsManager(ApplicationProfileObservable applicationProfileObservable, Context context) {
        this.applicationProfileObservable = applicationProfileObservable;
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        this.firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        this.compositeDisposable = new CompositeDisposable();
        this.queue = new LinkedList<>();
    }

    public AnalyticsManager() {
        this(Fi.get(ApplicationProfileObservable.class), Fi.get(ApplicationContext.class));
    }

    public void logSignIn(User user) {
        Bundle bundle = new Bundle();
        // Bundle values are stored as the strings true or false rather than as booleans, matching
        // the other flag parameters in this class.
        bundle.putString(KEY_ANONYMOUS, Users.isAnonymous(user) ? "true" : "false");
        log(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    public void logSignUp(User user) {
        log(EVENT_REGISTER);
    }

    public void logWiFiDirect(String role, boolean success) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ROLE, role);
        bundle.putString(KEY_SUCCESS, success ? "true" : "false");
        log(EVENT_WIFI_DIRECT, bundle);
    }

    public void logDeepLink(String path) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PATH, path);
        log(EVENT_DEEP_LINK, bundle);
    }

    public void logConsumerKit(boolean _native) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_NATIVE, _native ? "true" : "false");
        log(EVENT_CONSUMER_KIT, bundle);
    }

    public void logStoryline() {
        log(EVENT_STORYLINE);
    }

    /**
     * Lets callers retry the device id lookup without logging anything, so events queued while the
     * id was missing can be flushed once the profile holds it.
     */
    public void proceed() {
        ensureDeviceId();
    }

    private void log(String event) {
        log(event, new Bundle());
    }

    /**
     * The event is enqueued before the id check to keep order: when the id is already known, the
     * new event goes out immediately, after any older ones.
     */
    private void log(String event, Bundle bundle) {
        queue.add(new AnalyticsLogEvent(event, bundle));
        ensureDeviceId();
    }

    private void ensureDeviceId() {
        // Nothing here ever clears deviceId, so after the first successful lookup every call
        // drains synchronously without querying the profile again.
        if (deviceId != null) {
            dequeue();
        } else {
            // Each call made while the id is missing starts its own fetch. defaultIfEmpty turns a
            // missing profile into ApplicationProfile.empty(), so the consumer still runs and
            // takes the not-ready branch instead of the Maybe completing silently.
            compositeDisposable
                    .add(
                            applicationProfileObservable
                                    .fetchOnly("DEVICE_ID")
                                    .defaultIfEmpty(ApplicationProfile.empty())
                                    .subscribe(new Consumer<ApplicationProfile>() {
                                        @Override
                                        public void accept(ApplicationProfile applicationProfile) {
                                            // An empty profile or an empty value counts as not
                                            // ready: the events stay queued, and no retry is
                                            // scheduled here.
                                            if (applicationProfile.isEmpty() || applicationProfile.value.isEmpty()) {
                                                Timber.e("#### AnalyticsManager.logEvent :: deviceId still not ready, keeping event in the queue");
                                            } else {
                                                deviceId = applicationProfile.value;
                                                dequeue();
                                            }
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) {
                                            // Fetch errors are only logged; the queue keeps its
                                            // events for the next attempt.
                                            Timber.e(throwable, "#### AnalyticsManager.logEvent :: deviceId fetch failed, keeping event in the queue");
                                        }
                                    })
                    );
        }
    }

    /**
     * Removes events until the queue is empty, so each event is sent once. A device id already
     * present in an event's bundle is kept, not overwritten.
     */
    private void dequeue() {
        while(queue.size() > 0) {
            AnalyticsLogEvent analyticsLogEvent = queue.remove();
            if (!analyticsLogEvent.bundle.containsKey(KEY_APP_DEVICE_ID)) {
                analyticsLogEvent.bundle.putString(KEY_APP_DEVICE_ID, deviceId);
            }
            firebaseAnalytics.logEvent(analyticsLogEvent.event, analyticsLogEvent.bundle);
            Timber.e("#### AnalyticsManager.logEvent :: " + analyticsLogEvent.event + " :: " + analyticsLogEvent.bundle);
        }
    }
}
