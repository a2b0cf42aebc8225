/*
 * Drives the screen that creates a student group or adds students to an existing one, and reports
 * progress to the UI only through PublishSubject streams. For generated accounts, the flow fetches
 * the active user and refreshes the avatar offline bundle. It then picks hidden bundle items,
 * requests a server batch and polls it every three seconds until it is finished. Next it registers
 * each account, gets its secret code, stores the batch, hands each new user an item and builds the
 * PDF. Scanned existing students skip generation and go straight to storing and the PDF. The user,
 * colour, icon, organization and item fields are shared state written early in a flow and read by
 * later asynchronous callbacks, and initialize(groupId) must have finished before appending to a
 * group.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBody;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchUser;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationUserBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAuthenticationDetails;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatar;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarInteraction;
import de.dortevo.university.mobile.languageapplication.data.entity.UserBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.UserBatchResponse;
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatches;
import de.dortevo.university.mobile.languageapplication.data.tools.UserBatchResponses;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.avatarofflinebundle.AvatarOfflineBundleObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchPdfObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarInteractionComboObservable;
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarObservable;
import de.dortevo.university.mobile.languageapplication.qrcode.handler.addstudents.AddedStudent;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.qrcode.QrCodeScanActivity;
import de.dortevo.university.mobile.languageapplication.validation.ValidateGenerateUsersCount;
import de.dortevo.university.mobile.languageapplication.validation.exceptions.InvalidGenerateUsersException;
import de.dortevo.university.mobile.qrcode.QrCodeUtil;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;

import org.jalvavo.instancefactory.Fi;

/**
 * Every Rx chain here is passed to subscription(...) from BaseViewModel, and user-facing success,
 * warning and error texts go out on its messages.top channels.
 */
public class CreateStudentGroupViewModel extends BaseViewModel {

    private final UserObservable userObservable;
    private final UserAuthenticationObservable userAuthenticationObservable;
    private final UserBatchPdfObservable userBatchPdfObservable;
    private final UserBatchProcessObservable userBatchProcessObservable;
    private final AvatarOfflineBundleObservable avatarOfflineBundleObservable;
    private final UserAvatarObservable userAvatarObservable;
    private final UserAvatarInteractionComboObservable userAvatarInteractionComboObservable;
    private final ValidateGenerateUsersCount validateGenerateUsersCount;
    /**
     * Held weakly so the view model does not keep the context alive; get() returns null once it is
     * collected, and preparePdf passes that result on to the default-colour lookup.
     */
    private final WeakReference<Context> context;

    /**
     * Active user captured at the start of a create flow; waitForUserBatch, storeGeneratedUsers,
     * storeExistingUsers and prepareItems read it later, so it must be set before they run.
     */
    private User user;

    /**
     * Set only by initialize(groupId); while it is null the store calls pass -1 as the batch id,
     * which selects a new group instead of appending.
     */
    private CreationBatch existingGroupBatch;
    /**
     * Users already in the loaded group; its size is the existing count that validate checks the
     * new count against, taken as 0 while this is null.
     */
    private List<CreationBatchUser> existingGroupBatchUsers;

    /**
     * Raw count text stored by count(String); only the existing-students overload of createUsers
     * reads it, the other overload takes the count as a parameter.
     */
    private String count;
    /**
     * Set by organization(String) or by createUsers; null or empty is replaced by
     * normalizeOrganization wherever it is sent on.
     */
    private String organization;
    private Integer color;
    private String icon;
    /**
     * Server id of the batch returned by generateUsers, reused by every poll in waitForUserBatch.
     */
    private long userBatchId;
    private boolean errorCorrectionLevelHigh;

    /**
     * All bodies of the local bundle, kept between prepareItems steps so the body matching the
     * active user's avatar can be searched.
     */
    private List<AvatarOfflineBundleBody> avatarOfflineBundleBodies;
    /**
     * Shuffled hidden items of the matching body, handed out in turn by generateRandomAvatar; an
     * empty list means no user receives an item.
     */
    private List<AvatarOfflineBundleItem> avatarOfflineBundleItems;
    /**
     * Round-robin cursor into avatarOfflineBundleItems; storeGeneratedUsers resets it to -1 so the
     * first pre-increment yields index 0.
     */
    private int itemIndex;

    /**
     * Emitted on state right after ready when a create flow starts; the FOCUS_ values go on the
     * focus stream to name the input the view should focus.
     */
    public static final String GENERATING = "generating";
    public static final String FOCUS_COUNT = "count";
    public static final String FOCUS_ORGANIZATION = "organization";

