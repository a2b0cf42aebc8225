/*
 * Drives one student-group screen: it loads the active user, picks the creation batch matching the
 * given id, refreshes its users' avatars against the offline bundle, makes sure the group PDF
 * exists, and then turns the batch users into students for the view. All output goes through
 * PublishSubjects. These replay nothing, so the view must subscribe before initialize runs.
 * Navigation methods emit redirect parameters, then the target activity, then a state string, in
 * that order. Teacher-classroom server events arrive through the SpotServerEventCallBack interface
 * and are forwarded as they come. groupBatch, user and studentList are set during refreshData, so
 * the other actions assume initialize has already run.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.content.Context
import android.graphics.Bitmap

import androidx.appcompat.app.AppCompatActivity

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBody
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchUser
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatches
import de.dortevo.university.mobile.languageapplication.data.tools.GroupIcons
import de.dortevo.university.mobile.languageapplication.management.TemporaryDataKeeperManager
import de.dortevo.university.mobile.languageapplication.observable.ExceptionChecker
import de.dortevo.university.mobile.languageapplication.observable.avatarofflinebundle.AvatarOfflineBundleObservable
import de.dortevo.university.mobile.languageapplication.observable.exceptions.BatchUserNoQrCodeException
import de.dortevo.university.mobile.languageapplication.observable.nickname.NicknameObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchPdfObservable
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarComposerObservable
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarInteractionComboObservable
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarObservable
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServerInstance
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotServerEventCallBack
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score.ScoreLogCompleteEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.plugins.LatestDistinctClientEventKeeperPlugin
import de.dortevo.university.mobile.languageapplication.tools.lazyInject
import de.dortevo.university.mobile.languageapplication.tools.lazyWeakContext
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.reports.MonthlyReportActivity
import de.dortevo.university.mobile.languageapplication.ui.retrylrsprogressfailed.RetryLrsProgressFailedActivity
import de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage.CreateStudentGroupActivity
import de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage.EditStudentGroupActivity
import de.dortevo.university.mobile.languageapplication.ui.studentprofile.StudentProfileActivity
import de.dortevo.university.mobile.languageapplication.ui.teachersharebatches.TeacherShareBatchesActivity
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.EventMapper
import de.dortevo.university.mobile.qrcode.BitmapUtil

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject

import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Acts as the spot server callback as well as the view model, so initialize registers this same
 * instance for server events.
 */
class StudentGroupViewModel : BaseViewModel(), SpotServerEventCallBack {

    private val userObservable: UserObservable by lazyInject<UserObservable>()
    private val userBatchProcessObservable: UserBatchProcessObservable by lazyInject<UserBatchProcessObservable>()
    internal val userAvatarObservable: UserAvatarObservable by lazyInject<UserAvatarObservable>()
    private val userAvatarComposerObservable: UserAvatarComposerObservable by lazyInject<UserAvatarComposerObservable>()
    internal val userAvatarInteractionComboObservable: UserAvatarInteractionComboObservable by lazyInject<UserAvatarInteractionComboObservable>()
    internal val userBatchPdfObservable: UserBatchPdfObservable by lazyInject<UserBatchPdfObservable>()
    internal val avatarOfflineBundleObservable: AvatarOfflineBundleObservable by lazyInject<AvatarOfflineBundleObservable>()
    internal val nicknameObservable: NicknameObservable by lazyInject<NicknameObservable>()
    private val eventMapper: EventMapper by lazyInject<EventMapper>()
    private val temporaryDataKeeperManager: TemporaryDataKeeperManager by lazyInject<TemporaryDataKeeperManager>()
    /**
     * Held weakly so the view model does not keep an activity alive. loadAvatars needs it only to
     * draw the fallback avatar.
     */
    private val context: WeakReference<Context> by lazyWeakContext()

