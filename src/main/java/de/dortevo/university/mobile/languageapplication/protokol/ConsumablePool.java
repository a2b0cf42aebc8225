/*
 * Base for objects that run on their own thread and publish Events through one PublishSubject,
 * which is created here or passed in so several instances can share it.
 */
package de.dortevo.university.mobile.languageapplication.protokol;

import de.dortevo.university.mobile.languageapplication.protokol.event.Event;

import io.reactivex.rxjava3.subjects.PublishSubject;

public abstract class ConsumablePool implements Runnable {
    public final PublishSubject<Event> event;

    public ConsumablePool() {
        event = PublishSubject.create();
    }

    public ConsumablePool(final PublishSubject<Event> event) {
        this.event = event;
    }

    /**
     * Starts a new thread each time it is called and returns it so the caller can join or check
     * it.
     */
    public Thread start() {
        Thread thread = new Thread(this);
        thread.start();

        return thread;
    }

    public abstract void stop();
}
