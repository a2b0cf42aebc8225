/*
 * Wraps the message and per-user read-status DAO calls in RxJava Maybe sources that run on the IO
 * scheduler. Each method builds a Maybe from a Callable, so the DAO call runs once per
 * subscription. A null DAO result makes the Maybe complete empty. Store and mark-as-read methods
 * emit their input afterwards. MessageObservable depends on both behaviours, the empty completion
 * and the echoed input.
 */
package de.dortevo.university.mobile.languageapplication.observable.message;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.MessageDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserMessageStatusDao;
import de.dortevo.university.mobile.languageapplication.data.entity.Message;
import de.dortevo.university.mobile.languageapplication.data.entity.UserMessageStatus;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {

    private final MessageDao messageDao;
    private final UserMessageStatusDao userMessageStatusDao;

    public DataObservable(final MessageDao messageDao,
                          final UserMessageStatusDao userMessageStatusDao) {
        this.messageDao = messageDao;
        this.userMessageStatusDao = userMessageStatusDao;
    }

    /**
     * Looks up the ApplicationDatabase through Fi.get once for each DAO.
     */
    public DataObservable() {
        this(
                Fi.get(ApplicationDatabase.class).messageDao(),
                Fi.get(ApplicationDatabase.class).userMessageStatusDao()
        );
    }

    /**
     * Emits the total message count, which MessageObservable.fetchAllLocal uses to decide whether
     * to seed the welcome message.
     */
    public Maybe<Integer> fetchAllCount() {
        return Maybe.fromCallable(
                new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        return messageDao.fetchAllCount();
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Emits the unread count for the given user id, or completes empty if the DAO returns null.
     */
    public Maybe<Integer> fetchUnreadCount(final String userId) {
        return Maybe.fromCallable(
                new Callable<Integer>() {
                    @Override
                    public Integer call() {
                        return messageDao.fetchUnreadCountByUserId(userId);
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    public Maybe<List<Message>> fetchAll() {
        return Maybe.fromCallable(
                new Callable<List<Message>>() {
                    @Override
                    public List<Message> call() {
                        return messageDao.fetchAll();
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Emits the messages the DAO reports as unread for this user id.
     */
    public Maybe<List<Message>> fetchAllUnread(final String userId) {
        return Maybe.fromCallable(
                new Callable<List<Message>>() {
                    @Override
                    public List<Message> call() {
                        return messageDao.fetchAllUnreadByUserId(userId);
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Calls keep once per message, in list order, then emits the same list; fetchAllLocal relies
     * on this to show a freshly seeded list without querying again.
     */
    public Maybe<List<Message>> storeAll(final List<Message> messages) {
        return Maybe.fromCallable(
                new Callable<List<Message>>() {
                    @Override
                    public List<Message> call() {
                        for (Message netMessage : messages) {
                            messageDao.keep(netMessage);
                        }

                        return messages;
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Writes a status row that pairs the user id with the message id and a true flag, then emits
     * the message unchanged.
     */
    public Maybe<Message> markAsRead(final String userId, final Message message) {
        return Maybe.fromCallable(
                new Callable<Message>() {
                    @Override
                    public Message call() {
                        // message.id is read inside the Callable, so a null message reaches the
                        // subscriber as an error rather than being thrown from markAsRead.
                        UserMessageStatus userMessageStatus = new UserMessageStatus(userId, message.id, true);

                        userMessageStatusDao.store(userMessageStatus);

                        return message;
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

}