    /**
     * Carries screen commands as plain strings: "loading", "ready", "error", "navigate",
     * "redirect" and "navigateWithResult". Navigation methods emit this last, after
     * redirectParameters and next, so the view already holds the target and its extras when the
     * command arrives.
     */
    val state = PublishSubject.create<String>()
    val next = PublishSubject.create<Class<out AppCompatActivity>>()
    val redirectParameters = PublishSubject.create<Map<String, Serializable>>()
    val group = PublishSubject.create<Group>()
    val student = PublishSubject.create<Student>()
    val students = PublishSubject.create<List<Student>>()
    val groupNonExistent = PublishSubject.create<Boolean>()
    val groupRemoved = PublishSubject.create<Boolean>()
    val scoreLogCompleteEvent = PublishSubject.create<ScoreLogCompleteEvent>()
    val clientEvent = PublishSubject.create<ClientEvent>()
    val unsupportedUsersFound = PublishSubject.create<Boolean>()
    val dialog = PublishSubject.create<ParameterizedMessage>()
    val avatarGenerationStatus = PublishSubject.create<AvatarGenerationStatus>()
    val failedPopupAlreadyShown = PublishSubject.create<Boolean>()

    /**
     * A copy of the matching batch, with a default colour and icon filled in when they are null.
     * Any method that reads it before refreshData reaches that step throws, because the property
     * is lateinit.
     */
    internal lateinit var groupBatch: CreationBatch

    private lateinit var user: User

    /**
     * Set only when refreshData succeeds. This is why searchUser and the one-argument openProfile
     * check isInitialized before using it.
     */
    private lateinit var studentList: List<Student>
    /**
     * Stored before the students are built, so loadAvatars can pair each batch user with its
     * student.
     */
    private lateinit var creationBatchUsersList: List<CreationBatchUser>

    /**
     * The delayed plugin subscription started after a successful load. It is kept apart so
     * onCleared can stop it from firing after the screen is gone.
     */
    private var lateReplayEvents: Disposable? = null

    /**
     * The last loadAvatars run, disposed when a new run starts so that only the newest run reports
     * a status.
     */
    private var avatarGeneration: Disposable? = null

    /**
     * Every event reaches clientEvent. A ScoreLogCompleteEvent is also sent on
     * scoreLogCompleteEvent, enriched with its content unit if found. That happens once eventMapper
     * delivers, which may be after the clientEvent emission.
     */
    override fun onSpotServerEvent(event: ClientEvent) {
        if (event is ScoreLogCompleteEvent) {
            // The lookup is keyed by the score log's content unit id. Its result is cast to a
            // nullable ContentUnit, so a unit that is not found still produces an event, just
            // without the unit.
            eventMapper.get(event.scoreLog.contentUnitId, EventMapper.DataType.CONTENT_UNIT) { data ->
                scoreLogCompleteEvent.onNext(event.cloneWith(data as ContentUnit?))
            }
        }
        this.clientEvent.onNext(event)
    }

    /**
     * Stops the one-second delayed task and releases the event mapper. This prevents a pending
     * content-unit callback or replay from reaching subjects whose screen is closed.
     */
    override fun onCleared() {
        super.onCleared()
        this.lateReplayEvents?.dispose()
        this.eventMapper.dispose()
    }

    /**
     * Registration comes first, so server events that arrive while data is loading are forwarded
     * as well.
     */
    fun initialize(groupId: Long) {
        registerForSpotServerEventsCallbacks(this)
        refreshData(groupId)
    }

    /**
     * With fromChart = true, the membership check is skipped, so a student picked from a chart
     * opens even if it is missing from the list. A call with only a student resolves to the
     * one-parameter overload below, because Kotlin prefers the candidate that needs no default
     * values.
     */
    fun openProfile(student: Student, fromChart: Boolean = false) {
        if (!this.studentList.contains(student) && !fromChart) {
            return
        }
        // The extras are the group id and the student's user id. Membership above relies on
        // Student equality through List.contains.
        this.redirectParameters.onNext(object : HashMap<String, Serializable>() {
            init {
                put("studentGroup", this@StudentGroupViewModel.groupBatch.id)
                put("studentId", student.userId)
            }
        })
        this.next.onNext(StudentProfileActivity::class.java)
        this.state.onNext("navigate")
    }

    /**
     * Does nothing before the first successful load and nothing for a student not in the list. No
     * other feedback is given.
     */
    fun openProfile(student: Student) {
        if (!this::studentList.isInitialized) {
            return
        }
        if (this.studentList.contains(student)) {
            this.redirectParameters.onNext(object : HashMap<String, Serializable>() {
                init {
                    put("studentGroup", this@StudentGroupViewModel.groupBatch.id)
                    put("studentId", student.userId)
                }
            })
            this.next.onNext(StudentProfileActivity::class.java)
            this.state.onNext("navigate")
        }
    }

