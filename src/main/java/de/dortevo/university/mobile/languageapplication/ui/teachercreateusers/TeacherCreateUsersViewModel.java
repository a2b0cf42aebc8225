/*
 * Drives the teacher screen that generates a batch of user accounts and reports every outcome
 * through subjects the view subscribes to. createUsers validates the count, fetches the active
 * user and requests generation. waitForUserBatch then polls every three seconds until the batch
 * arrives. A finished batch becomes a QR code PDF of usernames and authentication keys, after
 * which the view is sent to the teacher main screen. The count and organization setters only
 * record form input to toggle canCreate; the request itself uses the arguments passed to
 * createUsers.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachercreateusers;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationUserBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.UserBatchResponse;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.teachermain.TeacherMainActivity;
import de.dortevo.university.mobile.languageapplication.validation.ValidateGenerateUsersCount;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidGenerateUsersException;
import de.dortevo.university.mobile.qrcode.QrCodeUser;
import de.dortevo.university.mobile.qrcode.QrCodeUtil;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jalvavo.instancefactory.Fi;

public class TeacherCreateUsersViewModel extends BaseViewModel
{
    /**
     * GENERATING is one of the state values; the others are plain literals: "ready", "loading",
     * "error" and "complete".
     */
    public static final String GENERATING = "generating";
    /**
     * Values for focus that name the input the view should focus; only FOCUS_COUNT is emitted
     * here.
     */
    public static final String FOCUS_COUNT = "count";
    public static final String FOCUS_ORGANIZATION = "organization";

    /**
     * Weak so the view model does not keep the context alive; the PDF step dereferences it for the
     * output directory.
     */
    private final WeakReference<Context> context;
    private final UserObservable userObservable;
    private final ValidateGenerateUsersCount validateGenerateUsersCount;

    /**
     * Active user stored by createUsers and reused by every poll in waitForUserBatch.
     */
    private User user;
    /**
     * Form text kept only to decide canCreate.
     */
    private String count;
    private String organization;
    /**
     * Batch id returned by generateUsers; every poll asks for this id.
     */
    private long userBatchId;

    /**
     * PublishSubjects replay nothing, so the view must subscribe before initialize or createUsers
     * emit, or it misses those values.
     */
    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<Map<String, Serializable>> redirectParameters;
    public final PublishSubject<Boolean> canCreate;
    public final PublishSubject<String> focus;

    /**
     * Emits the finished batch once, just before its PDF is generated.
     */
    public final PublishSubject<CreationUserBatch> creationUserBatch;

    public TeacherCreateUsersViewModel(
            UserObservable userObservable,
            ValidateGenerateUsersCount validateGenerateUsersCount,
            Context context
    )
    {
        super();

        this.userObservable = userObservable;
        this.validateGenerateUsersCount = validateGenerateUsersCount;
        this.context = new WeakReference<>(context);

        this.state = PublishSubject.create();
        this.next = PublishSubject.create();
        this.redirectParameters = PublishSubject.create();
        this.canCreate = PublishSubject.create();
        this.creationUserBatch = PublishSubject.create();
        this.focus = PublishSubject.create();
    }

    public TeacherCreateUsersViewModel()
    {
        this(
                Fi.get(UserObservable.class),
                Fi.get(ValidateGenerateUsersCount.class),
                Fi.get(ApplicationContext.class)
        );
    }

    /**
     * Puts the screen into its idle state; call it after the view has subscribed to state.
     */
    public void initialize()
    {
        this.state.onNext("ready");
    }

    /**
     * Uses the count and organization passed in, not the fields stored by the setters.
     */
    public void createUsers(final String count, final String organization)
    {
        // Loading comes first; on failed validation subscribers see loading then error, and no
        // request is sent.
        this.state.onNext("loading");

        if (!this.validate(count, organization)) return;

        // Ready is followed at once by generating, so state subscribers receive both, in that
        // order.
        this.state.onNext("ready");
        this.state.onNext(GENERATING);

        // If fetchActive completes without a user, neither consumer runs and state stays at
        // generating.
        this.subscription(
                this.userObservable
                        .fetchActive()
                        .flatMap(new Function<User, MaybeSource<UserBatchResponse>>()
                        {
                            @Override
                            public MaybeSource<UserBatchResponse> apply(User user) throws Exception
                            {
                                TeacherCreateUsersViewModel.this.user = user;

                                // Parses the count that validate accepted; a parse failure here
                                // would still reach the error consumer below.
                                int userCount = Integer.valueOf(count);
                                // A null or empty organization falls back to a fixed default name.
                                String organizationName = organization != null && !organization.isEmpty()
                                    ? organization
                                    : "unicef";

                                return TeacherCreateUsersViewModel.this.userObservable.generateUsers(
                                        user,
                                        userCount,
                                        organizationName
                                );
                            }
                        })
                        .subscribe(new Consumer<UserBatchResponse>()
                        {
                            @Override
                            public void accept(UserBatchResponse userBatchResponse) throws Exception
                            {
                                // Stores the id for polling and starts the first poll; the active
                                // user was already stored above.
                                TeacherCreateUsersViewModel.this.userBatchId = userBatchResponse.id;

                                TeacherCreateUsersViewModel.this.waitForUserBatch();
                            }
                        }, new Consumer<Throwable>()
                        {
                            @Override
                            public void accept(Throwable throwable) throws Exception
                            {
                                // A failure to fetch the user or to request generation ends here
                                // with one error message and the error state.
                                TeacherCreateUsersViewModel.this.messages.error.onNext(
                                    new ParameterizedMessage(R.string.teacher_create_users_error)
                                );

                                TeacherCreateUsersViewModel.this.state.onNext("error");
                            }
                        })
        );
    }

    /**
     * Records the count text and republishes canCreate.
     */
    public void count(String count)
    {
        this.count = count;

        validateCanCreate();
    }

    /**
     * Records the organization text; it does not affect the canCreate result.
     */
    public void organization(String organization)
    {
        this.organization = organization;

        validateCanCreate();
    }

    /**
     * Polls once after a three-second delay and calls itself again while the returned batch is
     * empty, with no cap on attempts. For example, a batch ready on the third poll arrives about
     * nine seconds after the first call, plus request time.
     */
    private void waitForUserBatch()
    {
        this.subscription(
                Maybe.just(true)
                        .delay(3, TimeUnit.SECONDS)
                        .flatMap(new Function<Boolean, MaybeSource<CreationUserBatch>>()
                        {
                            @Override
                            public MaybeSource<CreationUserBatch> apply(Boolean poll) throws Exception
                            {
                                return TeacherCreateUsersViewModel.this.userObservable.pollGeneratedUsers(
                                        TeacherCreateUsersViewModel.this.user,
                                        userBatchId
                                );
                            }
                        })
                        .subscribe(new Consumer<CreationUserBatch>()
                        {
                            @Override
                            public void accept(CreationUserBatch creationUserBatch) throws Exception
                            {
                                // An empty batch means generation has not finished, so another
                                // delayed poll is scheduled.
                                if (creationUserBatch.isEmpty())
                                {
                                    TeacherCreateUsersViewModel.this.waitForUserBatch();
                                }
                                else
                                {
                                    TeacherCreateUsersViewModel.this.creationUserBatch.onNext(creationUserBatch);

                                    // One QR entry per generated user, pairing its username with
                                    // its authentication key.
                                    List<QrCodeUser> qrCodeUserList = new ArrayList<>();

                                    for (UserBatch userBatch : creationUserBatch.userBatchList)
                                    {
                                        qrCodeUserList.add(new QrCodeUser(userBatch.user.username, userBatch.authenticationKey));
                                    }

                                    // The PDF goes under the app's private files directory in
                                    // user.batches, with the creation batch id passed alongside.
                                    TeacherCreateUsersViewModel.this.subscription(
                                            QrCodeUtil.INSTANCE
                                                    .generateQrCodePdf(
                                                            TeacherCreateUsersViewModel.this.context.get(),
                                                            qrCodeUserList,
                                                            creationUserBatch.creationBatch.id,
                                                            TeacherCreateUsersViewModel.this.context.get().getFilesDir().getAbsolutePath() + "/user.batches/"
                                                    )
                                                    .subscribe(new Consumer<Boolean>()
                                                    {
                                                        @Override
                                                        public void accept(Boolean result) throws Exception
                                                        {
                                                            // Only a true result finishes the flow, emitting in
                                                            // order a success message, the navigation target and
                                                            // the complete state.
                                                            if (result)
                                                            {
                                                                TeacherCreateUsersViewModel.this.messages.success.onNext(
                                                                        new ParameterizedMessage(R.string.teacher_create_users_success)
                                                                );

                                                                TeacherCreateUsersViewModel.this.next.onNext(TeacherMainActivity.class);
                                                                TeacherCreateUsersViewModel.this.state.onNext("complete");
                                                            }
                                                            else
                                                            {
                                                                // A false result is handled the same as a thrown
                                                                // error.
                                                                TeacherCreateUsersViewModel.this.messages.error.onNext(
                                                                        new ParameterizedMessage(R.string.teacher_create_users_error)
                                                                );

                                                                TeacherCreateUsersViewModel.this.state.onNext("error");
                                                            }
                                                        }
                                                    }, new Consumer<Throwable>()
                                                    {
                                                        @Override
                                                        public void accept(Throwable throwable) throws Exception
                                                        {
                                                            TeacherCreateUsersViewModel.this.messages.error.onNext(
                                                                    new ParameterizedMessage(R.string.teacher_create_users_error)
                                                            );

                                                            TeacherCreateUsersViewModel.this.state.onNext("error");
                                                        }
                                                    })
                                    );
                                }
                            }
                        }, new Consumer<Throwable>()
                        {
                            @Override
                            public void accept(Throwable throwable) throws Exception
                            {
                                // A failed poll stops polling; no further attempt is scheduled.
                                TeacherCreateUsersViewModel.this.messages.error.onNext(
                                        new ParameterizedMessage(R.string.teacher_create_users_error)
                                );

                                TeacherCreateUsersViewModel.this.state.onNext("error");
                            }
                        })
        );
    }

    /**
     * Only count is checked; organization is accepted as is and replaced by the default later if
     * empty.
     */
    private boolean validate(String count, String organization)
    {
        try
        {
            this.validateGenerateUsersCount.validate(count);

            return true;
        }
        catch (InvalidGenerateUsersException e)
        {
            // For an invalid count the user is warned, state becomes error and focus moves to the
            // count field.
            this.messages.warning.onNext(
                    new ParameterizedMessage(R.string.teacher_create_users_count_incorrect)
            );

            this.state.onNext("error");
            this.focus.onNext(FOCUS_COUNT);

            return false;
        }
    }

    /**
     * Enables creation for any non-empty count text; whether that text is acceptable is checked
     * only by validate when createUsers runs, and organization plays no part.
     */
    private void validateCanCreate()
    {
        if (this.count != null && !this.count.isEmpty())
        {
            this.canCreate.onNext(true);
        }
        else
        {
            this.canCreate.onNext(false);
        }
    }
}
