/*
 * Runs queued Maybe tasks one at a time in insertion order and reports each outcome on progress,
 * tagged with the number add returned. add numbers and enqueues a task under the lock, then
 * tryNext starts the head of the queue only when current is null. Success, empty completion and
 * error all go through complete, which frees current, publishes, and starts the next task. dispose
 * cancels the running task and drops pending ones, but numbering continues.
 */
package de.dortevo.university.mobile.languageapplication.tools;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.LinkedList;

public class SubscriptionQueue<T> {
    /**
     * Static, so all queues share one monitor. The same thread re-enters it when complete calls
     * tryNext.
     */
    protected static final Object lock = new Object();
    /**
     * An identity sentinel passed to defaultIfEmpty, so an empty Maybe still produces a value that
     * is mapped back to null.
     */
    protected static final Object empty = new Object();

    protected Disposable current;
    /**
     * The last number handed out. It starts at 0, so the first add returns 1.
     */
    protected int index;

    public final PublishSubject<PublishableObject<T>> progress;
    protected final LinkedList<LinkedObject<T>> queue;

    {
        progress = PublishSubject.create();
        queue = new LinkedList<>();
    }

    /**
     * Returns the number that will label this task's result on progress. The task starts at once
     * if the queue is idle, otherwise after every task added before it.
     */
    public int add(final Maybe<T> item) {
        int result;

        synchronized (lock) {
            result = next();

            queue.addLast(new LinkedObject<>(result, item));
        }

        tryNext();

        return result;
    }

    public void dispose() {
        synchronized (lock) {
        if (current != null) {
            current.dispose();
            current = null;
        }

        queue.clear();
        }
    }

    protected void tryNext() {
        synchronized (lock) {
        if (current == null) {
            if (!queue.isEmpty()) {
                LinkedObject<T> linkedObject = queue.removeFirst();

                // current is set before subscribing because a synchronous Maybe completes inside
                // subscribe. complete then runs on this thread, nulls current and may start the
                // next task; a null current here would let that nested tryNext start a second task
                // alongside.
                final Disposable placeholder = Disposable.empty();
                current = placeholder;
                Disposable subscription = linkedObject.item.defaultIfEmpty(empty()).subscribe(new Consumer<T>() {
                    @Override
                    public void accept(final T object) throws Throwable {
                                complete(new PublishableObject<>(
                                        linkedObject.index,
                                        object == empty? null: object,
                                        null)
                                );
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Throwable {
                        complete(new PublishableObject<>(
                                linkedObject.index,
                                null,
                                throwable)
                        );
                    }
                });

                // If current still holds the placeholder, the task is still running and its real
                // subscription is stored. Otherwise complete already ran and current is null or
                // belongs to a later task, which must not be overwritten.
                if (current == placeholder) {
                    current = subscription;
                }
            }
        }
        }
    }

    /**
     * The result is published while the lock is held, so progress observers run under it and
     * receive results in queue order before the next task is started.
     */
    protected void complete(final PublishableObject<T> publishableObject) {
        synchronized (lock) {
        if (current != null) {
            current.dispose();
            current = null;
        }

        progress.onNext(publishableObject);

        tryNext();
        }
    }

    /**
     * The counter wraps instead of overflowing: after 2147483647 the next number is -2147483648,
     * so numbers repeat only after 2^32 adds.
     */
    protected int next() {
        if (index < Integer.MAX_VALUE) {
            index++;
        } else {
            index = Integer.MIN_VALUE;
        }

        return index;
    }

    protected static class LinkedObject<T> {
        final int index;
        final Maybe<T> item;

        public LinkedObject(final int index, final Maybe<T> item) {
            this.index = index;
            this.item = item;
        }
    }

    /**
     * On success object is set; on error throwable is set; an empty Maybe leaves both null.
     */
    public static class PublishableObject<T> {
        public final int index;
        public final T object;
        public final Throwable throwable;

        public PublishableObject(final int index, final T object, final Throwable throwable) {
            this.index = index;
            this.object = object;
            this.throwable = throwable;
        }
    }

    /**
     * Because T is erased, the sentinel passes through as T unchecked and is only ever compared by
     * identity before reaching progress.
     */
    protected T empty() {
        return (T) empty;
    }
}