    /**
     * Only the group id is passed. The "navigate" command opens the report without waiting for a
     * result.
     */
    fun monthlyReport() {
        this.redirectParameters.onNext(object : HashMap<String, Serializable>() {
            init {
                put("studentGroup", this@StudentGroupViewModel.groupBatch.id)
            }
        })
        this.next.onNext(MonthlyReportActivity::class.java)
        this.state.onNext("navigate")
    }

    /**
     * Uses "redirect" rather than "navigate", so the view can treat the edit screen differently
     * from a plain push.
     */
    fun editGroup() {
        this.redirectParameters.onNext(object : HashMap<String, Serializable>() {
            init {
                put("studentGroup", this@StudentGroupViewModel.groupBatch.id)
            }
        })
        this.next.onNext(EditStudentGroupActivity::class.java)
        this.state.onNext("redirect")
    }

    /**
     * The match is a case-sensitive substring test on the name or the nickname, and a null
     * nickname never matches. For example, "an" matches "Hannah" but not "ANNA". An empty query
     * matches every student, because every string contains the empty string.
     */
    fun searchUser(username: String) {
        if (!this::studentList.isInitialized) {
            return
        }
        this.students.onNext(this.studentList
                .filter {
                    it.name.contains(username) || (it.nickName?.contains(username) == true)
                }
        )
    }

    /**
     * "navigateWithResult" tells the view to expect a result from the create screen, for example
     * after users have been added.
     */
    fun addNewUsers() {
        this.redirectParameters.onNext(object : HashMap<String, Serializable>() {
            init {
                put("studentGroup", this@StudentGroupViewModel.groupBatch.id)
            }
        })
        this.next.onNext(CreateStudentGroupActivity::class.java)
        this.state.onNext("navigateWithResult")
    }

    /**
     * Sharing is refused while a classroom server instance is set. The user gets a dialog and the
     * "error" state, and no navigation happens.
     */
    fun shareGroup() {
        if (SpotHttpServerInstance.isSet()) {
            dialog.onNext(
                    ParameterizedMessage(de.dortevo.university.mobile.languageapplication.R.string.teacher_center_share_user_batches_stop_classroom)
            )
            state.onNext("error")
        } else {
            redirectParameters.onNext(object : HashMap<String, Serializable>() {
                init {
                    // The share screen takes a list of ids, so the single group id is wrapped in a
                    // one-element list. The list is cast so it fits the map's Serializable value
                    // type.
                    val ids = listOf(this@StudentGroupViewModel.groupBatch.id)
                    put("ids", ids as Serializable)
                }
            })
            next.onNext(TeacherShareBatchesActivity::class.java)
            state.onNext("redirect")
        }
    }

    /**
     * Opens the retry screen without extras, so that screen is not limited to this group.
     */
    fun openSyncScores() {
        this.next.onNext(RetryLrsProgressFailedActivity::class.java)
        this.state.onNext("redirect")
    }

    /**
     * Set before the delete starts and cleared on success or error. A second tap during a removal
     * shows a message instead of starting a parallel delete.
     */
    private var isRemovingState = false

    fun removeGroup() {
        if (isRemovingState) {
            this.messages.top.error.onNext(
                    ParameterizedMessage(de.dortevo.university.mobile.languageapplication.R.string.student_group_removal_in_progress)
            )
            return
        }
        this.state.onNext("loading")
        isRemovingState = true
        this.subscription(
                userBatchProcessObservable
                        .deleteCreationBatch(this.groupBatch)
                        .flatMap {
                            // The PDF delete runs directly inside this flatMap, and whatever it
                            // returns is wrapped as the next item. It therefore happens only after
                            // the batch delete has emitted.
                            userBatchPdfObservable.delete(this.groupBatch.id).run {
                                Maybe.just(this)
                            }
                        }
                        .doOnSuccess {
                            isRemovingState = false
                            messages.top.success.onNext(
                                    ParameterizedMessage(de.dortevo.university.mobile.languageapplication.R.string.student_group_removed_success)
                            )
                            state.onNext("ready")
                        }
                        .delay(1, TimeUnit.SECONDS)
                        .subscribe({
                            this.groupRemoved.onNext(true)
                        }, {
                            isRemovingState = false
                            // The helper's result decides between the "not editable" message and
                            // the generic removal error. Either way the state ends as "error".
                            if (ExceptionChecker.isLast(it, BatchUserNoQrCodeException::class.java)) {
                                this.messages.top.error.onNext(
                                        ParameterizedMessage(de.dortevo.university.mobile.languageapplication.R.string.student_profile_group_not_editable)
                                )
                            } else {
                                this.messages.top.error.onNext(
                                        ParameterizedMessage(de.dortevo.university.mobile.languageapplication.R.string.student_group_removed_error)
                                )
                            }
                            this.state.onNext("error")
                        })
        )
    }

