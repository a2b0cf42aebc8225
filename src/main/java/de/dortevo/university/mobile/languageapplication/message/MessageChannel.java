/*
 * Base for channels that push values through a BehaviorSubject, which replays its latest value to
 * new subscribers, alongside a plain list that holds values until someone drains it.
 */
package de.dortevo.university.mobile.languageapplication.message;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;

public abstract class MessageChannel<T> {
    protected final BehaviorSubject<T> source = source();
    protected final List<T> queue = new ArrayList<>();

    public void queue(T object) {
        queue.add(object);
    }

    public List<T> cleanQueue() {
        // Copies before clearing, so the returned list stays intact while later queue calls start
        // a new batch.
        List<T> copy = new ArrayList<>(queue);
        queue.clear();

        return copy;
    }

    public abstract void notify(T object);
    public abstract void reset();

    protected abstract BehaviorSubject<T> source();
    protected abstract Observable<T> observable();
}
