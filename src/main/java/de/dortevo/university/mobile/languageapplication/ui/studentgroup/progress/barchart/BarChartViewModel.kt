/*
 * Builds the data for a group-progress bar chart: for one student group and a start/end date range
 * it loads members, scores, nicknames and avatars, then emits each student's summed score through
 * barData. initialize(groupId) must run first; it restores the saved frequency filter and stores
 * the group id, and no data loads until changeDateRange has supplied both dates. Each refresh runs
 * one chained RxJava Maybe pipeline that fills shared maps and atomic references, which
 * processChartData reads once the chain succeeds. Filter changes, date changes, a forced refresh
 * and score-log completion events all rerun the same pipeline, and its progress is reported as
 * loading, ready or error on state.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup.progress.barchart

import android.graphics.Bitmap
import androidx.appcompat.app.AppCompatActivity
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch
import de.dortevo.university.mobile.languageapplication.data.entity.Nickname
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLogs
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.tools.Dates
import de.dortevo.university.mobile.languageapplication.management.localpreference.teacherpreference.TeacherPreferenceManager
import de.dortevo.university.mobile.languageapplication.management.localpreference.teacherpreference.TeacherPreferenceManager.FilterOptionTypes
import de.dortevo.university.mobile.languageapplication.management.localpreference.teacherpreference.toFilterOptionFrequencyPreference
import de.dortevo.university.mobile.languageapplication.management.localpreference.teacherpreference.toFilterOptions
import de.dortevo.university.mobile.languageapplication.observable.nickname.NicknameObservable
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable
import de.dortevo.university.mobile.languageapplication.observable.useravatar.UserAvatarComposerObservable
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotServerEventCallBack
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score.ScoreLogCompleteEvent
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.common.FilterOptions
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.FilterDataParent
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.FilterListData
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.deepCopy
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.Student
import de.dortevo.university.mobile.languageapplication.ui.util.advanceWith
import de.dortevo.university.mobile.languageapplication.ui.util.isBetween
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.subjects.PublishSubject
import org.jalvavo.instancefactory.Fi
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import kotlin.NoSuchElementException

class BarChartViewModel : BaseViewModel(), SpotServerEventCallBack {
    private var _endDate: Date? = null
    private var _startDate: Date? = null
    private var _userScoreList: List<ScoreLogs>? = null

    private val userObservable by lazy {
        Fi.get(UserObservable::class.java)
    }

    private val userBatchProcessObservable by lazy {
        Fi.get(UserBatchProcessObservable::class.java)
    }

    private val userAvatarComposerObservable by lazy {
        Fi.get(UserAvatarComposerObservable::class.java)
    }

    private val scoreObservable by lazy {
        Fi.get(ScoreObservable::class.java)
    }

    private val nicknameObservable by lazy {
        Fi.get(NicknameObservable::class.java)
    }

    private val teacherPreferenceManager by lazy {
        Fi.get(TeacherPreferenceManager::class.java)
    }
    private var _currentGroupId: Long? = null

    /**
     * Emits "loading" when a fetch starts, then "ready" or "error" when it ends.
     */
    val state: PublishSubject<String> = PublishSubject.create()
    /**
     * Emits the current frequency option on initialize, on every refresh and whenever the filter
     * changes.
     */
    val dateRange: PublishSubject<FilterOptions> = PublishSubject.create()
    val next: PublishSubject<Class<out AppCompatActivity>> = PublishSubject.create()
    val barData: PublishSubject<List<Pair<Student, Float>>> = PublishSubject.create()
    val filterDataList: PublishSubject<List<FilterDataParent>> = PublishSubject.create()
    /**
     * Emits the score dates for the calendar, loaded once per successful fetch.
     */
    val scoreWithDate: PublishSubject<List<Calendar>> = PublishSubject.create()

    private lateinit var user: User
    /**
     * Holds the creation batch whose id equals the group id; each Student takes its color and
     * creation date from it. If no batch matches, the value from an earlier refresh stays.
     */
    private val creationBathAtomicReference = AtomicReference<CreationBatch>()
    /**
     * Maps a user id to that user's mini avatar and is replaced as a whole on each refresh.
     */
    private val userIdAvatarMapAtomicReference: AtomicReference<Map<String, Bitmap>> = AtomicReference()
    /**
     * Maps a user id to a nickname; refreshes add or overwrite entries but never remove them.
     */
    private val userIdNickNameMap: MutableMap<String, String> = mutableMapOf()

    private var _filterOption: FilterOptions = FilterOptions.WEEKLY
    private var _filterDataList: List<FilterDataParent>

    private var _showBelow: Float? = null

    /**
     * Index 0 is the optional "below" cutoff group and index 1 is the required frequency group
     * with weekly checked. onFilterApplied and fetchFilterDataFromPreference read these groups by
     * index, so their order must stay fixed.
     */
    init {
        _filterDataList = listOf(
            FilterDataParent(
                singleSelection = true,
                allowEmptySelection = true,
                childList = listOf(
                    FilterListData(ParameterizedMessage(R.string.student_progress_filter_below1), false, FilterOptions.BELOW1),
                    FilterListData(ParameterizedMessage(R.string.student_progress_filter_below2), false, FilterOptions.BELOW2),
                    FilterListData(ParameterizedMessage(R.string.student_progress_filter_below3), false, FilterOptions.BELOW3),
                )
            ),
            FilterDataParent(
                singleSelection = true,
                allowEmptySelection = false,
                childList = listOf(
                    FilterListData(ParameterizedMessage(R.string.student_progress_filter_weekly), true, FilterOptions.WEEKLY),
                    FilterListData(ParameterizedMessage(R.string.student_progress_filter_monthly), false, FilterOptions.MONTHLY),
                    FilterListData(ParameterizedMessage(R.string.student_progress_filter_quarterly), false, FilterOptions.QUARTERLY)

                ),
            )
        )
    }

    /**
     * Only a completed score log triggers a reload, which reuses the stored group id; all other
     * events are ignored.
     */
    override fun onSpotServerEvent(event: ClientEvent) {
        when (event) {
            is ScoreLogCompleteEvent -> {
                refreshData()
            }
        }
    }

    /**
     * The preference is read first so the first dateRange emission shows the saved frequency;
     * refreshData then stores the group id, which later refreshes depend on.
     */
    fun initialize(groupId: Long) {
        fetchFilterDataFromPreference()
        registerForSpotServerEventsCallbacks(this)
        refreshData(groupId)
    }

    fun forceRefresh() {
        refreshData()
    }

    /**
     * An unchanged range returns early and skips a full reload.
     */
    fun changeDateRange(startDate: Date, endDate: Date) {
        val isStartDateSame = Dates.compare(startDate, _startDate) == 0
        val isEndDateSame = Dates.compare(endDate, _endDate) == 0

        if (isStartDateSame && isEndDateSame) return
        _startDate = startDate
        _endDate = endDate
        refreshData()
    }

    fun onFilterApplied(selectedItems: List<FilterDataParent>) {
        // Deep copies keep later edits in the filter sheet from changing the stored selection.
        _filterDataList = selectedItems.map { it.deepCopy() }
        filterDataList.onNext(_filterDataList)

        val selectedBelowOption = _filterDataList[0].childList.find { it.isChecked }
        // The frequency group does not allow an empty selection, so a null here means the input
        // broke that rule and an exception is thrown.
        when ( val selectedFrequencyOption = _filterDataList[1].childList.find { it.isChecked }?.type) {
            null -> {
                throw NoSuchElementException("Collection contains no element matching the predicate.")
            }

            else -> {
                // Saving the frequency lets the next initialize restore it through
                // fetchFilterDataFromPreference.
                teacherPreferenceManager.setTeacherFilterOption(
                    FilterOptionTypes.GROUP_PROGRESS_FREQUENCY,
                    selectedFrequencyOption.toFilterOptionFrequencyPreference()
                )

                // Null means no cutoff. A threshold of 2f keeps only students whose summed score
                // is below 2.
                _showBelow = when (selectedBelowOption?.type) {
                    FilterOptions.BELOW1 -> 1f
                    FilterOptions.BELOW2 -> 2f
                    FilterOptions.BELOW3 -> 3f
                    else -> null
                }

                _filterOption = selectedFrequencyOption
                // refreshData emits the same option again, so subscribers get it twice for one
                // change.
                dateRange.onNext(_filterOption)
                refreshData()
            }
        }
    }

    /**
     * Does nothing until initialize has stored a group id.
     */
    private fun refreshData() {
        _currentGroupId?.let { refreshData(it) }
    }

    private fun refreshData(groupId: Long) {
        _currentGroupId = groupId
        // The date range and the filter copy are emitted before the date check, so subscribers get
        // them even while no dates are set.
        dateRange.onNext(_filterOption)
        filterDataList.onNext(_filterDataList.map { it.deepCopy() })
        // With either date missing, no fetch starts and state is left unchanged.
        if (_startDate == null || _endDate == null) return
        state.onNext("loading")
        // The member list lives outside the chain because the avatar step and the calendar step
        // need it after the stream value has moved on to scores and nicknames.
        val userListAtomicReference = AtomicReference<List<User>>()
        subscription(
            userObservable
                .fetchActive()
                .flatMap {
                    // Stores the active user, which fetchHistory takes as an argument below.
                    user = it
                    userBatchProcessObservable.fetchCreationBatches(it)
                }.flatMap {
                    // get the selected creation batch and save it
                    it.forEach { batch ->
                        if (batch.id == groupId) creationBathAtomicReference.set(batch)
                    }
                    // Members are fetched for the group id passed in, whether or not a matching
                    // batch was found.
                    userBatchProcessObservable.fetchCreationBatchUsers(groupId)
                }.flatMap { creationBatchUsers ->
                    val userMaybes: MutableList<Maybe<User>> = mutableListOf()
                    creationBatchUsers.forEach {
                        // Maybe.concat subscribes to these one after another, so the list keeps
                        // member order, and a member whose fetch completes empty is left out.
                        userMaybes.add(userObservable.fetch(it.userId))
                    }
                    Maybe.concat(userMaybes).toList().toMaybe()
                }.flatMap { users ->
                    userListAtomicReference.set(users)
                    // The history result itself is discarded; the next fetch starts only when this
                    // one succeeds.
                    scoreObservable.fetchHistory(
                        users,
                        _startDate,
                        _endDate,
                        user,
                        true,

                        ).flatMap {
                        scoreObservable.fetchAllUniqueScores(users, _startDate, _endDate)
                    }
                }.flatMap {
                    // Saved for the success handler, which builds the chart from it.
                    _userScoreList = it
                    val nickNameMaybe: MutableList<Maybe<Nickname>> = mutableListOf()
                    // Nicknames are looked up only for users that appear in the score logs.
                    it.forEach { userScore ->
                        nickNameMaybe.add(
                            nicknameObservable.fetchLocal(userScore.user)
                        )
                    }
                    Maybe.concat(nickNameMaybe).toList().toMaybe()
                }.flatMap { nickNameList ->
                    nickNameList.forEach { nickName: Nickname ->
                        userIdNickNameMap[nickName.userId] = nickName.nickname
                    }
                    // Avatars are fetched for every group member, not only those with scores, and
                    // each bitmap is paired with its user id for the map.
                    val averageMaybe: MutableList<Maybe<Pair<String, Bitmap>>> = mutableListOf()
                    userListAtomicReference.get().forEach { user: User ->
                        averageMaybe.add(
                            userAvatarComposerObservable
                                .fetchUserAvatar(user, "MINI_AVATAR")
                                .map {
                                    user.userId to it
                                }
                        )
                    }
                    Maybe.concat(averageMaybe).toList().toMaybe()
                }.flatMap { bitmapList ->
                    userIdAvatarMapAtomicReference.set(bitmapList.toMap())
                    // Starts its own subscription, so the chain does not wait for calendar dates.
                    prepareCalendarData(userListAtomicReference.get())
                    Maybe.just(true)
                }
                .subscribe(
                    {
                        // Runs only after every lookup has finished, so the nickname and avatar
                        // maps are filled when the chart is built.
                        _userScoreList?.let { processChartData(it) }
                        state.onNext("ready")
                    },
                    {
                        // Any failure in the chain shows one generic error message and sets state
                        // to "error".
                        messages.top.error.onNext(
                            ParameterizedMessage(
                                R.string.student_group_bar_chart_error
                            )
                        )
                        state.onNext("error")
                    }
                )
        )
    }

    /**
     * Turns each score log into (Student, score) pairs inside the date range, sums them per
     * Student and emits the totals in ascending order. A student with no score in the range gets
     * no bar.
     */
    private fun processChartData(scoreUserList: List<ScoreLogs>) {
        val score = scoreUserList.map { user ->
            val average: Bitmap? =
                userIdAvatarMapAtomicReference
                    .get()[user.user.userId]

            val nickname: String? = userIdNickNameMap[user.user.userId]
            // An empty or missing nickname becomes null, so the view gets either a real nickname
            // or none.
            val finalNickname = nickname.takeUnless { it.isNullOrEmpty() }?.let { userIdNickNameMap[user.user.userId] }
            // A missing date bound falls back to the current time.
            user.list.filter { score ->
                score.updatedAt.isBetween(_startDate ?: Date(), _endDate ?: Date())
            }.map { score ->
                Student(
                    userId = user.user.userId,
                    name = user.user.username,
                    color = creationBathAtomicReference.get().color,
                    createdDataBatch = creationBathAtomicReference.get().createdAt,
                    avatar = average,
                    nickName = finalNickname

                ) to score.calculated.toDouble()
            }
        }
        // Totals are keyed by Student, so scores merge only where Student instances are equal:
        // scores of 0.5 and 1.0 for one student give 1.5.
        val summaryMap: MutableMap<Student, Float> = mutableMapOf()
        val modifiedList = mutableListOf<Pair<Student, Float>>()

        toListOfPairOfNameAndScore(score).forEach {
            val scoreOfUser = summaryMap[it.first]
            if (scoreOfUser != null) {
                summaryMap[it.first] = scoreOfUser.plus(it.second)
            } else {
                summaryMap[it.first] = it.second
            }
        }
        summaryMap.forEach {
            modifiedList.add(it.key to it.value)
        }

        // The cutoff is strict: with a threshold of 2f, a total of 1.5 is kept and 2.0 is dropped.
        val modifiedData = if (_showBelow != null) {
            modifiedList.filter { it.second < _showBelow!! }.sortedBy { it.second }
        } else {
            modifiedList.sortedBy { student ->
                student.second
            }
        }
        barData.onNext(modifiedData)
    }

    private var _calendarDataPrepared = false

    /**
     * A successful fetch leaves the flag set, so later refreshes skip this even if the group's
     * members have changed.
     */
    private fun prepareCalendarData(users: List<User>) {
        // collects the score dates of the last 90 days, only once
        if (_calendarDataPrepared) return
        // The flag is set before subscribing; a failed fetch clears it so a later refresh tries
        // again.
        _calendarDataPrepared = true
        subscription(
            scoreObservable
                .fetchAllUniqueScoreDates(
                    users,
                    advanceWith(-90),
                    Date()
                ).subscribe(
                    { scoresData ->
                        scoreWithDate.onNext(toScoreAvailableDateList(scoresData))
                    },
                    { _calendarDataPrepared = false }
                )
        )
    }

    /**
     * Wraps each Date in a Calendar set to the same instant, keeping order and duplicates.
     */
    private fun toScoreAvailableDateList(scoreDates: List<Date>): List<Calendar> {
        val availableCalendarList: MutableList<Calendar> = mutableListOf()

        scoreDates.forEach { date ->
            val cal = Calendar.getInstance()
            cal.timeInMillis = date.time
            availableCalendarList.add(cal)
        }
        return availableCalendarList
    }

    /**
     * Flattens the per-log lists into one list and narrows each score from Double to Float for the
     * chart.
     */
    private fun toListOfPairOfNameAndScore(scoreLists: List<List<Pair<Student, Double>>>): List<Pair<Student, Float>> {
        val newScoreLists = mutableListOf<Pair<Student, Float>>()
        scoreLists.forEach {
            it.forEach { pair ->
                newScoreLists.add(pair.first to pair.second.toFloat())
            }
        }
        return newScoreLists
    }

    /**
     * Checks exactly the frequency entry whose preference equals the saved one and leaves the
     * below group as it is. Unlike refreshData, it emits the stored list itself, not a copy.
     */
    private fun fetchFilterDataFromPreference() {
        val selectedFrequencyOption = teacherPreferenceManager.getTeacherFilterOption(FilterOptionTypes.GROUP_PROGRESS_FREQUENCY)

        _filterDataList[1].childList.forEach {
            it.isChecked = it.type.toFilterOptionFrequencyPreference() == selectedFrequencyOption
        }
        filterDataList.onNext(_filterDataList)
        _filterOption = selectedFrequencyOption.toFilterOptions()
        dateRange.onNext(_filterOption)
    }
}
