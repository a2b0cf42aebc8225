/*
 * Wraps an RxJava consumer so that a value reported as handled resets its channel, which keeps the
 * channel's replayed latest value from reaching later subscribers again.
 */
package de.dortevo.university.mobile.languageapplication.message;

import io.reactivex.rxjava3.functions.Consumer;

public abstract class MessageConsumer<V, T extends MessageChannel> implements Consumer<V> {
    private final T messageChannel;

    public MessageConsumer(final T messageChannel) {
        this.messageChannel = messageChannel;
    }

    @Override
    public void accept(V object) throws Exception {
        boolean isHandled = consume(object);

        // If consume returns false or throws, the channel keeps its current value.
        if (isHandled) {
            messageChannel.reset();
        }
    }

    public abstract boolean consume(V object) throws Exception;
}
