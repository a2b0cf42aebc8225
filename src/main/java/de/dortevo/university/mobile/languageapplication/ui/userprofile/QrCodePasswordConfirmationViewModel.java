/*
 * Confirms the user's password on the QR code screen and turns it into an authentication key.
 * generateAuthenticationKey first runs validate, which also publishes its result on validPassword;
 * only a non-empty password goes further. It then emits "loading", fetches the active user, asks
 * userObservable for a key for that user and password, stores the key in
 * temporaryDataKeeperManager and emits "ready". Any failure posts a warning and emits "error". The
 * subscription is handed to the inherited subscription(...) method.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import org.jalvavo.instancefactory.Fi;

public class QrCodePasswordConfirmationViewModel extends BaseViewModel {

    public final PublishSubject<String> state;
    public final PublishSubject<Boolean> validPassword;

    private final UserObservable userObservable;
    private final TemporaryDataKeeperManager temporaryDataKeeperManager;

    public QrCodePasswordConfirmationViewModel(final UserObservable userObservable,
                                               final TemporaryDataKeeperManager temporaryDataKeeperManager) {
        super();

        this.userObservable = userObservable;
        this.temporaryDataKeeperManager = temporaryDataKeeperManager;

        state = PublishSubject.create();
        validPassword = PublishSubject.create();
    }

    @SuppressWarnings("unused")
    public QrCodePasswordConfirmationViewModel() {
        this(
                Fi.get(UserObservable.class),
                Fi.get(TemporaryDataKeeperManager.class)
        );
    }

    public void generateAuthenticationKey(final String password) {
        // An invalid password posts the empty-password warning and returns before "loading", so
        // state does not change.
        if (!validate(password)) {
            messages.top.warning.onNext(
                    new ParameterizedMessage(
                            R.string.qr_code_password_confirmation_empty
                    )
            );

            return;
        }

        state.onNext("loading");

        // Both steps are Maybes: if either completes without a value, neither consumer runs and
        // state stays at "loading".
        Disposable subscription = userObservable
                .fetchActive()
                .flatMap(new Function<User, MaybeSource<String>>() {
                    @Override
                    public MaybeSource<String> apply(User user) {
                        return userObservable.generateAuthenticationKey(user, password);
                    }
                })
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String authenticationKey) {
                        // The key is stored before "ready" is emitted, so observers reacting to
                        // "ready" can read it from temporaryDataKeeperManager.
                        temporaryDataKeeperManager.setAuthenticationKey(authenticationKey);
                        state.onNext("ready");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        messages.top.warning.onNext(
                                new ParameterizedMessage(
                                        R.string.qr_code_password_confirmation_error
                                )
                        );
                        state.onNext("error");
                    }
                });
        subscription(subscription);
    }

    /**
     * Only null and the empty string fail; whitespace such as "  " has length 2, passes, and emits
     * true on validPassword.
     */
    public boolean validate(String password) {
        if (password == null ||
                password.isEmpty()) {
            validPassword.onNext(false);

            return false;
        }

        validPassword.onNext(true);

        return true;
    }

}
