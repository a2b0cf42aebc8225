package de.dortevo.university.mobile.languageapplication.management;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * Tracks the foreground/background state both as a plain flag and as a stream.
 */
public class ApplicationManager {
    private boolean inBackground = false;

    /**
     * BehaviorSubject replays the latest value to each new subscriber, but it emits nothing until
     * the first set call, even though isApplicationInBackground already reports false.
     */
    public final BehaviorSubject<Boolean> applicationInBackground = BehaviorSubject.create();

    /**
     * Package-private, so only this package can change the state. The flag is updated before
     * emitting, so subscribers that read isApplicationInBackground see the new value.
     */
    void setApplicationInBackground (final boolean value) {
        inBackground = value;
        applicationInBackground.onNext(value);
    }

    public boolean isApplicationInBackground () {
        return inBackground;
    }
}
