/*
 * Builds the message lists and unread counts shown to a user from the local message store. Public
 * fetches first wait for ApiEndpointsObservable to emit and then query the local data. Stored
 * message lists pass through PredefinedMessages.translate, which turns placeholder text into
 * resource strings. When the local store is empty, fetchAllLocal seeds a welcome message. Read
 * state is written through the message DataObservable.
 */
package de.dortevo.university.mobile.languageapplication.observable.message;

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.Message;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.MessagesUndefinedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class MessageObservable {

    private final DataObservable dataObservable;
    private final PredefinedMessages predefinedMessages;
    private final ApiEndpointsObservable apiEndpointsObservable;

    public MessageObservable(final DataObservable dataObservable,
                             final PredefinedMessages predefinedMessages,
                             final ApiEndpointsObservable apiEndpointsObservable) {
        this.dataObservable = dataObservable;
        this.predefinedMessages = predefinedMessages;
        this.apiEndpointsObservable = apiEndpointsObservable;
    }

    public MessageObservable() {
        this(
                Fi.get(DataObservable.class),
                Fi.get(PredefinedMessages.class),
                Fi.get(ApiEndpointsObservable.class)
        );
    }

    /**
     * Emits nothing unless apiEndpointsObservable.fetch() emits a value. The endpoints value is
     * not read; the first argument is Hal.safe applied to a null String.
     */
    public Maybe<Integer> fetchUnreadCount(final User user) {
        return apiEndpointsObservable.fetch().flatMap(
                new Function<ApiEndpoints, MaybeSource<Integer>>() {
                    @Override
                    public MaybeSource<Integer> apply(final ApiEndpoints apiEndpoints) {
                        return fetchUnreadCount(
                                Hal.safe((String) null),
                                user
                        );
                    }
                }
        );
    }

    /**
     * local is subscribed up to three times. concat(local, local) emits the count twice, the
     * filter keeps only positive counts, concatWith appends a third query, and firstElement takes
     * the first survivor. With count 3, the first query passes and the sources after it are
     * cancelled. With count 0, both filtered values drop and the third query emits 0. If every
     * query completes empty, firstElement completes empty.
     */
    private Maybe<Integer> fetchUnreadCount(final String apiEndpointMessages, final User user) {
        Maybe<Integer> local = dataObservable.fetchUnreadCount(user.userId);

        return
                Maybe.concat(local, local)
                        .filter(
                                new Predicate<Integer>() {
                                    @Override
                                    public boolean test(final Integer count) {
                                        return count > 0;
                                    }
                                }
                        )
                        .concatWith(
                                local
                        )
                        .firstElement()
                        .doOnEvent(
                                new BiConsumer<Integer, Throwable>() {
                                    // A completion without a value reaches this callback with a
                                    // null count. Throwing here turns it into a
                                    // MessagesUndefinedException error, so a subscriber gets a
                                    // count or an error.
                                    @Override
                                    public void accept(final Integer count, final Throwable throwable) throws MessagesUndefinedException {
                                        if (count == null) {
                                            throw new MessagesUndefinedException();
                                        }
                                    }
                                }
                        );
    }

    /**
     * A count of 0 seeds a one-element list with id 0 and "__welcome__" as title and body.
     * storeAll stores it and emits it back. Any other count reads all stored messages. An empty
     * count Maybe makes the whole result empty.
     */
    public Maybe<List<Message>> fetchAllLocal() {
        return dataObservable.fetchAllCount().flatMap(
                new Function<Integer, MaybeSource<List<Message>>>() {
                    @Override
                    public MaybeSource<List<Message>> apply(final Integer count) {
                        if (count == 0) {
                            // Arrays.asList gives a fixed-size list, which is only iterated and
                            // echoed by storeAll.
                            List<Message> messages = Arrays.asList(
                                    new Message(
                                            0L, "__welcome__", "__welcome__", new Date()
                                    )
                            );

                            return dataObservable.storeAll(messages);
                        } else {
                            return dataObservable.fetchAll();
                        }
                    }
                }
        ).flatMap(
                new Function<List<Message>, MaybeSource<List<Message>>>() {
                    @Override
                    public MaybeSource<List<Message>> apply(final List<Message> messages) {
                        // Builds a new list, so the list from the data layer is not modified;
                        // translate may swap individual messages for new ones.
                        List<Message> mappedMessages = new ArrayList<>();

                        for (Message message : messages) {
                            mappedMessages.add(
                                    predefinedMessages.translate(message)
                            );
                        }

                        return Maybe.just(mappedMessages);
                    }
                }
        );
    }

    /**
     * Emits nothing unless apiEndpointsObservable.fetch() emits a value. The endpoints value is
     * not read, and Hal.safe of a null String is passed as the first argument.
     */
    public Maybe<List<Message>> fetchAllUnread(final User user) {
        return apiEndpointsObservable.fetch().flatMap(
                new Function<ApiEndpoints, MaybeSource<List<Message>>>() {
                    @Override
                    public MaybeSource<List<Message>> apply(final ApiEndpoints apiEndpoints) {
                        return fetchAllUnread(
                                Hal.safe((String) null),
                                user
                        );
                    }
                }
        );
    }

    /**
     * Follows the same three-query pattern as the private fetchUnreadCount, with a non-empty list
     * as the filter. With two unread messages, the first query passes. With an empty list, the
     * third query's empty list is emitted and maps to an empty result. Only a query that completes
     * without a list reaches the exception below.
     */
    private Maybe<List<Message>> fetchAllUnread(final String apiEndpointMessages, final User user) {
        Maybe<List<Message>> local = dataObservable.fetchAllUnread(user.userId);

        return
                Maybe.concat(local, local)
                        .filter(
                                new Predicate<List<Message>>() {
                                    @Override
                                    public boolean test(final List<Message> messages) {
                                        return messages.size() > 0;
                                    }
                                }
                        )
                        .concatWith(
                                local
                        )
                        .firstElement()
                        .doOnEvent(
                                new BiConsumer<List<Message>, Throwable>() {
                                    @Override
                                    public void accept(final List<Message> messages, final Throwable throwable) throws MessagesUndefinedException {
                                        if (messages == null) {
                                            throw new MessagesUndefinedException();
                                        }
                                    }
                                }
                        ).flatMap(
                                new Function<List<Message>, MaybeSource<List<Message>>>() {
                                    @Override
                                    public MaybeSource<List<Message>> apply(final List<Message> messages) {
                                        // Each unread message passes through translate, so a
                                        // stored welcome placeholder appears with resource text.
                                        List<Message> mappedMessages = new ArrayList<>();

                                        for (Message message : messages) {
                                            mappedMessages.add(
                                                    predefinedMessages.translate(message)
                                            );
                                        }

                                        return Maybe.just(mappedMessages);
                                    }
                                }
                        );
    }

    /**
     * Uses only user.userId; the emitted message is the argument itself, not a re-read copy.
     */
    public Maybe<Message> markAsRead(final User user, final Message message) {
        return dataObservable.markAsRead(user.userId, message);
    }

}
