/*
 * Turns the state stream of a QR code manager into screen events for a scanning screen. Each
 * manager state goes to the main subscription set up in initialize, which picks a UI state and
 * message by the state name and, for successes, by the handler class in the additional parameters.
 * That subscription also forwards redirect targets, keeps a list of added students, and counts
 * failures. Two scheduled executors, guarded by a shared lock, raise help pop-ups when scanning
 * goes on too long. processQrCode must run before the manager reports on a code, because the
 * stored code feeds the processing and failure events.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import android.graphics.Bitmap
import android.graphics.Color
import androidx.appcompat.app.AppCompatActivity
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.tools.Users
import de.dortevo.university.mobile.languageapplication.observable.groupcolor.GroupColorObservable
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarComposerObservable
import de.dortevo.university.mobile.languageapplication.qrcode.QrCode
import de.dortevo.university.mobile.languageapplication.qrcode.QrCodeManager
import de.dortevo.university.mobile.languageapplication.qrcode.exceptions.QrCodeAlreadyTeacherException
import de.dortevo.university.mobile.languageapplication.qrcode.exceptions.QrCodeSpotClientAlreadyConnectedException
import de.dortevo.university.mobile.languageapplication.qrcode.exceptions.QrCodeSpotIsCurrentlyOnException
import de.dortevo.university.mobile.languageapplication.qrcode.exceptions.QrCodeUserNotGeneratedException
import de.dortevo.university.mobile.languageapplication.qrcode.handler.AddTeacherPermissionHandler
import de.dortevo.university.mobile.languageapplication.qrcode.handler.AdvancedSettingsHandler
import de.dortevo.university.mobile.languageapplication.qrcode.handler.LoginHandler
import de.dortevo.university.mobile.languageapplication.qrcode.handler.addstudents.AddStudentsHandler
import de.dortevo.university.mobile.languageapplication.qrcode.handler.addstudents.AddedStudent
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.qrcode.errorcode.ErrorCodeActivity
import de.dortevo.university.mobile.languageapplication.ui.qrcode.info.QrCodeScanInfoActivity
import de.dortevo.university.mobile.languageapplication.ui.spotclientsettings.SpotClientSettingsActivity
import de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage.CreateStudentGroupActivity
import de.dortevo.university.mobile.qrcode.BitmapUtil
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.Serializable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.jalvavo.instancefactory.Fi

class QrCodeScanViewModel : BaseViewModel() {
    private val qrCodeManager: QrCodeManager = QrCodeManager()

    /**
     * Carries screen-level commands such as "cleanRedirect", "navigate", "complete" and
     * "navigateWithResult", each sent after the matching target is emitted on next.
     */
    val state = PublishSubject.create<String>()
    val next = PublishSubject.create<Class<out AppCompatActivity>>()
    val redirectParameters = PublishSubject.create<MutableMap<String, Serializable>>()
    val additionalParameters = PublishSubject.create<MutableMap<String, Any>>()

    val openAddTeacherPermissionFragment = PublishSubject.create<String>()
    val openLoginFragment = PublishSubject.create<String>()

    /**
     * Delay paired with a redirect; it is always emitted before the "cleanRedirect" or "complete"
     * state, so a subscriber already has it when the state arrives.
     */
    val delayOnCleanRedirect = PublishSubject.create<Long>()

    val showHelpPopUp = PublishSubject.create<Boolean>()
    val showHelpPopUpExpanded = PublishSubject.create<Boolean>()

    /**
     * The message is null for plain scanning, redirect and most successes, and carries a string
     * resource or the scanned code otherwise.
     */
    val uiState = PublishSubject.create<Pair<UiStates, ParameterizedMessage?>>()

    val failedCode = PublishSubject.create<String>()
    /**
     * Emits the new student together with the live accumulated list, not a copy, so later
     * additions also show up in earlier emitted pairs.
     */
    val studentAdded = PublishSubject.create<Pair<AddedStudent, List<AddedStudent>>>()
    val userAvatar = PublishSubject.create<Bitmap>()

    val showNearbyClassroom = PublishSubject.create<Boolean>()

    val advancedSettings = PublishSubject.create<String>()

    private val userAvatarComposerObservable: UserAvatarComposerObservable by lazy {
        Fi.get(UserAvatarComposerObservable::class.java)
    }
    private val groupColorObservable: GroupColorObservable by lazy {
        Fi.get(GroupColorObservable::class.java)
    }

    enum class UiStates {
        SCANNING,
        PROCESSING,
        SUCCESS,
        REDIRECT,
        FAILURE
    }

    /**
     * Stage-one executor for the help pop-up timers; after the first pop-up it is replaced by a
     * new executor that runs the expanded pop-up.
     */
    private var showErrorPopUpScheduler: ScheduledExecutorService? = null
    /**
     * Hides the help pop-up some time after it was shown; it is created together with the
     * stage-one executor in startTimeout.
     */
    private var cancelErrorPopUpScheduler: ScheduledExecutorService? = null
    /**
     * Guards the swap of the stage-one executor against a cancelTimeout running at the same time
     * on another thread.
     */
    private val timeoutLock = Any()
    /**
     * Students already added in this session, seeded by initialize, used to reject duplicates and
     * passed on by finishAddingUsers.
     */
    private val addedStudentsList: MutableList<AddedStudent> = mutableListOf()

    /**
     * Destroys the manager and stops any pending pop-up timers, so no scheduled task emits after
     * the view model is gone.
     */
    override fun onCleared() {
        super.onCleared()

        qrCodeManager.onDestroy()
        cancelTimeout()
    }

    fun initialize(
        isAddExistingMode: Boolean,
        previouslyAddedList: List<AddedStudent>
    ) {
        // Replaces rather than appends, so calling initialize again does not duplicate earlier
        // students.
        addedStudentsList.clear()
        addedStudentsList.addAll(previouslyAddedList)

        // In add-existing mode the manager is reset to run only an AddStudentsHandler; otherwise
        // it keeps its own handlers.
        if (isAddExistingMode) {
            qrCodeManager.reset(listOf(AddStudentsHandler(0, qrCodeManager.state)))
        }
        showHelpPopUp.onNext(false)
        // The subscription is registered before qrCodeManager.initialize is called, so any state
        // emitted during initialization reaches this handler.
        subscription(
            qrCodeManager.state.subscribe({ state ->
                // Adding students and teacher permission results stay on this screen without a clean redirect
                var emitCleanRedirect = true

                when (state.state) {
                    "scanning" -> {
                        uiState.onNext(Pair(UiStates.SCANNING, null))
                    }

                    "processing" -> {
                        // Uses the code stored by processQrCode as the message parameter.
                        uiState.onNext(Pair(UiStates.PROCESSING, ParameterizedMessage(scannedCode)))
                    }

                    "success" -> {
                        // Adding students stays on this screen, so no clean redirect is sent; a
                        // result that is not an AddedStudent emits nothing at all.
                        if (state.additionalParameters?.get("handler") == AddStudentsHandler::class.java) {
                            emitCleanRedirect = false
                            val student = state.additionalParameters.get("student")

                            if (student is AddedStudent) {
                                // Students are matched by userId. For example, if the list holds
                                // userId 7 and userId 7 is scanned again, the list is unchanged
                                // and FAILURE with the duplicate-user message is emitted.
                                if (addedStudentsList
                                        .count { a -> a.student.userId == student.student.userId } == 0
                                ) {
                                    addedStudentsList.add(student)
                                    studentAdded.onNext(Pair(student, addedStudentsList))
                                    uiState.onNext(Pair(UiStates.SUCCESS, null))
                                } else {
                                    uiState.onNext(
                                        Pair(
                                            UiStates.FAILURE,
                                            ParameterizedMessage(R.string.qr_code_status_duplicate_user)
                                        )
                                    )
                                }
                            }
                        } else if (state.additionalParameters?.get("handler") == LoginHandler::class.java) {
                            // The nickname is preferred in the welcome text and the username is
                            // used only when the nickname is missing or not a String.
                            val user = state.additionalParameters.get("user")
                            val nickname = state.additionalParameters.get("nickname") as? String

                            if (user is User) {
                                uiState.onNext(
                                    Pair(
                                        UiStates.SUCCESS,
                                        ParameterizedMessage(
                                            R.string.user_profile_pre_welcome_text,
                                            nickname ?: user.username
                                        )
                                    )
                                )

                                // Builds the mini avatar, then recolors its background: with the
                                // user's group color when a spot client is connected, otherwise
                                // with a fixed color. Errors are swallowed, so a failed fetch
                                // emits no avatar.
                                subscription(
                                    userAvatarComposerObservable
                                        .fetchBitmap(user, "MINI_AVATAR")
                                        .flatMap {
                                            if (isSpotClientConnected()) {
                                                groupColorObservable
                                                    .fetchGroupColorByUserId(user)
                                                    .flatMap { color ->
                                                        Maybe.just(
                                                            BitmapUtil.updateBackgroundColor(
                                                                it,
                                                                color
                                                            )
                                                        )
                                                    }
                                            } else {
                                                Maybe.just(
                                                    BitmapUtil.updateBackgroundColor(
                                                        it,
                                                        Color.parseColor("#E2E5E8")
                                                    )
                                                )
                                            }
                                        }.subscribe(
                                            {
                                                userAvatar.onNext(it)
                                            },
                                            {

                                            })
                                )
                            }
                        } else if (state.additionalParameters?.get("handler") == AddTeacherPermissionHandler::class.java) {
                            emitCleanRedirect = false
                            // Both values are hard casts, so a missing user or permission value
                            // throws inside the subscriber.
                            val user = state.additionalParameters.get("user") as User
                            val permissionParam =
                                state.additionalParameters.get("qrCodeAddTeacherPermission") as Serializable

                            // Anonymous users are sent to the login fragment first, with the same
                            // permission parameter; known users go straight to the permission
                            // fragment.
                            if (Users.isAnonymous(user)) {
                                openLoginFragment.onNext(permissionParam as String)
                            } else {
                                openAddTeacherPermissionFragment.onNext(permissionParam as String)
                            }
                        } else if (state.additionalParameters?.get("handler") == AdvancedSettingsHandler::class.java) {
                            // Unlike the student and teacher permission branches, this one leaves
                            // emitCleanRedirect set, so a clean redirect follows.
                            val advancedParam =
                                state.additionalParameters.get("qrCodeAdvancedSettings")
                            advancedSettings.onNext(advancedParam as String)
                        } else {
                            uiState.onNext(Pair(UiStates.SUCCESS, null))
                        }
                    }

                    "detailedFailure" -> {
                        // Picks a specific message by the exception type found in the additional
                        // parameters and falls back to the generic failure text when there is none
                        // or it is of another type.
                        uiState.onNext(Pair(UiStates.FAILURE, when {
                            (state.additionalParameters?.get("exception")) is QrCodeSpotIsCurrentlyOnException -> {
                                ParameterizedMessage(R.string.qr_code_status_failure_spot_on)
                            }

                            (state.additionalParameters?.get("exception")) is QrCodeSpotClientAlreadyConnectedException -> {
                                ParameterizedMessage(R.string.qr_code_status_failure_duplicate)
                            }

                            (state.additionalParameters?.get("exception")) is QrCodeUserNotGeneratedException -> {
                                ParameterizedMessage(R.string.qr_code_status_failure_not_generated)
                            }

                            (state.additionalParameters?.get("exception")) is QrCodeAlreadyTeacherException -> {
                                ParameterizedMessage(R.string.qr_code_status_failure_already_a_teacher)
                            }

                            else -> {
                                ParameterizedMessage(R.string.qr_code_status_failure)
                            }
                        }))
                    }

                    "failure" -> {
                        uiState.onNext(
                            Pair(
                                UiStates.FAILURE,
                                ParameterizedMessage(R.string.qr_code_status_failure)
                            )
                        )
                    }

                    "redirect" -> {
                        uiState.onNext(Pair(UiStates.REDIRECT, null))
                    }
                }

                // Success and redirect both forward whatever target activity and parameters the
                // manager supplied; each is emitted only when non-null.
                if ((state.state == "success") || (state.state == "redirect")) {
                    if (state.activityClass != null) next.onNext(state.activityClass)
                    if (state.redirectParameters != null) redirectParameters.onNext(state.redirectParameters)
                    if (state.additionalParameters != null) additionalParameters.onNext(
                        state.additionalParameters
                    )
                    if (emitCleanRedirect) {
                        // The login path gets DOUBLE_DELAY, presumably so the welcome message and
                        // avatar stay visible longer; every other clean redirect uses
                        // DEFAULT_DELAY.
                        delayOnCleanRedirect.onNext(
                            if (state.additionalParameters?.get("handler") == LoginHandler::class.java) {
                                QrCode.DOUBLE_DELAY
                            } else {
                                QrCode.DEFAULT_DELAY
                            }
                        )
                        this.state.onNext("cleanRedirect")
                    }
                }

                // Only the presence of the nearbyClassroom key matters here; its value is not
                // read.
                if ((state.state == "update")) {
                    if (state.additionalParameters?.containsKey("nearbyClassroom") == true) {
                        showNearbyClassroom.onNext(true)
                    }
                }

                // Reports the code only for plain "failure"; "detailedFailure" does not emit it.
                if ((state.state == "failure")) {
                    failedCode.onNext(scannedCode)
                }

                // In add-existing mode neither failures are counted nor help timers started.
                if (!isAddExistingMode) {
                    if ((state.state == "failure")) {
                        sequentialFails += 1

                        // The check is an equality, so the expanded help is emitted when the count
                        // reaches three, not on later failures.
                        if (sequentialFails == SCANNING_FAILURES_IN_SEQUENCE) {
                            showHelpPopUpExpanded.onNext(true)
                        }
                    }

                    // Every state other than scanning stops the help timers, so they only run
                    // while the scanner is idle.
                    if (state.state == "scanning") {
                        startTimeout()
                    } else {
                        cancelTimeout()
                    }
                }
            }, {
                // errors of the state stream are ignored
            })
        )

        qrCodeManager.initialize()
    }

    /**
     * After SCANNING_NO_RESPONSE_TIMEOUT (90 s) the help pop-up is shown. The stage-one executor
     * is then swapped for a new one that shows the expanded help 60 s later (150 s after scanning
     * began), and the pop-up is hidden 300 s after it appeared (390 s).
     */
    private fun startTimeout() {
        showErrorPopUpScheduler = Executors.newSingleThreadScheduledExecutor()
        cancelErrorPopUpScheduler = Executors.newSingleThreadScheduledExecutor()

        showErrorPopUpScheduler?.schedule({
            showHelpPopUp.onNext(true)

            // If cancelTimeout has already shut the stage-one executor down, nothing further is
            // scheduled, even though the pop-up was just shown.
            synchronized(timeoutLock) {
                val firstStage = showErrorPopUpScheduler
                if (firstStage != null && !firstStage.isShutdown) {
                    showErrorPopUpScheduler = Executors.newSingleThreadScheduledExecutor()
                    // shutdown rather than shutdownNow, because this code is running on that
                    // executor's own thread and must finish scheduling the next stages.
                    firstStage.shutdown()
                    showErrorPopUpScheduler?.schedule({
                        showHelpPopUpExpanded.onNext(true)
                    }, SCANNING_NO_RESPONSE_TIMEOUT_SECONDARY, TimeUnit.SECONDS)

                    cancelErrorPopUpScheduler?.schedule({
                        showHelpPopUp.onNext(false)
                    }, SCANNING_POPUP_CANCEL_TIMEOUT, TimeUnit.SECONDS)
                }
            }
        }, SCANNING_NO_RESPONSE_TIMEOUT, TimeUnit.SECONDS)
    }

    /**
     * shutdownNow drops all pending pop-up tasks on both executors; the executors are not
     * recreated until the next startTimeout.
     */
    private fun cancelTimeout() {
        synchronized(timeoutLock) {
            showErrorPopUpScheduler?.shutdownNow()
            cancelErrorPopUpScheduler?.shutdownNow()
        }
    }

    /**
     * Last code passed to processQrCode, read by the state handler for the processing message and
     * the failedCode event.
     */
    private var scannedCode = ""
    /**
     * Consecutive plain failures while scanning; it is only ever incremented here and compared
     * against SCANNING_FAILURES_IN_SEQUENCE.
     */
    private var sequentialFails = 0

    /**
     * The code is stored before the manager is called, so the processing and failure states it
     * emits see the right value.
     */
    fun processQrCode(scannedCode: String) {
        this.scannedCode = scannedCode
        qrCodeManager.processCode(scannedCode)
    }

    fun openErrorCodeActivity() {
        next.onNext(ErrorCodeActivity::class.java)
        state.onNext("navigate")
    }

    fun openQrCodeInfoActivity() {
        next.onNext(QrCodeScanInfoActivity::class.java)
        state.onNext("navigate")
    }

    /**
     * Navigates to group creation at once (zero delay) and hands over the accumulated students.
     * The cast works because mutableListOf returns a java.util.ArrayList.
     */
    fun finishAddingUsers() {
        next.onNext(CreateStudentGroupActivity::class.java)
        delayOnCleanRedirect.onNext(FINISH_ADDING_USERS_REDIRECT_DELAY)
        redirectParameters.onNext(
            hashMapOf(
                Pair("addedStudents", addedStudentsList as Serializable)
            )
        )
        state.onNext("complete")
    }

    /**
     * The "navigateWithResult" command tells the subscriber to expect a result back from the spot
     * client settings screen.
     */
    fun nearbyClassroom() {
        next.onNext(SpotClientSettingsActivity::class.java)
        state.onNext("navigateWithResult")
    }

    companion object {
        /**
         * All timeout values are in seconds, matching the TimeUnit.SECONDS used by startTimeout.
         */
        const val FINISH_ADDING_USERS_REDIRECT_DELAY = 0L
        const val SCANNING_NO_RESPONSE_TIMEOUT_SECONDARY = 60L
        const val SCANNING_NO_RESPONSE_TIMEOUT = 90L
        const val SCANNING_POPUP_CANCEL_TIMEOUT = 5 * 60L
        const val SCANNING_FAILURES_IN_SEQUENCE = 3
    }
}