    /**
     * Screen states emitted here are ready, loading, error, complete, navigateWithResult and
     * GENERATING. Every subject in this class is a PublishSubject, so only subscribers present at
     * emission time see a value and nothing is replayed.
     */
    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    /**
     * Receives the stored batch at the end of a create flow, before the PDF is built;
     * existingUserBatch instead receives the loaded group with an empty user list.
     */
    public final PublishSubject<CreationUserBatch> creationUserBatch;
    public final PublishSubject<CreationUserBatch> existingUserBatch;
    public final PublishSubject<String> focus;
    /**
     * Emits true when initialize(groupId) fails for any reason, including a group id that is not
     * in the active user's list.
     */
    public final PublishSubject<Boolean> groupNonExistent;
    /**
     * Carries a mode plus current and total, so the view can follow the batch, item and PDF phases
     * one after another.
     */
    public final PublishSubject<BatchCreationProgress> batchCreationProgress;
    /**
     * Extras for the activity emitted on next; addExistingUsers fills the keys qrAddExistingMode
     * and addedStudents.
     */
    public final PublishSubject<Map<String, Serializable>> redirectParameters;

    @SuppressWarnings("WeakerAccess")
    public CreateStudentGroupViewModel() {
        this(Fi.get(UserObservable.class),
                Fi.get(UserAuthenticationObservable.class),
                Fi.get(UserBatchPdfObservable.class),
                Fi.get(UserBatchProcessObservable.class),
                Fi.get(AvatarOfflineBundleObservable.class),
                Fi.get(UserAvatarObservable.class),
                Fi.get(UserAvatarInteractionComboObservable.class),
                Fi.get(ValidateGenerateUsersCount.class),
                Fi.get(ApplicationContext.class));
    }

    /**
     * Lets callers inject every dependency; all subjects are created here, so the streams exist
     * before any initialize or createUsers call.
     */
    @SuppressWarnings("WeakerAccess")
    public CreateStudentGroupViewModel(final UserObservable userObservable,
                                       final UserAuthenticationObservable userAuthenticationObservable,
                                       final UserBatchPdfObservable userBatchPdfObservable,
                                       final UserBatchProcessObservable userBatchProcessObservable,
                                       final AvatarOfflineBundleObservable avatarOfflineBundleObservable,
                                       final UserAvatarObservable userAvatarObservable,
                                       final UserAvatarInteractionComboObservable userAvatarInteractionComboObservable,
                                       final ValidateGenerateUsersCount validateGenerateUsersCount,
                                       final Context context) {
        super();
        this.userObservable = userObservable;
        this.userAuthenticationObservable = userAuthenticationObservable;
        this.userBatchPdfObservable = userBatchPdfObservable;
        this.userBatchProcessObservable = userBatchProcessObservable;
        this.avatarOfflineBundleObservable = avatarOfflineBundleObservable;
        this.userAvatarObservable = userAvatarObservable;
        this.userAvatarInteractionComboObservable = userAvatarInteractionComboObservable;
        this.validateGenerateUsersCount = validateGenerateUsersCount;
        this.context = new WeakReference<>(context);
        state = PublishSubject.create();
        next = PublishSubject.create();
        creationUserBatch = PublishSubject.create();
        existingUserBatch = PublishSubject.create();
        focus = PublishSubject.create();
        groupNonExistent = PublishSubject.create();
        batchCreationProgress = PublishSubject.create();
        redirectParameters = PublishSubject.create();
    }

    /**
     * Used for a new group: there is nothing to load, so the screen is ready at once and
     * existingGroupBatch stays null.
     */
    @SuppressWarnings("WeakerAccess")
    public void initialize() {
        state.onNext("ready");
    }

