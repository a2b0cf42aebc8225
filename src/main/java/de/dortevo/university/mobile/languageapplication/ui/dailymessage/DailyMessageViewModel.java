/*
 * Loads the active user's subject and all locally stored messages for the message screen, then
 * marks each message as read. initialize() runs from user to active subject to local messages. It
 * publishes the subject as soon as it is known. Once the messages arrive, it publishes whether
 * that subject has a pending update, then the message list, then "ready". The user and subject are
 * kept in fields because later steps need them after the chain has moved past them. downloads()
 * publishes DownloadsActivity on next followed by "redirect".
 */
package de.dortevo.university.mobile.languageapplication.ui.dailymessage;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Message;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager;
import de.dortevo.university.mobile.languageapplication.observable.message.MessageObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.downloads.DownloadsActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class DailyMessageViewModel extends BaseViewModel {
    //<editor-fold desc="Data">

    public final PublishSubject<String> state;
    /**
     * Activity class the screen should open next; downloads() is the only method here that emits
     * it.
     */
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<Subject> subject;
    public final PublishSubject<Boolean> updatesAvailable;
    public final PublishSubject<List<Message>> messagesSubject;

    private final UserObservable userObservable;
    private final SubjectObservable subjectObservable;
    private final MessageObservable messageObservable;
    private final TemporaryDataKeeperManager temporaryDataKeeperManager;

    /**
     * Both are set inside initialize(). The update check and markMessagesRead() read them, so they
     * only work after the chain has reached those steps.
     */
    private User currentUser;
    private Subject currentSubject;
    //</editor-fold>
    //<editor-fold desc="Construction">

    public DailyMessageViewModel(final UserObservable userObservable,
                                 final SubjectObservable subjectObservable,
                                 final MessageObservable messageObservable,
                                 final TemporaryDataKeeperManager temporaryDataKeeperManager) {
        this.userObservable = userObservable;
        this.subjectObservable = subjectObservable;
        this.messageObservable = messageObservable;
        this.temporaryDataKeeperManager = temporaryDataKeeperManager;

        this.state = PublishSubject.create();
        this.next = PublishSubject.create();
        this.subject = PublishSubject.create();
        this.updatesAvailable = PublishSubject.create();
        this.messagesSubject = PublishSubject.create();
    }

    public DailyMessageViewModel() {
        this(Fi.get(UserObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(MessageObservable.class),
                Fi.get(TemporaryDataKeeperManager.class));
    }
    //</editor-fold>
    //<editor-fold desc="Contracts - Loading">

    public void initialize() {
        // If any of the three fetches completes empty, neither consumer below runs and "loading"
        // remains the last state emitted.
        state.onNext("loading");

        subscription(
            userObservable.fetchActive()
            .flatMap(new Function<User, MaybeSource<Subject>>() {
                @Override
                public MaybeSource<Subject> apply(final User user)
                        throws Exception {
                    currentUser = user;
                    return subjectObservable.fetchActiveFor(user);
                }
            })
            .flatMap(new Function<Subject, MaybeSource<List<Message>>>() {
                @Override
                public MaybeSource<List<Message>> apply(final Subject subject) {
                    currentSubject = subject;
                    // Published before the messages load, so observers can show the subject while
                    // fetchAllLocal() is still running.
                    DailyMessageViewModel.this.subject.onNext(subject);
                    return messageObservable.fetchAllLocal();
                }
            })
            .subscribe(new Consumer<List<Message>>() {
                @Override
                public void accept(final List<Message> messages) {
                    // Uses the subject id saved in the previous step, because this consumer only
                    // receives the message list.
                    updatesAvailable.onNext(
                            temporaryDataKeeperManager.isSubjectPendingToUpdate(currentSubject.id)
                    );
                    messagesSubject.onNext(messages);

                    state.onNext("ready");
                    // Called after "ready", so the ready state never waits on the read-marking
                    // requests. Inside this consumer, messages is the list parameter, which
                    // shadows the inherited field of the same name.
                    markMessagesRead(messages);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable throwable) {
                    // Here messages is the inherited field, not a list. A failure in any of the
                    // three fetches ends up in this handler.
                    messages.top.errorIndefinite.onNext(new ParameterizedMessage(R.string.main_map_weekly_message_error));
                    state.onNext("error");
                }
            }));
    }
    //</editor-fold>
    //<editor-fold desc="Contracts">

    public void downloads() {
        // The target class goes out before "redirect", so an observer reacting to that state has
        // already received where to go.
        next.onNext(DownloadsActivity.class);
        state.onNext("redirect");
    }
    //</editor-fold>
    //<editor-fold desc="Helpers">

    private void markMessagesRead(final List<Message> messages) {
        // Starts one separate request per message, using the user saved by initialize(). An empty
        // list starts none, and a failing message does not stop the others.
        for (Message message : messages) {
            subscription(
                messageObservable.markAsRead(currentUser, message)
                    .subscribe(new Consumer<Message>() {
                        @Override
                        public void accept(final Message message) {
                            // intentionally left blank
                        }
                    }, new Consumer<Throwable>() {
                        // Supplying an error consumer keeps a failed mark from reaching RxJava's
                        // global error handler.
                        @Override
                        public void accept(final Throwable throwable) {
                            // intentionally left blank
                        }
                    })
            );
        }
    }
    //</editor-fold>
}
