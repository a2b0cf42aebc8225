/*
 * Drives the teacher main screen's top menu. initialize() loads the active user and publishes it
 * along with a loading, complete or error state. home(), language() and profile() publish an
 * activity class to open on next, followed by a redirect state. Every output is a PublishSubject,
 * so views must subscribe before these calls, because earlier values are not replayed.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.maintopmenu;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.language.LanguageActivity;
import de.dortevo.university.mobile.languageapplication.ui.teachermain.TeacherMainActivity;
import de.dortevo.university.mobile.languageapplication.ui.userprofile.AnonymousUserProfileActivity;
import de.dortevo.university.mobile.languageapplication.ui.userprofile.UserProfileActivity;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import org.jalvavo.instancefactory.Fi;

public class TeacherMainTopMenuViewModel extends BaseViewModel {

    private final UserObservable userObservable;

    /**
     * Set only by a successful initialize(); profile() reads it.
     */
    private User currentUser;

    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<User> activeUser;
    public final PublishSubject<String> state;

    public TeacherMainTopMenuViewModel(UserObservable userObservable) {
        this.userObservable = userObservable;

        this.state = PublishSubject.create();
        this.next = PublishSubject.create();
        this.activeUser = PublishSubject.create();
    }

    public TeacherMainTopMenuViewModel() {
        this(Fi.get(UserObservable.class));
    }

    /**
     * Emits loading first, then complete after the user is stored and published, or error if the
     * fetch fails; the subscription is handed to the base class's subscription method.
     */
    public void initialize() {
        this.state.onNext("loading");

        this.subscription(userObservable.fetchActive().subscribe(new Consumer<User>() {
            @Override
            public void accept(User user) {
                currentUser = user;

                activeUser.onNext(user);

                state.onNext("complete");
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                state.onNext("error");
            }
        }));
    }

    /**
     * next is emitted before state, so an observer of both receives the target before the redirect
     * signal.
     */
    public void home() {
        this.next.onNext(TeacherMainActivity.class);
        this.state.onNext("redirect");
    }

    public void language() {
        this.next.onNext(LanguageActivity.class);
        this.state.onNext("redirect");
    }

    /**
     * Chooses the anonymous or the regular profile screen from currentUser; before initialize()
     * succeeds, currentUser is null and Users.isAnonymous receives that null.
     */
    public void profile() {
        if (Users.isAnonymous(currentUser)) {
            this.next.onNext(AnonymousUserProfileActivity.class);
            this.state.onNext("redirect");
        } else {
            this.next.onNext(UserProfileActivity.class);
            this.state.onNext("redirect");
        }
    }

}
