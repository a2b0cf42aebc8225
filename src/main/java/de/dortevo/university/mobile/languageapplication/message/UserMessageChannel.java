/*
 * Broadcasts user-related events such as login or role changes as integer codes, with -1 as the
 * idle value the subject starts with and is reset to, hidden from observers.
 */
package de.dortevo.university.mobile.languageapplication.message;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class UserMessageChannel extends MessageChannel<Integer> {
    private static final int EMPTY = -1;

    public static final int SUCCESSFUL_PASSWORD_CHANGE = 1;
    public static final int SUCCESSFUL_LOGIN = 2;
    public static final int USER_DELETE_WARNING = 3;
    public static final int USER_RECEIVED_TEACHER_ROLE = 4;

    @Override
    protected BehaviorSubject<Integer> source() {
        return BehaviorSubject.createDefault(EMPTY);
    }

    @Override
    public Observable<Integer> observable() {
        return source.filter(new Predicate<Integer>() {
            @Override
            public boolean test(Integer integer) {
                // Numeric comparison after unboxing: -1 is dropped, and every other integer
                // passes, including ones outside the four constants.
                return integer != EMPTY;
            }
        });
    }

    @Override
    public void notify(Integer status) {
        source.onNext(status);
    }

    @Override
    public void reset() {
        source.onNext(EMPTY);
    }
}