    /**
     * Loads group groupId of the active user for appending. Any failure in the chain shows the
     * not-found message, emits error and then emits groupNonExistent true.
     */
    @SuppressWarnings("WeakerAccess")
    public void initialize(final long groupId) {
        state.onNext("loading");
        subscription(userObservable.fetchActive()
                .flatMap(new Function<User, MaybeSource<List<CreationBatch>>>() {
                    @Override
                    public MaybeSource<List<CreationBatch>> apply(final User user) throws Throwable {
                        return userBatchProcessObservable.fetchCreationBatches(user);
                    }
                })
                .map(new Function<List<CreationBatch>, CreationBatch>() {
                    @Override
                    public CreationBatch apply(final List<CreationBatch> creationBatches) throws Throwable {
                        // Linear scan by id; a miss throws so the chain reaches the error consumer
                        // instead of completing empty with no callback.
                        for (CreationBatch creationBatch : creationBatches) {
                            if (creationBatch.id == groupId) {
                                return creationBatch;
                            }
                        }
                        throw new IllegalArgumentException("Batch not found");
                    }
                })
                .map(new Function<CreationBatch, CreationBatch>() {
                    @Override
                    public CreationBatch apply(final CreationBatch creationBatch) throws Throwable {
                        // Rebuilds the batch with the default colour and default icon name filled
                        // in, so later store and PDF calls get no null there from this group.
                        return new CreationBatch(
                                creationBatch.id,
                                creationBatch.key,
                                creationBatch.label,
                                creationBatch.creatorId,
                                creationBatch.color != null ? creationBatch.color : CreationBatches.getDefaultColor(),
                                creationBatch.icon != null ? creationBatch.icon : CreationBatches.getDefaultIcon().name(),
                                creationBatch.createdAt,
                                creationBatch.updatedAt
                        );
                    }
                })
                .flatMap(new Function<CreationBatch, MaybeSource<List<CreationBatchUser>>>() {
                    @Override
                    public MaybeSource<List<CreationBatchUser>> apply(final CreationBatch creationBatch) throws Throwable {
                        // Saved before the users are fetched, so the group can already be shown
                        // and the store calls target this id once users are added.
                        existingGroupBatch = creationBatch;
                        existingUserBatch.onNext(new CreationUserBatch(
                                existingGroupBatch,
                                new ArrayList<>()
                        ));
                        return userBatchProcessObservable.fetchCreationBatchUsers(creationBatch.id);
                    }
                })
                .subscribe(
                        new Consumer<List<CreationBatchUser>>() {
                            @Override
                            public void accept(final List<CreationBatchUser> creationBatchUsers) throws Throwable {
                                // The screen becomes ready only now; validate counts these users,
                                // so creating users before this point would treat the group as
                                // empty.
                                existingGroupBatchUsers = creationBatchUsers;

                                state.onNext("ready");
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) throws Throwable {
                                messages.top.error.onNext(new ParameterizedMessage(R.string.teacher_create_group_not_found));
                                state.onNext("error");

                                groupNonExistent.onNext(true);
                            }
                        }
                ));
    }