    /**
     * The active user is fetched only as a first step, and its value is not used. If any batch
     * user lacks a QR code, every user of the batch is deleted, not only those without a code. For
     * example, with three users and one null code, all three are removed and the result is true,
     * which leads to scanExistingUsers. If all codes are present, the result is false and only
     * "ready" is sent.
     */
    fun recreateGroupFromOriginalFile() {
        this.state.onNext("loading")
        this.subscription(
                userObservable
                        .fetchActive()
                        .flatMap {
                            this.userBatchProcessObservable.fetchCreationBatchUsers(this.groupBatch.id)
                        }
                        .flatMap { creationBatchUsers ->
                            if (creationBatchUsers.any { it.qrCode == null }) {
                                creationBatchUsers.map {
                                    this.userBatchProcessObservable.deleteCreationBatchUser(it)
                                }.run {
                                    // concat deletes the users one after another. toList waits for
                                    // all of them, so true is emitted only after the last delete.
                                    Maybe.concat(this).toList().toMaybe()
                                }.flatMap {
                                    Maybe.just(true)
                                }
                            } else {
                                Maybe.just(false)
                            }
                        }
                        .subscribe({ unsupported ->
                            this.state.onNext("ready")
                            if (unsupported) {
                                scanExistingUsers()
                            }
                        }, {
                            this.state.onNext("error")
                        })
        )
    }

    /**
     * Only batch users who have a matching student and no cached bitmap are fetched. For example,
     * with batch users A, B and C, where B is already cached and C has no student, only A is
     * loaded. If nothing needs loading, the empty concat still yields an empty list, and the
     * status becomes COMPLETED.
     */
    fun loadAvatars() {
        this.avatarGenerationStatus.onNext(AvatarGenerationStatus.LOADING)
        val maybes = creationBatchUsersList
                .mapNotNull { creationBatchUser ->
                    studentList.firstOrNull { it.userId == creationBatchUser.userId }?.takeIf {
                        !avatars.containsKey(it.userId)
                    }?.let { groupStudent ->
                        userObservable
                                .fetch(creationBatchUser.userId)
                                .flatMap {
                                    userAvatarComposerObservable.fetchUserAvatar(it, "MINI_AVATAR").onErrorResumeNext {
                                        // A failed avatar fetch becomes the bundled dolphin
                                        // drawable rather than an error. A failed user fetch, or a
                                        // context that is already collected (so the !! throws),
                                        // still reaches the FAILED branch.
                                        Maybe.just(BitmapUtil.getBitmapFromVectorDrawable(context.get()!!, de.dortevo.university.mobile.languageapplication.R.drawable.ic_dolphin))
                                    }
                                }
                                // sets the avatar on the student, tells the view and keeps it by user id
                                .flatMap(LoadAvatarsStore(groupStudent, this))
                    }
                }
        // The previous run is disposed first. A disposed run emits neither COMPLETED nor FAILED,
        // so the status shown always belongs to the latest call.
        this.avatarGeneration?.dispose()
        this.subscription(
                Maybe.concat(maybes)
                        .toList()
                        .toMaybe()
                        .subscribe({
                            avatarGenerationStatus.onNext(AvatarGenerationStatus.COMPLETED)
                        }, {
                            avatarGenerationStatus.onNext(AvatarGenerationStatus.FAILED)

                            // showFailedLoadingAvatars is called before loadSessionVariables. The
                            // flag sent to failedPopupAlreadyShown is therefore read after that
                            // call.
                            temporaryDataKeeperManager.showFailedLoadingAvatars()
                            loadSessionVariables()
                        })
                        .also {
                            this.avatarGeneration = it
                        }
        )
    }

