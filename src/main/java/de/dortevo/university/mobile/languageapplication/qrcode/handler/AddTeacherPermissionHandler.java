/*
 * Recognises codes starting with to_teacher_ and, after a fixed delay, loads the active user
 * through UserObservable. A user who is already a teacher ends in a detailed failure carrying
 * QrCodeAlreadyTeacherException. Anyone else produces a success QrState on the shared subject
 * holding the text after the prefix, this handler's class and the user, and the handler then
 * returns a success result. Codes with any other prefix are rejected at once, without touching the
 * user store.
 */
package de.dortevo.university.mobile.languageapplication.qrcode.handler;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.qrcode.QrCode;
import de.dortevo.university.mobile.languageapplication.qrcode.QrResult;
import de.dortevo.university.mobile.languageapplication.qrcode.QrState;
import de.dortevo.university.mobile.languageapplication.qrcode.exceptions.QrCodeAlreadyTeacherException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.HashMap;

import org.jalvavo.instancefactory.Fi;

public class AddTeacherPermissionHandler extends QrHandler {


    private final UserObservable userObservable;


    public AddTeacherPermissionHandler(final int priority,
                                       final PublishSubject<QrState> state,
                                       final UserObservable userObservable) {
        super(priority, state);

        this.userObservable = userObservable;
    }

    /**
     * Pulls the UserObservable from the Fi instance factory, so that factory must be able to
     * supply one when this constructor runs.
     */
    public AddTeacherPermissionHandler(final int priority,
                                       final PublishSubject<QrState> state) {
        this(
                priority,
                state,
                Fi.get(UserObservable.class)
        );
    }


    @Override
    public Maybe<QrResult> get(final String codeToProcess) {
        // Non-matching codes are rejected here, before any delay or user lookup is set up.
        if (!codeToProcess.startsWith("to_teacher_")) {
            return QrResult.reject();
        }

        return handle(codeToProcess);
    }

    private Maybe<QrResult> handle(final String codeToProcess) {
        // The user lookup only starts after the QrCode.DEFAULT_DEBOUNCE delay.
        return Maybe.just(codeToProcess)
                .delay(QrCode.DEFAULT_DEBOUNCE, QrCode.DEFAULT_TIME_UNIT)
                .flatMap(new Function<String, MaybeSource<User>>() {
                    @Override
                    public MaybeSource<User> apply(final String codeToProcess) {
                        // If fetchActive completes without a user, the next step never runs and
                        // the whole Maybe completes empty, so no state is emitted.
                        return userObservable.fetchActive();
                    }
                })
                .flatMap(new Function<User, MaybeSource<QrResult>>() {
                    @Override
                    public MaybeSource<QrResult> apply(final User user) {
                        if (Users.isTeacher(user)) {
                            return QrResult.detailedFailure(new QrCodeAlreadyTeacherException());
                        }

                        // The state is pushed before the success result is returned, so
                        // subscribers to the subject see it first. For to_teacher_ABC the stored
                        // permission value is ABC.
                        state.onNext(QrState.success(new HashMap<String, Object>() {{
                            put("qrCodeAddTeacherPermission", codeToProcess.replaceFirst("to_teacher_", ""));
                            put("handler", AddTeacherPermissionHandler.class);
                            put("user", user);
                        }}));

                        return QrResult.success();
                    }
                });
    }
}