    /**
     * Generates count new accounts. If validation fails it has already shown its warning and set
     * error, so this method just returns.
     */
    @SuppressWarnings("WeakerAccess")
    public void createUsers(final String count,
                            final String organization,
                            final Integer color,
                            final String icon,
                            final boolean errorCorrectionLevelHigh) {
        if (!validate(count, organization)) {
            return;
        }

        state.onNext("loading");
        // Starts the batch phase at 0 of 1; waitForUserBatch moves it to 1 of 1 after each poll.
        batchCreationProgress.onNext(new BatchCreationProgress(BatchCreationProgress.MODE_GENERATING_BATCH, 0, 1));

        this.organization = organization;
        // Settings go into fields because storeGeneratedUsers and preparePdf read them
        // asynchronously, after this call has returned.
        this.color = color != null ? color : CreationBatches.getDefaultColor();
        this.icon = icon != null ? icon : CreationBatches.getDefaultIcon().name();
        this.errorCorrectionLevelHigh = errorCorrectionLevelHigh;

        // ready is emitted and then immediately GENERATING, so the view sees loading end and the
        // generating phase begin.
        state.onNext("ready");
        state.onNext(GENERATING);

        subscription(userObservable.fetchActive()
                .flatMap(new Function<User, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final User user) throws Throwable {
                        CreateStudentGroupViewModel.this.user = user;

                        // The bundle must be current before prepareItems reads its bodies from
                        // local storage.
                        return ensureLatestAvatarOfflineBundle();
                    }
                })
                .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final Boolean aBoolean) throws Throwable {
                        return prepareItems();
                    }
                })
                .flatMap(new Function<Boolean, MaybeSource<UserBatchResponse>>() {
                    @Override
                    public MaybeSource<UserBatchResponse> apply(final Boolean aBoolean) throws Throwable {
                        // count is parsed only after validate has accepted it; an exception thrown
                        // inside apply would still reach the error consumer below.
                        return userBatchProcessObservable.generateUsers(user, Integer.valueOf(count), normalizeOrganization());
                    }
                })
                .subscribe(
                        new Consumer<UserBatchResponse>() {
                            @Override
                            public void accept(final UserBatchResponse userBatchResponse) throws Throwable {
                                // Remembered so every poll asks for this same batch; polling
                                // starts only once the id is known.
                                userBatchId = userBatchResponse.id;
                                waitForUserBatch();
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) throws Throwable {
                                messages.top.error.onNext(new ParameterizedMessage(R.string.teacher_create_users_error));
                                state.onNext("error");
                            }
                        }
                ));
    }

    /**
     * Adds scanned existing students instead of generating accounts. It validates the count and
     * organization fields set through count() and organization(), not the size of
     * existingStudents.
     */
    @SuppressWarnings("WeakerAccess")
    public void createUsers(final List<AddedStudent> existingStudents,
                            final Integer color,
                            final String icon,
                            final boolean errorCorrectionLevelHigh) {
        if (!validate(count, organization)) {
            return;
        }

        state.onNext("loading");

        // No organization is taken here; the stored field, or the fallback from
        // normalizeOrganization, is what storeExistingUsers sends.
        this.color = color != null ? color : CreationBatches.getDefaultColor();
        this.icon = icon != null ? icon : CreationBatches.getDefaultIcon().name();
        this.errorCorrectionLevelHigh = errorCorrectionLevelHigh;

        state.onNext("ready");
        state.onNext(GENERATING);

        subscription(userObservable.fetchActive()
                .subscribe(
                        new Consumer<User>() {
                            @Override
                            public void accept(final User currentUser) throws Throwable {
                                CreateStudentGroupViewModel.this.user = currentUser;

                                final List<UserAuthenticationDetails> userAuthenticationDetails = new ArrayList<>();
                                // Each scanned student becomes a user id plus its authentication
                                // code, kept in scan order.
                                for (AddedStudent student : existingStudents) {
                                    userAuthenticationDetails.add(new UserAuthenticationDetails(
                                            student.getStudent().getUserId(),
                                            student.getAuthenticationCode()
                                    ));
                                }

                                storeExistingUsers(userAuthenticationDetails);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) throws Throwable {
                                messages.top.error.onNext(new ParameterizedMessage(R.string.teacher_create_users_error));
                                state.onNext("error");
                            }
                        }
                ));
    }

    /**
     * Opens the QR scanner in add-existing mode and hands over the students added so far.
     */
    @SuppressWarnings("WeakerAccess")
    public void addExistingUsers(final List<AddedStudent> currentlyAddedStudents) {
        // Emission order is target activity, then its extras, then navigateWithResult, so a view
        // acting on the last state already holds both.
        next.onNext(QrCodeScanActivity.class);
        redirectParameters.onNext(new HashMap<String, Serializable>() {{
            put("qrAddExistingMode", true);
            // The cast requires the list object to be Serializable at runtime; otherwise a
            // ClassCastException is thrown here.
            put("addedStudents", (Serializable) currentlyAddedStudents);
        }});
        state.onNext("navigateWithResult");
    }

    /**
     * Stores the raw count text without checking it; validation happens only when createUsers
     * runs.
     */
    @SuppressWarnings("WeakerAccess")
    public void count(final String count) {
        this.count = count;
    }

    /**
     * Stores the organization text as given; null or empty becomes the fallback from
     * normalizeOrganization later.
     */
    @SuppressWarnings("WeakerAccess")
    public void organization(final String organization) {
        this.organization = organization;
    }

    /**
     * Polls the server batch by waiting 3000 ms and asking for its status. A finished response
     * goes to storeGeneratedUsers; otherwise the method subscribes again, so rounds repeat until a
     * finished response arrives or a poll fails.
     */
    private void waitForUserBatch() {
        subscription(Maybe.just(true)
                .delay(3000L, TimeUnit.MILLISECONDS)
                .flatMap(new Function<Boolean, MaybeSource<UserBatchResponse>>() {
                    @Override
                    public MaybeSource<UserBatchResponse> apply(final Boolean aBoolean) throws Throwable {
                        return userBatchProcessObservable.pollGeneratedUsers(user, userBatchId);
                    }
                })
                .subscribe(
                        new Consumer<UserBatchResponse>() {
                            @Override
                            public void accept(final UserBatchResponse creationUserBatch) throws Throwable {
                                // Reported on every poll, finished or not, so the batch phase
                                // shows complete as soon as the server answers.
                                batchCreationProgress.onNext(new BatchCreationProgress(BatchCreationProgress.MODE_GENERATING_BATCH, 1, 1));
                                if (UserBatchResponses.isFinished(creationUserBatch)) {
                                    storeGeneratedUsers(creationUserBatch);
                                } else {
                                    waitForUserBatch();
                                }
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) throws Throwable {
                                messages.top.error.onNext(new ParameterizedMessage(R.string.teacher_create_users_error));
                                state.onNext("error");
                            }
                        }
                ));
    }

    /**
     * Turns each generated entry into a registered user plus secret code. Maybe.concat handles the
     * entries one at a time in list order, a failing step fails the whole result, and an entry
     * whose steps complete empty is left out of the list.
     */
    private Maybe<List<UserBatch>> generateSecretCodes(final List<UserBatch> userBatchList) {
        final List<Maybe<UserBatch>> results = new ArrayList<>();

        for (final UserBatch userBatch : userBatchList) {
            // One holder per entry carries the registered user from the first step to the step
            // that builds the UserBatch, which itself only receives the code.
            final AtomicReference<User> userAtomicReference = new AtomicReference<>();
            results.add(
                    userAuthenticationObservable.registerWithAuthenticationKey(userBatch.authenticationKey)
                            .flatMap(new Function<User, MaybeSource<String>>() {
                                @Override
                                public MaybeSource<String> apply(final User user) throws Throwable {
                                    userAtomicReference.set(user);
                                    return userAuthenticationObservable.generateSecretCode(user);
                                }
                            })
                            .flatMap(new Function<String, MaybeSource<UserBatch>>() {
                                @Override
                                public MaybeSource<UserBatch> apply(final String secretCode) throws Throwable {
                                    return Maybe.just(new UserBatch(userAtomicReference.get(), secretCode));
                                }
                            })
            );
        }

        // toList gives an empty list for an empty input, so a batch with no entries still moves on
        // to storage.
        return Maybe.concat(results).toList().toMaybe();
    }

    /**
     * Stores the registered users, gives each one a bundle item, then publishes the batch and
     * starts the PDF.
     */
    private void storeGeneratedUsers(final UserBatchResponse userBatchResponse) {
        // -1 is sent when no group was loaded, creating a new one; otherwise the users join
        // existingGroupBatch.
        final Long existingBatchId = existingGroupBatch != null ? existingGroupBatch.id : -1L;
        subscription(generateSecretCodes(userBatchResponse.userBatchList)
                .flatMap(new Function<List<UserBatch>, MaybeSource<CreationUserBatch>>() {
                    @Override
                    public MaybeSource<CreationUserBatch> apply(final List<UserBatch> userBatches) throws Throwable {
                        // The response is rebuilt around the users that now carry secret codes,
                        // keeping the server id and status.
                        return userBatchProcessObservable.storeGeneratedUsers(
                                new UserBatchResponse(
                                        userBatchResponse.id,
                                        userBatchResponse.status,
                                        userBatches
                                ),
                                user,
                                normalizeOrganization(),
                                color,
                                icon,
                                existingBatchId
                        );
                    }
                })
                .flatMap(new Function<CreationUserBatch, MaybeSource<CreationUserBatch>>() {
                    @Override
                    public MaybeSource<CreationUserBatch> apply(final CreationUserBatch result) throws Throwable {
                        final List<Maybe<User>> results = new ArrayList<>();

                        final int size = result.userBatchList.size();
                        // Counter shared by all per-user steps; concat runs them in order, so with
                        // 3 users progress goes 1/3, 2/3, 3/3.
                        final AtomicReference<Integer> atomicIndex = new AtomicReference<>(0);

                        // Reset for each batch so the item handout starts at the first shuffled
                        // item.
                        itemIndex = -1;

                        for (final UserBatch userBatch : result.userBatchList) {
                            results.add(
                                    Maybe.just(userBatch.user)
                                            .flatMap(new Function<User, MaybeSource<User>>() {
                                                @Override
                                                public MaybeSource<User> apply(final User user) throws Throwable {
                                                    int current = atomicIndex.get();
                                                    // Pre-increment, so the first user reports 1 rather
                                                    // than 0.
                                                    atomicIndex.set(++current);
                                                    batchCreationProgress.onNext(new BatchCreationProgress(BatchCreationProgress.MODE_GENERATING_HATS, current, size));
                                                    return generateRandomAvatar(user);
                                                }
                                            })
                            );
                        }

                        // The avatar results are only waited for; the stored batch itself is
                        // passed on unchanged.
                        return Maybe.concat(results)
                                .toList()
                                .toMaybe()
                                .flatMap(new Function<List<User>, MaybeSource<CreationUserBatch>>() {
                                    @Override
                                    public MaybeSource<CreationUserBatch> apply(final List<User> users) throws Throwable {
                                        return Maybe.just(result);
                                    }
                                });
                    }
                })
                .subscribe(
                        new Consumer<CreationUserBatch>() {
                            @Override
                            public void accept(final CreationUserBatch result) throws Throwable {
                                creationUserBatch.onNext(result);
                                // The PDF needs a stored group id; with no creationBatch only the
                                // batch is published and no PDF or completion state follows.
                                if (result.creationBatch != null) {
                                    preparePdf(result.creationBatch.id, result.creationBatch.label, result.creationBatch.color);
                                }
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) throws Throwable {
                                messages.top.error.onNext(new ParameterizedMessage(R.string.teacher_create_users_error));
                                state.onNext("error");
                            }
                        }
                ));
    }

    /**
     * Stores scanned students into the loaded group, or a new one with -1, using the saved
     * organization, colour and icon, then publishes the batch and builds the PDF.
     */
    private void storeExistingUsers(final List<UserAuthenticationDetails> usersDetails) {
        final Long existingBatchId = existingGroupBatch != null ? existingGroupBatch.id : -1L;
        subscription(userBatchProcessObservable.storeExistingUsers(
                usersDetails,
                user,
                normalizeOrganization(),
                color,
                icon,
                existingBatchId)
                .subscribe(
                        new Consumer<CreationUserBatch>() {
                            @Override
                            public void accept(final CreationUserBatch result) throws Throwable {
                                creationUserBatch.onNext(result);
                                preparePdf(result.creationBatch.id, result.creationBatch.label, result.creationBatch.color);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) throws Throwable {
                                messages.top.error.onNext(new ParameterizedMessage(R.string.teacher_create_users_error));
                                state.onNext("error");
                            }
                        }
                ));
    }

    /**
     * Runs two subscriptions side by side: one relays PDF progress from QrCodeUtil as
     * MODE_GENERATING_PDF, the other generates the PDF and sets the final state.
     */
    private void preparePdf(final Long batchId, final String label, final Integer color) {
        subscription(QrCodeUtil.INSTANCE
                .getPdfGenerationProgress()
                .subscribe(
                        new Consumer<Pair<Integer, Integer>>() {
                            @Override
                            public void accept(final Pair<Integer, Integer> progressPair) throws Throwable {
                                // The first value of the pair becomes current and the second
                                // becomes total.
                                batchCreationProgress.onNext(new BatchCreationProgress(
                                        BatchCreationProgress.MODE_GENERATING_PDF,
                                        progressPair.getFirst(),
                                        progressPair.getSecond()
                                ));
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) throws Throwable {
                                // progress errors are ignored
                            }
                        }
                ));

        subscription(userBatchPdfObservable.generate(
                batchId,
                label,
                color != null ? color : CreationBatches.getDefaultColor(context.get()),
                errorCorrectionLevelHigh)
                .subscribe(
                        new Consumer<Boolean>() {
                            @Override
                            public void accept(final Boolean success) throws Throwable {
                                // A false result is handled like a failure, with the error message
                                // and error state instead of complete.
                                if (success) {
                                    messages.top.success.onNext(new ParameterizedMessage(R.string.teacher_create_users_success));
                                    state.onNext("complete");
                                } else {
                                    messages.top.error.onNext(new ParameterizedMessage(R.string.teacher_create_users_error));
                                    state.onNext("error");
                                }
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) throws Throwable {
                                messages.top.error.onNext(new ParameterizedMessage(R.string.teacher_create_users_error));
                                state.onNext("error");
                            }
                        }
                ));
    }

    /**
     * Chooses the items to hand out. It loads all bundle bodies, finds the one matching the active
     * user's avatar body, keeps that body's hidden items and shuffles them. When no body matches
     * it still completes with true through switchIfEmpty.
     */
    private Maybe<Boolean> prepareItems() {
        return avatarOfflineBundleObservable
                .fetchAvatarOfflineBundleBodies()
                .flatMap(new Function<List<AvatarOfflineBundleBody>, MaybeSource<UserAvatar>>() {
                    @Override
                    public MaybeSource<UserAvatar> apply(final List<AvatarOfflineBundleBody> bundleBodies) throws Throwable {
                        avatarOfflineBundleBodies = bundleBodies;

                        // Makes sure the active user has a local avatar, whose body id is then
                        // compared against the bundle bodies.
                        return userAvatarObservable.ensureLocalUserAvatar(user);
                    }
                })
                .flatMap(new Function<UserAvatar, MaybeSource<AvatarOfflineBundleBody>>() {
                    @Override
                    public MaybeSource<AvatarOfflineBundleBody> apply(final UserAvatar userAvatar) throws Throwable {
                        for (AvatarOfflineBundleBody avatarOfflineBundleBody : avatarOfflineBundleBodies) {
                            // Match by id: an avatar body id of 4 selects the bundle body whose id
                            // is 4.
                            if (avatarOfflineBundleBody.id == userAvatar.avatarBody.id) {
                                return Maybe.just(avatarOfflineBundleBody);
                            }
                        }

                        // If the user's avatar body is not in the bundle, no items are handed out
                        // and the batch continues without them.
                        avatarOfflineBundleItems = new ArrayList<>();
                        return Maybe.empty();
                    }
                })
                .flatMap(new Function<AvatarOfflineBundleBody, MaybeSource<List<AvatarOfflineBundleItem>>>() {
                    @Override
                    public MaybeSource<List<AvatarOfflineBundleItem>> apply(final AvatarOfflineBundleBody avatarOfflineBundleBody) throws Throwable {
                        List<AvatarOfflineBundleItem> avatarOfflineBundleItems = new ArrayList<>();

                        // Only items flagged hidden are collected, so items without the flag are
                        // never handed out by this flow.
                        for (AvatarOfflineBundleItem avatarOfflineBundleItem : avatarOfflineBundleBody.items) {
                            if (avatarOfflineBundleItem.hidden) {
                                avatarOfflineBundleItems.add(avatarOfflineBundleItem);
                            }
                        }

                        // Shuffled once per batch, so the round-robin order differs from one batch
                        // to the next.
                        Collections.shuffle(avatarOfflineBundleItems);

                        return Maybe.just(avatarOfflineBundleItems);
                    }
                })
                .flatMap(new Function<List<AvatarOfflineBundleItem>, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final List<AvatarOfflineBundleItem> bundleItems) throws Throwable {
                        avatarOfflineBundleItems = bundleItems;

                        return Maybe.just(true);
                    }
                })
                .switchIfEmpty(Maybe.just(true));
    }

    /**
     * Gives one bundle item to user and then emits that same user. Items cycle round-robin: with 3
     * items, itemIndex runs 0, 1, 2, 0 and so on. Any failure while adding the item is swallowed
     * and the user is still emitted, so one failed item does not stop the batch.
     */
    private Maybe<User> generateRandomAvatar(final User user) {
        // With no items to give, the user passes through unchanged.
        if (avatarOfflineBundleItems.size() == 0) {
            return Maybe.just(user);
        }

        final AtomicReference<AvatarOfflineBundleItem> atomicReferenceItem = new AtomicReference<>();

        return Maybe.just(avatarOfflineBundleItems)
                .flatMap(new Function<List<AvatarOfflineBundleItem>, MaybeSource<AvatarOfflineBundleItem>>() {
                    @Override
                    public MaybeSource<AvatarOfflineBundleItem> apply(final List<AvatarOfflineBundleItem> avatarOfflineBundleItems) throws Throwable {
                        // Wraps to 0 after the last index; starting from -1, the first call picks
                        // index 0.
                        if (itemIndex < avatarOfflineBundleItems.size() - 1) {
                            ++itemIndex;
                        } else {
                            itemIndex = 0;
                        }

                        return Maybe.just(avatarOfflineBundleItems.get(itemIndex));
                    }
                })
                .flatMap(new Function<AvatarOfflineBundleItem, MaybeSource<UserAvatarInteraction>>() {
                    @Override
                    public MaybeSource<UserAvatarInteraction> apply(final AvatarOfflineBundleItem avatarOfflineBundleItem) throws Throwable {
                        atomicReferenceItem.set(avatarOfflineBundleItem);

                        // Adds the chosen item id to the user; the returned interaction is only
                        // used to continue the chain.
                        return userAvatarInteractionComboObservable.addToUser(user, atomicReferenceItem.get().id);
                    }
                })
                .flatMap(new Function<UserAvatarInteraction, MaybeSource<User>>() {
                    @Override
                    public MaybeSource<User> apply(final UserAvatarInteraction userAvatarInteraction) throws Throwable {
                        return Maybe.just(user);
                    }
                })
                .onErrorResumeWith(Maybe.just(user));
    }

    /**
     * Checks count against the room left in the group. On failure it shows one of three warnings,
     * emits error, focuses the count field and returns false.
     */
    private boolean validate(final String count, final String organization) {
        final int existingCount = existingGroupBatchUsers != null ? existingGroupBatchUsers.size() : 0;

        // Must be set before validate so the validator knows how many users the group already
        // holds.
        validateGenerateUsersCount.setCurrentCount(existingCount);

        try {
            validateGenerateUsersCount.validate(count);

            return true;
        } catch (InvalidGenerateUsersException e) {
            // Three cases are covered: a new group, a full group and a partly filled one. For
            // example, with 10 existing users the append warning carries MAX_COUNT - 10 as its
            // argument.
            if (existingCount == 0) {
                messages.top.warning.onNext(new ParameterizedMessage(
                        R.string.teacher_create_users_count_incorrect,
                        new Object[]{ValidateGenerateUsersCount.MAX_COUNT}
                ));
            } else if (existingCount == ValidateGenerateUsersCount.MAX_COUNT) {
                messages.top.warning.onNext(new ParameterizedMessage(
                        R.string.teacher_create_users_count_incorrect_no_more_left,
                        new Object[]{ValidateGenerateUsersCount.MAX_COUNT}
                ));
            } else {
                messages.top.warning.onNext(new ParameterizedMessage(
                        R.string.teacher_create_users_count_incorrect_append,
                        new Object[]{(ValidateGenerateUsersCount.MAX_COUNT - existingCount)}
                ));
            }
            state.onNext("error");
            focus.onNext(FOCUS_COUNT);

            return false;
        }
    }

    /**
     * A null or empty organization falls back to a fixed default string, so the generate and store
     * calls always receive a non-empty value.
     */
    private String normalizeOrganization() {
        return organization != null && !organization.isEmpty() ? organization : "unicef";
    }

    /**
     * Brings the local avatar bundle up to date. If the server reports an update, the bundle is
     * fetched and installed; otherwise the local bundle is installed only if it is not installed
     * yet.
     */
    private Maybe<Boolean> ensureLatestAvatarOfflineBundle() {
        final AtomicReference<User> userAtomicReference = new AtomicReference<>();
        return userObservable.fetchActive()
                .flatMap(new Function<User, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final User user) throws Throwable {
                        userAtomicReference.set(user);

                        return avatarOfflineBundleObservable.checkAvatarOfflineBundleUpdateAvailable(user);
                    }
                })
                .onErrorReturnItem(false)
                .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final Boolean updateAvailable) throws Throwable {
                        if (updateAvailable) {
                            return avatarOfflineBundleObservable
                                    .fetchOnlineAvatarOfflineBundle(userAtomicReference.get())
                                    .flatMap(new Function<AvatarOfflineBundle, MaybeSource<Boolean>>() {
                                        @Override
                                        public MaybeSource<Boolean> apply(final AvatarOfflineBundle avatarOfflineBundle) throws Throwable {
                                            return avatarOfflineBundleObservable.installAvatarOfflineBundle(userAtomicReference.get());
                                        }
                                    });
                        } else {
                            return avatarOfflineBundleObservable
                                    .fetchAvatarOfflineBundle(userAtomicReference.get())
                                    .flatMap(new Function<AvatarOfflineBundle, MaybeSource<Boolean>>() {
                                        @Override
                                        public MaybeSource<Boolean> apply(final AvatarOfflineBundle avatarOfflineBundle) throws Throwable {
                                            // A local bundle that is present but not installed is
                                            // installed now; an installed one passes straight
                                            // through as true.
                                            if (!avatarOfflineBundle.installed) {
                                                return avatarOfflineBundleObservable.installAvatarOfflineBundle(userAtomicReference.get());
                                            }

                                            return Maybe.just(true);
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Immutable progress value for one phase; the constants below name the three phases this view
     * model reports.
     */
    public static class BatchCreationProgress {

        public final static String MODE_GENERATING_BATCH = "generatingBatch";
        public final static String MODE_GENERATING_PDF = "generatingPdf";
        public final static String MODE_GENERATING_HATS = "generatingHats";

        public final String mode;
        public final int current;
        public final int total;

        public BatchCreationProgress(final String mode,
                                     final int current,
                                     final int total) {
            this.mode = mode;
            this.current = current;
            this.total = total;
        }

        /**
         * Integer percent, rounded down: current 3 of total 8 gives 300 / 8 = 37. total must be
         * non-zero, otherwise the division throws ArithmeticException.
         */
        public int progress() {
            return current * 100 / total;
        }

    }

}