    /**
     * Runs as one sequential chain: active user, then the batch, then the user list and avatar
     * normalisation, then the QR check, then the PDF, then the students. Any error skips to the
     * error handler. The success handler starts avatar loading and a delayed task for the
     * classroom plugin.
     */
    private fun refreshData(groupId: Long) {
        this.state.onNext("loading")
        this.subscription(
                this.userObservable
                        .fetchActive()
                        .flatMap {
                            // Stored here because prepareItems reads this.user later in the same
                            // chain, during normalizeUsers.
                            this.user = it
                            this.userBatchProcessObservable.fetchCreationBatches(it)
                        }
                        .map { creationBatches ->
                            creationBatches.first { it.id == groupId }
                        }
                        .doOnError {
                            // doOnError sees every error from the steps above it, not only a
                            // missing batch. A failed fetchActive or fetchCreationBatches also
                            // emits groupNonExistent before the error handler runs.
                            this.groupNonExistent.onNext(true)
                        }
                        .flatMap {
                            this@StudentGroupViewModel.groupBatch = CreationBatch(
                                    it.id,
                                    it.key,
                                    it.label,
                                    it.creatorId,
                                    it.color ?: CreationBatches.getDefaultColor(),
                                    it.icon ?: CreationBatches.getDefaultIcon().name,
                                    it.createdAt,
                                    it.updatedAt
                            )

                            this.userBatchProcessObservable.fetchCreationBatchUsers(this@StudentGroupViewModel.groupBatch.id)
                        }
                        .flatMap { creationBatchUsers ->
                            // step 5
                            val maybes = ArrayList<Maybe<User>>()
                            // Each user is fetched so normalizeUsers can check their avatars.
                            // concat keeps the requests one at a time and in batch order.
                            creationBatchUsers.forEach { creationBatchUser ->
                                maybes.add(
                                        this.userObservable.fetch(creationBatchUser.userId)
                                )
                            }
                            Maybe
                                    .concat(maybes)
                                    .toList()
                                    .toMaybe()
                                    .flatMap { users ->
                                        this.normalizeUsers(users)
                                    }
                                    .flatMap {
                                        // users without a QR code can't be handled here
                                        if (creationBatchUsers.any { it.qrCode == null }) {
                                            // Normalisation has already run at this point. The QR
                                            // check only decides whether the chain continues.
                                            Maybe.error<List<CreationBatchUser>>(UnsupportedUsersFoundException())
                                        } else {
                                            Maybe.just(creationBatchUsers)
                                        }
                                    }
                        }
                        .flatMap {
                            // The earlier values are not needed, so the chain goes on with a plain
                            // marker.
                            Maybe.just(true)
                        }
                        .flatMap {
                            // Normalisation may have removed the PDF. If the file is missing here,
                            // it is generated again from the batch id, label and colour.
                            if (this.userBatchPdfObservable.exists(this.groupBatch.id)) {
                                Maybe.just(this.groupBatch)
                            } else {
                                this.userBatchPdfObservable.generate(
                                        this.groupBatch.id,
                                        this.groupBatch.label,
                                        this.groupBatch.color,
                                        false
                                ).flatMap {
                                    Maybe.just(this.groupBatch)
                                }
                            }
                        }
                        .flatMap { updatedBatch ->
                            this.userBatchProcessObservable.fetchCreationBatchUsers(updatedBatch.id)
                        }
                        .flatMap { creationBatchUsers ->
                            this.creationBatchUsersList = creationBatchUsers
                            // The group header is sent before the students are built. Its PDF path
                            // is null for a group with no users.
                            this.group.onNext(
                                    Group(
                                            this.groupBatch.id,
                                            this.groupBatch.label,
                                            this.groupBatch.color,
                                            GroupIcons.getIcon(this.groupBatch.icon),
                                            if (creationBatchUsers.isEmpty()) {
                                                null
                                            } else {
                                                pdfPath(this.groupBatch.id)
                                            }
                                    )
                            )

                            // step 9
                            val result = ArrayList<Maybe<Student>>()
                            // concat keeps students in batch order. A user whose fetch completes
                            // empty is left out. userRef carries the fetched user past the
                            // nickname lookup.
                            creationBatchUsers
                                    .forEach { creationBatchUser ->
                                        val userRef = AtomicReference<User>()

                                        result.add(
                                                this@StudentGroupViewModel.userObservable.fetch(creationBatchUser.userId)
                                                        .flatMap(UserNicknameFetcher(userRef, this@StudentGroupViewModel))
                                                        .flatMap(StudentCreator(userRef, this@StudentGroupViewModel))
                                        )
                                    }
                            Maybe
                                    .concat(result)
                                    .toList()
                                    .toMaybe()
                        }
                        .subscribe({
                            // The list is kept for searching and profile checks, and sent to the
                            // view unfiltered.
                            this.studentList = it
                            this.students.onNext(it)

                            loadSessionVariables()
                            loadAvatars()

                            this.state.onNext("ready")

                            // The delayed task is scheduled only when a classroom server is
                            // running and has the event-keeping plugin. It is stored in
                            // lateReplayEvents so onCleared can cancel it within its one-second
                            // delay.
                            if (SpotHttpServerInstance.isSet()) {
                                val plugin = SpotHttpServerInstance
                                        .getInstance()
                                        ?.getPlugin(LatestDistinctClientEventKeeperPlugin::class.java)
                                if (plugin != null) {
                                    this.lateReplayEvents = Maybe.just(true).delay(1, TimeUnit.SECONDS).subscribe(
                                        RefreshDataRepeat(plugin)
                                    )
                                }
                            }

                        }, {
                            // A batch with users lacking QR codes gets its own signal, so the view
                            // can offer another path. Other failures show the generic read error.
                            // Both end in "error".
                            if (it is UnsupportedUsersFoundException) {
                                this.unsupportedUsersFound.onNext(true)
                                this.state.onNext("error")
                            } else {
                                this.messages.top.error.onNext(
                                        ParameterizedMessage(de.dortevo.university.mobile.languageapplication.R.string.student_group_read_error)
                                )
                                this.state.onNext("error")
                            }
                        })
        )
    }

