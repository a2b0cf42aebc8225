/*
 * Backs the teacher's batch list screen. initialize loads the active user, then that user's
 * creation batches, then the map from fetchCreationBatchUsers, publishing each result on its own
 * subject and moving state from "loading" to "ready" or "error". The action methods turn taps into
 * navigation: they emit any parameters on redirectParameters first, then the target activity on
 * next, then "redirect" on state. The batch list cached by initialize is shared with openGroup and
 * shareGroups.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherlistbatches;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServerInstance;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.retrylrsprogressfailed.RetryLrsProgressFailedActivity;
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.StudentGroupActivity;
import de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage.CreateStudentGroupActivity;
import de.dortevo.university.mobile.languageapplication.ui.teacherqanswer.TeacherQAnswerActivity;
import de.dortevo.university.mobile.languageapplication.ui.teachersharebatches.TeacherShareBatchesActivity;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class TeacherListBatchesViewModel extends BaseViewModel {

    private final UserObservable userObservable;
    private final UserBatchProcessObservable userBatchProcessObservable;

    /**
     * Held weakly, so this reference alone does not keep the context from being garbage collected.
     */
    private final WeakReference<Context> context;

    /**
     * PublishSubjects replay nothing, so the view must subscribe before initialize or an action
     * method runs, or it misses those events; this class emits loading, ready, error and redirect
     * here.
     */
    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    /**
     * Always emitted before next and state for the same action, so a subscriber sees the
     * parameters before the target class.
     */
    public final PublishSubject<Map<String, Serializable>> redirectParameters;
    public final PublishSubject<List<CreationBatch>> batches;
    public final PublishSubject<Map<Long, Integer>> batchUsers;
    public final PublishSubject<ParameterizedMessage> dialog;

    /**
     * Stays null until initialize receives the batch list. openGroup reads it, so it relies on that
     * load having finished; shareGroups does nothing until then.
     */
    private List<CreationBatch> creationBatches;

    public TeacherListBatchesViewModel(
            @NonNull final UserObservable userObservable,
            @NonNull final UserBatchProcessObservable userBatchProcessObservable,
            @NonNull final Context context
    ) {
        this.userObservable = userObservable;
        this.userBatchProcessObservable = userBatchProcessObservable;

        this.context = new WeakReference<>(context);

        this.state = PublishSubject.create();
        this.next = PublishSubject.create();
        this.redirectParameters = PublishSubject.create();
        this.batches = PublishSubject.create();
        this.batchUsers = PublishSubject.create();
        this.dialog = PublishSubject.create();
    }

    /**
     * Resolves every dependency through Fi.get; the ApplicationContext instance is passed as the
     * Context.
     */
    public TeacherListBatchesViewModel() {
        this(
                Fi.get(UserObservable.class),
                Fi.get(UserBatchProcessObservable.class),
                Fi.get(ApplicationContext.class)
        );
    }

    public void initialize() {
        this.state.onNext("loading");

        // Carries the user from the first flatMap to the second, because anonymous classes can
        // only capture effectively final locals, so a plain local could not be reassigned inside
        // apply.
        final AtomicReference<User> atomicUser = new AtomicReference<>();

        this.subscription(
                this.userObservable.fetchActive().flatMap(new Function<User, MaybeSource<List<CreationBatch>>>() {
                    @Override
                    public MaybeSource<List<CreationBatch>> apply(User user) throws Exception {
                        atomicUser.set(user);
                        return TeacherListBatchesViewModel.this.userBatchProcessObservable.fetchCreationBatches(user);
                    }
                })
                        .flatMap(new Function<List<CreationBatch>, MaybeSource<Map<Long, Integer>>>() {
                            @Override
                            public MaybeSource<Map<Long, Integer>> apply(List<CreationBatch> creationBatches) throws Exception {
                                // Cached before publishing, so openGroup and shareGroups can act
                                // as soon as the view has the list.
                                TeacherListBatchesViewModel.this.creationBatches = creationBatches;
                                // The list is published before the user map is fetched; if that
                                // second fetch fails, the list is already shown while state turns
                                // "error".
                                TeacherListBatchesViewModel.this.batches.onNext(creationBatches);
                                return TeacherListBatchesViewModel.this.userBatchProcessObservable.fetchCreationBatchUsers(atomicUser.get());
                            }
                        })
                        .subscribe(new Consumer<Map<Long, Integer>>() {
                            @Override
                            public void accept(Map<Long, Integer> creationBatchUsers) throws Exception {
                                TeacherListBatchesViewModel.this.batchUsers.onNext(creationBatchUsers);

                                TeacherListBatchesViewModel.this.state.onNext("ready");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Reached by a failure in any of the three fetches; the error
                                // itself is not inspected.
                                TeacherListBatchesViewModel.this.messages.top.error
                                        .onNext(new ParameterizedMessage(R.string.teacher_list_batches_error));

                                TeacherListBatchesViewModel.this.state.onNext("error");
                            }
                        })
        );

    }

    public void openGroup(CreationBatch creationBatch) {
        // contains relies on CreationBatch.equals, so only a batch from the most recently loaded
        // list leads to a redirect.
        if (!this.creationBatches.contains(creationBatch)) {
            return;
        }

        // Double-brace initialization builds an anonymous HashMap subclass; the "studentGroup" key
        // carries the batch id.
        this.redirectParameters.onNext(new HashMap<String, Serializable>() {{
            put("studentGroup", creationBatch.id);
        }});
        this.next.onNext(StudentGroupActivity.class);
        this.state.onNext("redirect");
    }

    public void createUsers() {
        this.next.onNext(CreateStudentGroupActivity.class);
        this.state.onNext("redirect");
    }

    public void shareGroups() {
        // While a SpotHttpServerInstance is set, sharing is refused with a dialog and an "error"
        // state instead of navigating.
        if (SpotHttpServerInstance.isSet()) {
            this.dialog.onNext(new ParameterizedMessage(R.string.teacher_center_share_user_batches_stop_classroom));
            this.state.onNext("error");
        } else {

            if (this.creationBatches == null) {
                return;
            }

            // Ids follow the order of the cached list; duplicates are kept, and an empty list
            // yields an empty ids list that is still sent.
            final List<Long> ids = new ArrayList<>();

            for (CreationBatch batch : this.creationBatches) {
                ids.add(batch.id);
            }

            this.redirectParameters.onNext(new HashMap<String, Serializable>() {{
                // The cast is needed because List is not Serializable as a type; the ArrayList
                // behind it is, so the cast succeeds.
                put("ids", (Serializable) ids);
            }});
            this.next.onNext(TeacherShareBatchesActivity.class);
            this.state.onNext("redirect");
        }
    }

    public void openSyncScores() {
        this.next.onNext(RetryLrsProgressFailedActivity.class);
        this.state.onNext("redirect");
    }

    public void faq() {
        this.next.onNext(TeacherQAnswerActivity.class);
        this.state.onNext("redirect");
    }
}
