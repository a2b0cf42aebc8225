/*
 * Drives the profile screen for a user who is not signed in by pushing events into public
 * PublishSubjects that the view subscribes to. Each navigation action emits the target activity
 * class on next and then "redirect" on state, so an observer of next sees the target before the
 * state change. The Wi-Fi Direct action posts a success message through the inherited messages
 * channel and emits START_AS_CLIENT on state. The lifecycle methods forward onResume, onPause and
 * onDestroy to the connection only while wifiEnabled() reports that it is set.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.LocationManager;
import de.dortevo.university.mobile.languageapplication.mesh.Connection;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.common.RequestPermissions;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.signin.SignInActivity;
import de.dortevo.university.mobile.languageapplication.ui.signup.SignUpActivity;
import de.dortevo.university.mobile.languageapplication.ui.subjectselect.SubjectSelectActivity;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;

import org.jalvavo.instancefactory.Fi;

public class AnonymousUserProfileViewModel extends BaseViewModel {

    public static final String START_AS_CLIENT = "startAsClient";

    /**
     * A PublishSubject delivers only to observers that are already subscribed, so anything emitted
     * before the view subscribes is lost and never replayed.
     */
    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<RequestPermissions> requestPermissions;
    public final PublishSubject<Boolean> requestLocation;

    /**
     * Held through a WeakReference, so this object does not keep the context reachable on its own.
     */
    private final WeakReference<Context> context;
    private final LocationManager locationManager;

    private Connection connection;

    public AnonymousUserProfileViewModel(final Context context, final LocationManager locationManager) {
        super();

        this.context = new WeakReference<>(context);
        this.locationManager = locationManager;

        state = PublishSubject.create();
        next = PublishSubject.create();
        requestPermissions = PublishSubject.create();
        requestLocation = PublishSubject.create();
    }

    @SuppressWarnings("unused")
    public AnonymousUserProfileViewModel() {
        this(
                Fi.get(ApplicationContext.class),
                Fi.get(LocationManager.class)
        );
    }

    /**
     * Emits "loading" and then "ready" back to back with no work in between, so a subscriber sees
     * both in that order.
     */
    public void initialize() {
        state.onNext("loading");

        state.onNext("ready");
    }

    @SuppressWarnings("unused")
    public void login() {
        next.onNext(SignInActivity.class);
        state.onNext("redirect");
    }

    @SuppressWarnings("unused")
    public void signUp() {
        next.onNext(SignUpActivity.class);
        state.onNext("redirect");
    }

    @SuppressWarnings("unused")
    public void subjectSelection() {
        next.onNext(SubjectSelectActivity.class);
        state.onNext("redirect");
    }

    @SuppressWarnings("unused")
    public void activateWifiDirect() {
        messages.top.success.onNext(
                new ParameterizedMessage(R.string.user_profile_wifi_direct_exposed)
        );

        // The view reacts to START_AS_CLIENT; this method itself opens no connection.
        state.onNext(START_AS_CLIENT);
    }

    @SuppressWarnings("unused")
    public boolean wifiEnabled() {
        // True only when connection is non-null; the three lifecycle methods below use this as
        // their guard.
        return connection != null;
    }

    public void onResume() {
        if (wifiEnabled()) {
            connection.onResume();
        }
    }

    public void onPause() {
        if (wifiEnabled()) {
            connection.onPause();
        }
    }

    public void onDestroy() {
        if (wifiEnabled()) {
            connection.onDestroy();
        }
    }

}