    /**
     * Builds the content URI of the group PDF from the batch id alone. For example, batch 42 maps
     * to a file named 42.pdf under user.batches.
     */
    private fun pdfPath(batchId: Long) = "content://de.dortevo.university.mobile.languageapplication/files/user.batches/$batchId.pdf"

    // avatars
    internal val avatars = HashMap<String, Bitmap>()

    /**
     * Filled by prepareItems, which must run before any item is read.
     */
    private lateinit var avatarOfflineBundleBodies: List<AvatarOfflineBundleBody>
    private lateinit var avatarOfflineBundleItems: List<AvatarOfflineBundleItem>

    /**
     * Installs a newer online bundle when there is one, otherwise installs the stored bundle if it
     * is not installed yet. A failed update check counts as "no update", so the local bundle is
     * used. The AtomicReference carries the active user into the later steps.
     */
    private fun ensureLatestAvatarOfflineBundle(): Maybe<Boolean> {
        val user = AtomicReference<User>()
        return this.userObservable
                .fetchActive()
                .flatMap(EnsureLatestAvatarOfflineBundleUser(user, this))
                .onErrorReturnItem(false)
                .flatMap {
                    if (it) {
                        avatarOfflineBundleObservable.fetchOnlineAvatarOfflineBundle(user.get())
                                .flatMap(EnsureLatestAvatarOfflineBundleInstall(this, user))
                    } else {
                        avatarOfflineBundleObservable.fetchAvatarOfflineBundle(user.get())
                                .flatMap(EnsureLatestAvatarOfflineBundleCheck(this, user))
                    }
                }
    }

    /**
     * Loads all bundle bodies, makes sure the active user has a local avatar, and picks the body
     * with the same id as that avatar's body. If there is no such body, it completes empty, and
     * normalizeUsers turns that into false. Otherwise the items are stored for
     * generateRandomAvatar and checkIfUniqueItemExists.
     */
    private fun prepareItems() = this.avatarOfflineBundleObservable
            .fetchAvatarOfflineBundleBodies()
            .flatMap {
                this.avatarOfflineBundleBodies = it
                this.userAvatarObservable.ensureLocalUserAvatar(this.user)
            }
            .flatMap { userAvatar ->
                this.avatarOfflineBundleBodies.firstOrNull {
                    it.id == userAvatar.avatarBody.id
                }.let {
                    if (it != null) {
                        Maybe.just(it)
                    } else {
                        Maybe.empty()
                    }
                }
            }
            .flatMap(PrepareItemsHidden)
            .flatMap {
                this.avatarOfflineBundleItems = it
                Maybe.just(true)
            }

