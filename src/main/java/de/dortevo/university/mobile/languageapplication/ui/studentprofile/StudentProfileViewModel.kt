/*
 * Loads one student's profile within one group, then that student's score history, weekly score
 * totals and calendar dates, and pushes each result to PublishSubject streams that the screen
 * observes. initialize stores the student and group ids and calls refreshData. refreshData runs in
 * two passes. The first pass chains the active user, the matching batch, the student's batch user,
 * the student user, the avatar and the nickname, then sets profilePopulated and calls itself
 * again. The second pass loads scores and weekly totals one after the other. A lesson-completed
 * server event for this student triggers the same refresh, and isRemovingState makes refresh, QR
 * display and removal report an error while a removal runs.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile

import android.content.Context
import android.graphics.Bitmap

import androidx.appcompat.app.AppCompatActivity

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchUser
import de.dortevo.university.mobile.languageapplication.data.entity.Nickname
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.entity.WeeklyScore
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatches
import de.dortevo.university.mobile.languageapplication.data.tools.Dates
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable
import de.dortevo.university.mobile.languageapplication.observable.exceptions.BatchUserNoQrCodeException
import de.dortevo.university.mobile.languageapplication.observable.nickname.NicknameObservable
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchPdfObservable
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarComposerObservable
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotServerEventCallBack
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score.ScoreLogCompleteEvent
import de.dortevo.university.mobile.languageapplication.tools.lazyWeakContext
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.util.advanceWith
import de.dortevo.university.mobile.languageapplication.ui.util.getTimeAgo
import de.dortevo.university.mobile.languageapplication.ui.util.isBetween
import de.dortevo.university.mobile.qrcode.BitmapUtil
import de.dortevo.university.mobile.qrcode.QrCodeUtil

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.subjects.PublishSubject

import org.jalvavo.instancefactory.Fi

import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class StudentProfileViewModel:
    BaseViewModel(),
    SpotServerEventCallBack
{
    // Copy of the selected batch, with a null color replaced by CreationBatches.getDefaultColor();
    // each Profile built here reads its color with !!.
    private lateinit var groupBatch: CreationBatch
    // The active user from fetchActive, passed to every scoreObservable.fetchHistory call together
    // with the student.
    private lateinit var user: User
    private lateinit var studentUser: User
    // Stays uninitialized if the profile chain fails before the avatar step; onNicknameChanged
    // checks this and then sends a null avatar.
    private lateinit var studentAvatar: Bitmap
    private lateinit var studentBatchUser: CreationBatchUser
    // True from the start of a removal until its success or error callback runs; showQRCode,
    // removeUserFromGroup and refreshData only show an error while it is set.
    private var isRemovingState = false
    private var _currentStudentId: String? = null
    private var _currentGroupId: Long? = null
    // Set once the first refresh pass completes; until then getWeeklyScore and loadStudentScores
    // return Maybe.just(false), and refreshData keeps taking the profile branch.
    private var profilePopulated = false
    // Stays null until changeDateRange runs, and loadStudentScores returns early while either
    // bound is null.
    private var _startDate: Date? = null
    private var _endDate: Date? = null
    private var _calendarDataPrepared = false

    private val userObservable by lazy { Fi.get(UserObservable::class.java) }
    private val userBatchProcessObservable by lazy { Fi.get(UserBatchProcessObservable::class.java) }
    private val userAvatarComposerObservable by lazy { Fi.get(UserAvatarComposerObservable::class.java) }
    private val userBatchPdfObservable by lazy { Fi.get(UserBatchPdfObservable::class.java) }
    private val subjectObservable by lazy { Fi.get(SubjectObservable::class.java) }
    private val scoreObservable by lazy { Fi.get(ScoreObservable::class.java) }
    private val contentUnitObservable by lazy { Fi.get(ContentUnitObservable::class.java) }
    private val nicknameObservable by lazy { Fi.get(NicknameObservable::class.java) }
    // Weak, so the context can be gone; showQRCode then stops after emitting "loading".
    private val contextReference by lazyWeakContext()

    // Carries "loading", "ready" or "error" for the whole screen.
    val state = PublishSubject.create<String>()
    // Same three values as state, but only for the score list driven by loadStudentScores.
    val learningProgressState = PublishSubject.create<String>()
    val next = PublishSubject.create<Class<out AppCompatActivity>>()
    val redirectParameters = PublishSubject.create<MutableMap<String, Serializable>>()
    val creationBatch = PublishSubject.create<CreationBatch>()
    val profile = PublishSubject.create<Profile>()
    val qrCode = PublishSubject.create<Bitmap?>()
    val userRemoved = PublishSubject.create<Boolean>()
    val notEditableUser = PublishSubject.create<Boolean>()
    val weeklyScoreSubject = PublishSubject.create<WeeklyScore>()
    val studentScores = PublishSubject.create<MutableList<HScore>>()
    val emptyScores = PublishSubject.create<Boolean>()
    val filteredDateList = PublishSubject.create<List<Calendar>>()

    // Copied from the batch user's qrCode during the first refresh pass. It starts empty, so QR
    // display and removal are refused until the profile has loaded.
    private var studentAuthKey: String? = ""
    // Keys of score logs already handled in onSpotServerEvent. A repeated event for the same log
    // neither celebrates nor refreshes twice. Nothing removes entries from the list.
    private val processedScoreLogs = mutableListOf<String>()
    // Score logs for the current date range, read by filterAndSendData.
    private var allScores: List<ScoreLog> = emptyList()
    // Maps a content unit id to its YScore, rebuilt on each successful loadStudentScores.
    private var contentMap: Map<Long, YScore> = emptyMap()

    // The ids must be set before refreshData, because its first pass matches the batch and the
    // batch user against them.
    fun initialize(studentId: String, groupId: Long) {
        registerForSpotServerEventsCallbacks(this)
        _currentStudentId = studentId
        _currentGroupId = groupId
        refreshData()
    }

    // Only ScoreLogCompleteEvent for the loaded student is handled; events that arrive before
    // studentUser is set are dropped, not queued.
    override fun onSpotServerEvent(event: ClientEvent) {
        if (event is ScoreLogCompleteEvent) {
            if (
                ::studentUser.isInitialized &&
                studentUser.userId == event.user.userId
            ) {
                // Identifies a log by user, unit, value and calculated. For example, user "u1",
                // unit 5, value 3 and calculated 80 give "u1-5-3-80", so two logs that match in
                // all four fields count as one.
                val key = "${event.scoreLog.userId}-${event.scoreLog.contentUnitId}-${event.scoreLog.value}-${event.scoreLog.calculated}"
                if (!processedScoreLogs.contains(key)) {
                    processedScoreLogs.add(key)

                    // If the application context is null, no celebration is shown, but the refresh
                    // below still runs.
                    val appContext: Context? = WeakReference<Context>(Fi.get(ApplicationContext::class.java)).get()
                    appContext?.let {
                        messages.top.successCelebration.onNext(
                            ParameterizedMessage(
                                R.string.student_group_student_completed_lesson,
                                arrayOf(
                                    event.user.username,
                                    event.scoreLog.calculated,
                                    event.date.getTimeAgo(it)
                                )
                            )
                        )
                    }

                    // With the profile populated, this reloads scores and weekly totals. During a
                    // removal it only shows the in-progress error.
                    refreshData()
                }
            }
        }
    }

    fun showQRCode() {
        if (isRemovingState) {
            messages.top.error.onNext(
                ParameterizedMessage(R.string.student_profile_removal_in_progress)
            )
        } else if (isQrCodeEmpty(studentAuthKey)) {
            messages.top.error.onNext(
                ParameterizedMessage(R.string.student_profile_no_qr)
            )
            // Only the empty-QR case sets state to "error"; the removal-in-progress case leaves
            // state unchanged.
            state.onNext("error")
        } else {
            state.onNext("loading")
            // With no context nothing further happens, and state stays "loading".
            contextReference.get()?.let { contextChecked ->
                val bitmap = BitmapUtil.getBitmapFromVectorDrawable(contextChecked, R.drawable.shape_rounded_3_white, 0)
                bitmap.config?.let { bitmap.copy(it, true) }
                // The QR image is drawn for studentAuthKey on the rounded white drawable. On
                // success the bitmap goes to qrCode and state becomes "ready"; on failure state
                // becomes "error" and a message is shown.
                subscription(
                    QrCodeUtil.generateQrCode(
                        studentAuthKey ?: "",
                        bitmap,
                        "high",
                        0
                    ).subscribe({
                        qrCode.onNext(it)
                        state.onNext("ready")
                    }, {
                        state.onNext("error")
                        messages.top.error.onNext(
                            ParameterizedMessage(R.string.student_profile_qr_error)
                        )
                    })
                )
            }
        }
    }

    // Ignores a range equal to the stored one, as judged by Dates.compare. Otherwise it stores the
    // range and reloads; errors are dropped here because loadStudentScores already reports them in
    // doOnError.
    fun changeDateRange(startDate: Date, endDate: Date) {
        if ((
            Dates.compare(startDate, _startDate) == 0 &&
                    Dates.compare(endDate, _endDate) == 0
        )) {
            return
        }

        _startDate = startDate
        _endDate = endDate
        subscription(
            loadStudentScores()
                .subscribe({}, {})
        )
    }

    // A removal first checks every other member of the student's batch, then deletes the student's
    // batch user. Depending on what that delete emits, it removes either the batch and its PDF or
    // only the PDF. It shows success, and two seconds later emits userRemoved.
    fun removeUserFromGroup() {
        if (isRemovingState) {
            messages.top.error.onNext(
                ParameterizedMessage(R.string.student_profile_removal_in_progress)
            )
        } else if (isQrCodeEmpty(studentAuthKey)) {
            messages.top.error.onNext(
                ParameterizedMessage(R.string.student_profile_not_editable)
            )
        } else {
            state.onNext("loading")
            // Set before subscribing, so a second call made while this chain runs is refused.
            isRemovingState = true
            subscription(
                userBatchProcessObservable.fetchCreationBatchUsers(
                    studentBatchUser.creationBatchId
                ).flatMap { creationBatchUsers ->
                    creationBatchUsers.forEach { creationBatchUser ->
                        if (
                            isQrCodeEmpty(creationBatchUser.qrCode) &&
                            creationBatchUser.userId != studentBatchUser.userId
                        ) {
                            // Throwing inside flatMap turns into onError, where this exception
                            // type selects the group-not-editable message.
                            throw BatchUserNoQrCodeException()
                        }
                    }
                    // The list this delete emits decides the next step: if it is empty, the whole
                    // batch is deleted.
                    userBatchProcessObservable.deleteCreationBatchUser(studentBatchUser)
                }.flatMap { deleteBatchIfEmpty ->
                    if (deleteBatchIfEmpty.isEmpty()) {
                        // The batch is deleted first, and the PDF for the batch id only after that
                        // Maybe succeeds.
                        userBatchProcessObservable.deleteCreationBatch(groupBatch)
                            .flatMap {
                                Maybe.just(userBatchPdfObservable.delete(groupBatch.id))
                            }
                    } else {
                        // Here delete runs directly while the flatMap executes, and its return
                        // value is not used.
                        userBatchPdfObservable.delete(groupBatch.id)
                        Maybe.just(true)
                    }
                }.doOnSuccess {
                    messages.top.success.onNext(
                        ParameterizedMessage(R.string.student_profile_removed_success)
                    )

                    state.onNext("ready")
                    isRemovingState = false
                }.delay(2, TimeUnit.SECONDS)
                .subscribe({
                    userRemoved.onNext(true)
                }, {
                        // Cleared on every error so that later actions are accepted again.
                        isRemovingState = false
                        state.onNext("error")

                        // Differentiate error messaging
                        if (it is BatchUserNoQrCodeException) {
                            messages.top.error.onNext(
                                ParameterizedMessage(R.string.student_profile_group_not_editable)
                            )
                        } else {
                            messages.top.error.onNext(
                                ParameterizedMessage(R.string.student_profile_removed_error)
                            )
                        }
                    })
            )
        }
    }

    // Errors are dropped, and nothing is emitted before the profile is populated.
    fun updateWeeklyScore() {
        subscription(
            getWeeklyScore()
                .subscribe({}, {})
        )
    }

    // Rebuilds the Profile with the new nickname. groupBatch is always set by the time studentUser
    // is, because the first pass assigns it earlier.
    fun onNicknameChanged(nickname: Nickname) {
        if (::studentUser.isInitialized) {
            profile.onNext(
                Profile(
                    studentName = studentUser.username,
                    groupName = groupBatch.label,
                    color = groupBatch.color!!,
                    avatar = if (::studentAvatar.isInitialized) studentAvatar else null,
                    nickName = nickname.nickname
                )
            )
        }
    }

    // First pass: load and publish the profile, then call itself. Later passes: load scores and
    // weekly totals.
    private fun refreshData() {
        if (isRemovingState) {
            messages.top.error.onNext(
                ParameterizedMessage(R.string.student_profile_removal_in_progress)
            )
        } else {
            state.onNext("loading")
            if (!profilePopulated) {
                subscription(
                    userObservable.fetchActive()
                        .flatMap { user ->
                            this.user = user
                            // Loads the batches for the active user; the next step keeps the one
                            // whose id equals _currentGroupId.
                            userBatchProcessObservable.fetchCreationBatches(user)
                        }.map { batches ->
                            for (batch in batches) {
                                if (batch.id == _currentGroupId) {
                                    return@map batch
                                }
                            }
                            // If no batch matches, the chain ends in the error callback with the
                            // generic profile error.
                            throw IllegalArgumentException("Batch not found")
                        }.flatMap { batch ->
                            creationBatch.onNext(batch)
                            groupBatch = CreationBatch(
                                batch.id,
                                batch.key,
                                batch.label,
                                batch.creatorId,
                                batch.color ?: CreationBatches.getDefaultColor(),
                                batch.icon,
                                batch.createdAt,
                                batch.updatedAt
                            )

                            userBatchProcessObservable.fetchCreationBatchUsers(
                                batch.id
                            )
                        }.flatMap { batchUsers ->
                            for (batchUser in batchUsers) {
                                // Finds the student's membership in this batch, then fetches the
                                // student by the same id. With no match, the chain fails like a
                                // missing batch.
                                if (batchUser.userId == _currentStudentId) {
                                    studentBatchUser = batchUser
                                    return@flatMap userObservable.fetch(
                                        _currentStudentId
                                    )
                                }
                            }
                            throw IllegalArgumentException("User not found")
                        }.flatMap { studentUserLocal ->
                            studentUser = studentUserLocal
                            studentAuthKey = studentBatchUser.qrCode
                            // Emits only true; no false is ever sent when a QR code is present.
                            if (isQrCodeEmpty(studentAuthKey)) {
                                notEditableUser.onNext(true)
                            }
                            userAvatarComposerObservable
                                .fetchUserAvatar(
                                    studentUserLocal,
                                    "MINI_AVATAR"
                                )
                                .onErrorResumeNext {
                                    // An avatar fetch failure falls back to the dolphin drawable,
                                    // so it does not fail the profile chain.
                                    Maybe.just(BitmapUtil.getBitmapFromVectorDrawable(contextReference.get()!!, R.drawable.ic_dolphin))
                                }
                        }.flatMap { avatar ->
                            studentAvatar = avatar
                            nicknameObservable.fetchLocal(studentUser)
                        }.subscribe({
                            profile.onNext(
                                Profile(
                                    studentName = studentUser.username,
                                    groupName = groupBatch.label,
                                    color = groupBatch.color!!,
                                    avatar = studentAvatar,
                                    nickName = it.nickname
                                )
                            )

                            // Set before the recursive call so that the call takes the score
                            // branch. That call emits "loading" again and rechecks
                            // isRemovingState.
                            profilePopulated = true

                            refreshData()
                        }, {
                            messages.top.error.onNext(
                                ParameterizedMessage(R.string.student_profile_error)
                            )
                            state.onNext("error")
                        })
                )
            } else {
                // concat subscribes to the two in order: weekly totals start only after scores
                // finish. A score error stops the weekly load, and weekly errors show no message.
                subscription(
                    Maybe.concat(
                        loadStudentScores(),
                        getWeeklyScore(),
                    )
                    .subscribe({}, {})
                )
            }
        }
    }

    // Runs fetchHistory from advanceWith(-30) to now and then ignores its result. It then collects
    // every subject language, queries localWeeklyScore once per language, sums the results and
    // publishes them.
    private fun getWeeklyScore(): Maybe<Boolean> {
        if (!profilePopulated) {
            return Maybe.just(false)
        }

        return scoreObservable.fetchHistory(
            studentUser,
            advanceWith(-30),
            Date(),
            user,
            true,
        ).flatMap {
            Maybe.just(true)
        }.flatMap {
            subjectObservable.fetchAll()
        }.map {
            // Keeps each language once, in first-seen order. For example, subjects in en, de, en
            // give [en, de].
            it.fold(mutableListOf<String>()) { previous, subject ->
                if (!previous.contains(subject.language)) {
                    previous.add(subject.language)
                }

                previous
            }
        }.flatMap {
            val requests = mutableListOf<Maybe<WeeklyScore>>()
            it.forEach {
                requests.add(
                    scoreObservable.localWeeklyScore(
                        studentUser,
                        it,
                        0,
                    )
                )
            }

            // Requests run one after another and are collected into a list. With no subjects the
            // list is empty, and the result is WeeklyScore(0, empty map).
            Maybe.concat(requests)
                .toList()
                .toMaybe()
        }.map { scores ->
            var monthlyScore = 0
            val weeklyTemp = mutableMapOf<Date, Int?>()

            scores
                .forEach { score ->
                    monthlyScore += score.monthly
                    score.weekly.forEach { (date, weeklyScore) ->
                        if (weeklyTemp.containsKey(date)) {
                            weeklyTemp[date] = weeklyTemp[date]!! + weeklyScore!!
                        } else {
                            weeklyTemp[date] = weeklyScore
                        }
                    }
                }

            WeeklyScore(
                monthlyScore,
                weeklyTemp
            )
        }.flatMap { weeklyScore ->
            weeklyScoreSubject.onNext(weeklyScore)

            Maybe.just(true)
        }
    }

    // Emits "loading" for the score list even when it returns early, so the list stays "loading"
    // until a date range is set.
    private fun loadStudentScores(): Maybe<Boolean> {
        learningProgressState.onNext("loading")

        if (!profilePopulated) {
            return Maybe.just(false)
        }
        if (_startDate == null || _endDate == null) {
            return Maybe.just(false)
        }

        // The history fetch only has to succeed; its result is ignored. The unique scores for the
        // selected range are what get stored and resolved.
        return scoreObservable.fetchHistory(
            studentUser,
            _startDate,
            _endDate,
            user,
            true,
        ).flatMap {
            scoreObservable.fetchAllUniqueScores(
                studentUser,
                _startDate,
                _endDate,
            )
        }.map { scoreLogs ->
            allScores = scoreLogs
            scoreLogs
        }.flatMap { scoreLogs ->
            val requests = mutableListOf<Maybe<ContentUnit>>()
            // Makes one local fetch per score log, run in order. A unit that appears in several
            // logs is fetched once for each, and a fetch that completes empty adds nothing to the
            // list.
            scoreLogs.forEach { score ->
                requests.add(contentUnitObservable.fetchLocal(score.contentUnitId))
            }

            Maybe.concat(requests)
                .toList()
                .toMaybe()
        }.flatMap { contentUnits ->
            contentUnitObservable.reconstructToTopContentUnits(
                contentUnits
            )
        }.map { subjects ->
            val localMap = mutableMapOf<Long, YScore>()
            // The label is the predefined language's name when Languages knows the code, and the
            // raw subject.language otherwise.
            subjects.forEach { subject ->
                subject.chapters.forEach { chapter ->
                    chapter.contentUnits.forEach { contentUnit ->
                        localMap[contentUnit.id] = YScore(
                            Languages
                                .getPredefinedContentLanguage(subject.language)
                                ?.name
                                ?.toString()
                                ?: subject.language,
                            subject,
                            chapter,
                            contentUnit,
                        )
                    }
                }
            }

            localMap
        }.flatMap { newContentMap ->
            contentMap = newContentMap
            filterAndSendData()
            prepareCalendarData()

            state.onNext("ready")
            learningProgressState.onNext("ready")

            Maybe.just(true)
        }.doOnError {
            messages.top.error.onNext(
                ParameterizedMessage(R.string.student_profile_error_loading_scores)
            )

            state.onNext("error")
            learningProgressState.onNext("error")
        }
    }
    // Turns each stored score into an HScore via contentMap and drops scores whose unit is
    // missing. It keeps the scores whose updatedAt passes isBetween for the range, where a null
    // bound means now, then emits the list and whether it is empty.
    private fun filterAndSendData() {
        val filteredScores = (
                (allScores.indices.map { index ->
                    val score = allScores[index]
                    contentMap[score.contentUnitId]?.let { ce ->
                        return@map HScore(
                            yScore = ce,
                            date = score.updatedAt,
                            value = score.value,
                        )
                    }
                    null
                }.filterNotNull().toMutableList())
            ).filterTo(mutableListOf()) {
                it.date.isBetween(_startDate ?: Date(), _endDate ?: Date())
            }

        studentScores.onNext(filteredScores)
        emptyScores.onNext(filteredScores.isEmpty())
    }
    private fun prepareCalendarData() {
        // Calendar dates load only once per view model. Later range changes do not refresh them;
        // a failed fetch clears the flag so the next load tries again.
        if (!_calendarDataPrepared) {
            _calendarDataPrepared = true

            // Covers advanceWith(-90) to now, independent of the range chosen in changeDateRange.
            subscription(
                scoreObservable.fetchAllUniqueScoreDates(
                    studentUser,
                    advanceWith(-90),
                    Date(),
                ).subscribe({
                    filteredDateList.onNext(toScoreAvailableDateList(it))
                }, { _calendarDataPrepared = false })
            )
        }
    }
    // Each Date becomes a Calendar in the default time zone holding the same instant, in input
    // order.
    private fun toScoreAvailableDateList(scoresData: List<Date>): List<Calendar> {
        val calendarDates = mutableListOf<Calendar>()
        scoresData.forEach { scoreDate ->
            val calendarDate = Calendar.getInstance()
            calendarDate.timeInMillis = scoreDate.time
            calendarDates.add(calendarDate)
        }

        return calendarDates
    }

    // Both null and an empty string count as no QR code; a blank string with spaces does not.
    private fun isQrCodeEmpty(qrCode: String?) =
        qrCode == null || qrCode.isEmpty()
}
