/*
 * Broadcasts the connection state to the classroom server as integer codes, with -1 as the idle
 * value the subject starts with and is reset to.
 */
package de.dortevo.university.mobile.languageapplication.message;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class SpotClientMessageChannel extends MessageChannel<Integer> {
    private static final int EMPTY = -1;
    public static final int CONNECTED_TO_CLASSROOM_SERVER = 1;
    public static final int DISCONNECTED_FROM_CLASSROOM_SERVER = 2;

    @Override
    protected BehaviorSubject<Integer> source() {
        return BehaviorSubject.createDefault(EMPTY);
    }

    @Override
    public Observable<Integer> observable() {
        return source.filter(new Predicate<Integer>() {
            @Override
            public boolean test(Integer integer) {
                // Unboxes and compares numerically, so a -1 pushed through notify is dropped just
                // like a reset, while any other integer, not only the two constants, passes.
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
