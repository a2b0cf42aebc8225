/*
 * Handles the resetSelectedSubject action. It clears the active user's subjectId preference. When
 * both the local and the remote subject lists are non-empty, it deletes each local subject whose
 * id is missing from the remote list, after calling deleteOffline for each of that subject's
 * chapters. It then reopens MainActivity. handleAction runs these steps as one RxJava chain over
 * the user, subject and chapter observables, carrying the two lists between steps in
 * AtomicReference holders. Both terminal consumers dispose the chain, report completion and call
 * forceSubjectSelection, so MainActivity is started whatever the outcome.
 */
package de.dortevo.university.mobile.languageapplication.pushnotification.actions;

import android.content.Context;
import android.content.Intent;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.PushNotification;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.pushnotification.PushNotificationObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.pushnotification.PushNotificationCallback;
import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class ResetSelectedSubjectAction extends BaseAction {

    public static final String ACTION = "resetSelectedSubject";

    /**
     * Held weakly so this action does not keep the context from being garbage collected; it is
     * read only in forceSubjectSelection.
     */
    private final WeakReference<Context> context;

    private final UserObservable userObservable;
    private final SubjectObservable subjectObservable;
    private final ChapterObservable chapterObservable;

    /**
     * Keeps only the callback from the caller; the context and each observable are Fi.get results
     * for their classes.
     */
    public ResetSelectedSubjectAction(
            final PushNotificationCallback pushNotificationCallback
    ) {
        this(
                Fi.get(ApplicationContext.class),
                Fi.get(UserObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(ChapterObservable.class),
                Fi.get(PushNotificationObservable.class),
                pushNotificationCallback
        );
    }

    /**
     * Wraps the given context in a WeakReference; the push notification observable and the
     * callback are handed to BaseAction.
     */
    public ResetSelectedSubjectAction(
            final Context context,
            final UserObservable userObservable,
            final SubjectObservable subjectObservable,
            final ChapterObservable chapterObservable,
            final PushNotificationObservable pushNotificationObservable,
            final PushNotificationCallback pushNotificationCallback
    ) {
        super(
                pushNotificationObservable,
                pushNotificationCallback
        );

        this.context = new WeakReference<>(context);

        this.userObservable = userObservable;
        this.subjectObservable = subjectObservable;
        this.chapterObservable = chapterObservable;
    }

    @Override
    protected void handleAction(
            final PushNotification pushNotification
    ) {
        // Chain subscription holder, disposed by whichever terminal consumer runs.
        final CompositeDisposable compositeDisposable = new CompositeDisposable();
        // Anonymous classes can capture only effectively final locals, so these holders carry the
        // fetched local and remote lists into the later comparison step.
        final AtomicReference<List<Subject>> localSubjects = new AtomicReference<>();
        final AtomicReference<List<Subject>> remoteSubjects = new AtomicReference<>();

        compositeDisposable.add(
                userObservable
                        .fetchActive()
                        .flatMap(new Function<User, MaybeSource<UserPreferences>>() {
                            @Override
                            public MaybeSource<UserPreferences> apply(final User user) {
                                // Clears subjectId on the fetched user's preferences object in
                                // place and stores that same object; no copy is made.
                                UserPreferences userPreferences = user.preferences;

                                userPreferences.subjectId = null;

                                return userObservable.storeUserPreferences(userPreferences);
                            }
                        })
                        .flatMap(new Function<UserPreferences, MaybeSource<List<Subject>>>() {
                            @Override
                            public MaybeSource<List<Subject>> apply(
                                    final UserPreferences userPreferences
                            ) {
                                // The stored preferences value is ignored; only its success lets
                                // the local subjects be loaded.
                                return subjectObservable
                                        .fetchAllLocal();
                            }
                        })
                        .defaultIfEmpty(new ArrayList<Subject>())
                        .toMaybe()
                        .flatMap(new Function<List<Subject>, MaybeSource<List<Subject>>>() {
                            // defaultIfEmpty above turns an empty result into an empty list, so
                            // this step and the remote fetch still run. That includes no active
                            // user or no stored preferences, and an empty local list later leads
                            // to no deletions.
                            @Override
                            public MaybeSource<List<Subject>> apply(
                                    final List<Subject> subjects
                            ) {
                                localSubjects.set(subjects);

                                return subjectObservable
                                        .fetchAllRemote();
                            }
                        })
                        .defaultIfEmpty(new ArrayList<Subject>())
                        .toMaybe()
                        .flatMap(new Function<List<Subject>, MaybeSource<List<Subject>>>() {
                            @Override
                            public MaybeSource<List<Subject>> apply(
                                    final List<Subject> subjects
                            ) {
                                // The remote list falls back to an empty list in the same way
                                // before it arrives here.
                                remoteSubjects.set(subjects);

                                // Keeps each local subject whose id matches no remote id,
                                // comparing with ==. For example, local ids 1, 2, 3 and remote ids
                                // 2, 4 give the list 1, 3.
                                List<Subject> cleanedUpSubjects = new ArrayList<>();
                                List<Subject> tempLocalSubjects = localSubjects.get();
                                List<Subject> tempRemoteSubjects = remoteSubjects.get();

                                // With either list empty nothing is kept, so an empty remote
                                // result never causes local subjects to be deleted.
                                if (
                                        !tempLocalSubjects.isEmpty()
                                                && !tempRemoteSubjects.isEmpty()
                                ) {
                                    // The labelled continue lets a match in the inner loop skip
                                    // the add below and move on to the next local subject, at a
                                    // cost of local count times remote count comparisons.
                                    OUTER_LOOP:
                                    for (Subject localSubject : tempLocalSubjects) {
                                        for (Subject remoteSubject : tempRemoteSubjects) {
                                            if (localSubject.id == remoteSubject.id) {
                                                continue OUTER_LOOP;
                                            }
                                        }

                                        cleanedUpSubjects.add(localSubject);
                                    }
                                }

                                return Maybe.just(cleanedUpSubjects);
                            }
                        })
                        .flatMap(new Function<List<Subject>, MaybeSource<List<Subject>>>() {
                            @Override
                            public MaybeSource<List<Subject>> apply(
                                    final List<Subject> cleanedUpSubjects
                            ) {
                                // Each call runs synchronously through blockingGet on the thread
                                // that delivered the list, so subjects are handled one at a time.
                                // An exception thrown here is routed to the error consumer.
                                for (Subject cleanedUpSubject : cleanedUpSubjects) {
                                    List<Chapter> chaptersToEmpty = chapterObservable
                                            .fetchAll(cleanedUpSubject.id)
                                            .blockingGet();

                                    for (Chapter chapterToEmpty : chaptersToEmpty) {
                                        chapterObservable
                                                .deleteOffline(chapterToEmpty.id)
                                                .blockingGet();
                                    }

                                    // A subject is deleted only after deleteOffline ran for all
                                    // its chapters; a failing chapter call aborts before reaching
                                    // this point.
                                    subjectObservable
                                            .delete(cleanedUpSubject)
                                            .blockingGet();
                                }

                                return Maybe.just(cleanedUpSubjects);
                            }
                        })
                        .subscribe(
                                new Consumer<List<Subject>>() {
                                    @Override
                                    public void accept(final List<Subject> cleanedUpSubjects) {
                                        // Completion is reported before the activity is started;
                                        // the deleted subjects list itself is not used.
                                        compositeDisposable.dispose();

                                        pushNotificationCallback.executed();

                                        forceSubjectSelection();
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(final Throwable throwable) {
                                        // Errors are dropped and handled like success, so
                                        // MainActivity opens even when the user, subject or
                                        // deletion steps failed.
                                        compositeDisposable.dispose();

                                        pushNotificationCallback.executed();

                                        forceSubjectSelection();
                                    }
                                }
                        )
        );
    }

    /**
     * Builds an intent for MainActivity from the weakly held context, adds
     * IntentParameters.CLEAR_BACK_STACK to its flags and starts it from that same context.
     */
    private void forceSubjectSelection() {
        Intent subjectSelectionIntent = new Intent(
                context.get(),
                MainActivity.class
        );

        subjectSelectionIntent.addFlags(IntentParameters.CLEAR_BACK_STACK);

        context.get().startActivity(subjectSelectionIntent);
    }

}