    /**
     * A round-robin cursor shared by every generateRandomAvatar call. It advances before the read,
     * so with three items the picks go 1, 2, 0, 1, and so on. With one item it stays at 0.
     */
    private var itemIndex = 0

    /**
     * Assigns the next bundle item to user as a new avatar. prepareItems must have filled
     * avatarOfflineBundleItems first. Always emits the user. Errors are swallowed, such as a failed
     * purchase of the item, so one bad item never fails the whole concat in normalizeUsers.
     */
    internal fun generateRandomAvatar(user: User): Maybe<User> {
        val avatarOfflineBundleItem = AtomicReference<AvatarOfflineBundleItem>()
        return Maybe.just(this.avatarOfflineBundleItems)
                .flatMap {
                    // An empty item list gives size - 1 = -1. The index is reset to 0, and it[0]
                    // throws, but onErrorResumeWith turns that into the unchanged user.
                    if (itemIndex < it.size - 1) {
                        itemIndex++
                    } else {
                        itemIndex = 0
                    }
                    Maybe.just(it[itemIndex])
                }
                .flatMap(GenerateRandomAvatarItem(avatarOfflineBundleItem, this, user))
                .flatMap(GenerateRandomAvatarResult(user))
                .onErrorResumeWith(
                        Maybe.just(user)
                )
    }

    // end - avatars

    // avatar normalization
    internal fun normalizeUsers(users: List<User>): Maybe<Boolean> {
        // retry records whether avatars were regenerated, so the group's PDF is deleted (and later
        // made again) only in that case.
        val retry = AtomicReference(false)

        // The bundle must be current before prepareItems reads its bodies and items. A user's
        // avatar is regenerated only when none of the items the user wears is among the current
        // items. For example, dressed ids [7, 9] against items [3, 4] regenerates that user, while
        // dressed [4] keeps it. This chain never errors, because any failure becomes false. If
        // prepareItems completes empty, this emits false.
        return this.ensureLatestAvatarOfflineBundle()
                .flatMap {
                    // The bundle result itself is ignored. If the bundle step completed empty,
                    // prepareItems would not run, and switchIfEmpty would yield false.
                    this.prepareItems()
                }
                .flatMap(NormalizeUsersFetch(users, this, retry))
                .flatMap(NormalizeUsersFinish(retry, this))
                .onErrorResumeNext {
                    Maybe.just(false)
                }
                .switchIfEmpty(Maybe.just(false))
    }

    /**
     * Returns true at the first owned id found among the current bundle items. The return inside
     * the inline forEach leaves the whole function. Owned ids [] give false, and owned [5, 2]
     * against items [2] stop at 2.
     */
    internal fun checkIfUniqueItemExists(owned: List<Long>): Boolean {
        owned.forEach { ownedItemId ->
            avatarOfflineBundleItems.forEach {
                if (it.id == ownedItemId) {
                    return true
                }
            }
        }
        return false
    } // end - avatar normalization

    /**
     * Reached only after recreateGroupFromOriginalFile has deleted the batch users. It reopens the
     * create screen with "autoScan" under the group id and waits for its result.
     */
    private fun scanExistingUsers() {
        this.redirectParameters.onNext(object : HashMap<String, Serializable>() {
            init {
                put("studentGroup", this@StudentGroupViewModel.groupBatch.id)
                put("action", "autoScan")
            }
        })
        this.next.onNext(CreateStudentGroupActivity::class.java)
        this.state.onNext("navigateWithResult")
    }

    /**
     * Re-sends the stored flag on each call, after a successful load and after a failed avatar
     * run.
     */
    private fun loadSessionVariables() {
        this.failedPopupAlreadyShown.onNext(
                temporaryDataKeeperManager.isFailedLoadingAvatarsAlreadyShown()
        )
    }

    /**
     * LOADING is sent when loadAvatars starts, and exactly one of the other two follows unless
     * that run is disposed first.
     */
    enum class AvatarGenerationStatus {
        LOADING, COMPLETED, FAILED
    }
}
