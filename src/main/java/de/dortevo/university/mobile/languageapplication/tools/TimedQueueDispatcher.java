package de.dortevo.university.mobile.languageapplication.tools;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/**
 * Passes queued items to the subject one by one, at least the delay apart. For example, three
 * items added at once with a 500 ms delay go out at 0, 500 and 1000 ms.
 */
public class TimedQueueDispatcher<T> {
    /**
     * This is static, so all dispatchers share the lock.
     */
    private static final Object lock = new Object();

    private Disposable disposable;
    private final LinkedList<T> linkedList;

    protected final PublishSubject<T> publishSubject;
    protected final long delay;
    protected final TimeUnit unit;

    public TimedQueueDispatcher(final PublishSubject<T> publishSubject, final long delay, final TimeUnit unit) {
        this.publishSubject = publishSubject;
        this.delay = delay;
        this.unit = unit;
        linkedList = new LinkedList<>();
    }

    public void add(final T item) {
        synchronized (lock) {
            linkedList.add(item);
            dispatch();
        }
    }

    protected Maybe<Boolean> delay() {
        return Maybe.just(true).delay(delay, unit);
    }

    private void dispatch() {
        synchronized (lock) {
            if (!linkedList.isEmpty()) {
                // A non-null disposable means a delay is running, and the item waits until it
                // ends.
                if (disposable == null) {
                    publishSubject.onNext(linkedList.poll());

                    disposable = delay().subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(final Boolean aBoolean) throws Throwable {
                            // Clearing before dispatch lets the next item go out. The error path
                            // does the same, so the queue keeps moving. Cleared under the lock: a
                            // delay that ends before the subscribing thread has stored it would
                            // otherwise be stored after this, and block the queue for good.
                            synchronized (lock) {
                                disposable = null;

                                dispatch();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable throwable) throws Throwable {
                            synchronized (lock) {
                                disposable = null;

                                dispatch();
                            }
                        }
                    });
                }
            }
        }
    }
}
