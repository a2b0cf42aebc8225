/*
 * Feeds a line chart that compares one student's running score total with the group's highest and
 * lowest scorers over a chosen date range. Results go out through the public PublishSubject
 * fields, which the screen observes. `initialize` restores the saved frequency filter, stores the
 * group and student ids and calls `refreshData`. `refreshData` fetches nothing until
 * `changeDateRange` has set both dates. The fetch chain stores the group's score logs and then
 * hands them to `processChartData`, which builds the three series together with a date for each x
 * index.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile.linechart

import androidx.appcompat.app.AppCompatActivity
import com.github.mikephil.charting.data.Entry
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLogs
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.tools.Dates
import de.dortevo.university.mobile.languageapplication.management.localpreference.teacherpreference.TeacherPreferenceManager
import de.dortevo.university.mobile.languageapplication.management.localpreference.teacherpreference.toFilterOptionFrequencyPreference
import de.dortevo.university.mobile.languageapplication.management.localpreference.teacherpreference.toFilterOptions
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.observable.user.batch.UserBatchProcessObservable
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotServerEventCallBack
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.common.FilterOptions
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.FilterDataParent
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.FilterListData
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.deepCopy
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.util.advanceWith
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.subjects.PublishSubject
import org.jalvavo.instancefactory.Fi
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class LineChartViewModel : BaseViewModel(), SpotServerEventCallBack {

    /**
     * Emits "loading" when a fetch starts, then "ready" or "error" when it ends.
     */
    val state: PublishSubject<String> = PublishSubject.create()
    val dateRange: PublishSubject<FilterOptions> = PublishSubject.create()
    val next: PublishSubject<Class<out AppCompatActivity>> = PublishSubject.create()
    /**
     * The series come in the order lowest scorer, current student, highest scorer, and each list
     * has one entry per x index.
     */
    val chartData: PublishSubject<Triple<List<Entry>, List<Entry>, List<Entry>>> = PublishSubject.create()
    val filterDataList: PublishSubject<List<FilterDataParent>> = PublishSubject.create()
    /**
     * Emits the current student's score dates as calendars, for the window from advanceWith(-90)
     * to now, independent of the chosen range.
     */
    val scoreWithDate: PublishSubject<List<Calendar>> = PublishSubject.create()
    /**
     * Holds one calendar per chart x index, taken from that log's updatedAt, so index i in
     * chartData maps to the date at index i here.
     */
    val indexDateList: PublishSubject<List<Calendar>> = PublishSubject.create()

    /**
     * Assigned inside the fetch chain from the active user, and later passed to fetchHistory;
     * reading it before the first fetch throws.
     */
    internal lateinit var user: User

    private var _currentStudentId : String? = null
    private var _currentGroupId : Long? = null

    /**
     * Both dates stay null until changeDateRange runs, and while either is null refreshData only
     * re-emits the filter state.
     */
    internal var _startDate : Date? = null
    internal var _endDate : Date? = null

    private var _filterOption: FilterOptions = FilterOptions.WEEKLY

    /**
     * Holds a single parent whose selection can't be empty; onFilterApplied reads the checked
     * child of parent 0, and fetchFilterDataFromPreference re-checks the children in place.
     */
    private var _filterDataList = listOf(
        FilterDataParent(singleSelection = true, allowEmptySelection = false, childList = listOf(
            FilterListData(title = ParameterizedMessage(R.string.student_progress_filter_weekly), isChecked = true, type = FilterOptions.WEEKLY),
            FilterListData(title = ParameterizedMessage(R.string.student_progress_filter_monthly), isChecked = false, type = FilterOptions.MONTHLY),
            FilterListData(title = ParameterizedMessage(R.string.student_progress_filter_quarterly), isChecked = false, type = FilterOptions.QUARTERLY)
        ))
    )

    private val userObservable: UserObservable by lazy {
        Fi.get(UserObservable::class.java)
    }

    private val userBatchProcessObservable: UserBatchProcessObservable by lazy {
        Fi.get(UserBatchProcessObservable::class.java)
    }

    /**
     * Stays null until the first successful fetch; processChartData treats null as an empty list.
     */
    private var _usersScoreList: List<ScoreLogs> ?= null

    internal val scoreObservable: ScoreObservable by lazy {
        Fi.get(ScoreObservable::class.java)
    }

    private val teacherPreferenceManager : TeacherPreferenceManager by lazy {
        Fi.get(TeacherPreferenceManager::class.java)
    }

    /**
     * Every client event triggers a full refresh, whatever its type.
     */
    override fun onSpotServerEvent(event: ClientEvent) {
        refreshData()
    }

    /**
     * The preference is loaded first so the refresh emits the stored filter, and the ids are set
     * before refreshData because the fetch chain reads them.
     */
    fun initialize(groupId: Long, studentId: String) {
        fetchFilterDataFromPreference()
        registerForSpotServerEventsCallbacks(this)
        _currentStudentId = studentId
        _currentGroupId = groupId
        refreshData()
    }

    fun changeDateRange(startDate: Date, endDate: Date) {
        // If both dates compare equal to the stored ones, nothing is refetched.
        if (Dates.compare(startDate, _startDate) == 0 &&
            Dates.compare(endDate, _endDate) == 0) {
            return
        }

        _startDate = startDate
        _endDate = endDate
        refreshData()
    }

    //set filter
    fun onFilterApplied(selectedItems: List<FilterDataParent>) {
        // Stores deepCopy results of the given parents rather than the list object passed in.
        _filterDataList = selectedItems.map { it.deepCopy() }
        filterDataList.onNext(_filterDataList)

        // first throws if no child is checked, which allowEmptySelection = false on the parent is
        // meant to prevent.
        val type = _filterDataList[0].childList.first { it.isChecked }.type
        // Saved so the next initialize restores this frequency through
        // fetchFilterDataFromPreference.
        teacherPreferenceManager.setTeacherFilterOption(TeacherPreferenceManager.FilterOptionTypes.STUDENT_COMPARISON_FREQUENCY, type.toFilterOptionFrequencyPreference())
        _filterOption = type
        // refreshData emits the filter type again first thing, so subscribers receive it twice.
        dateRange.onNext(type)
        refreshData()
    }

    private fun refreshData() {
        dateRange.onNext(_filterOption)
        filterDataList.onNext(_filterDataList.map { it.deepCopy() })
        // Only the fetch needs both dates, so no loading state is emitted until they are set.
        if (_startDate != null && _endDate != null) {
            state.onNext("loading")
            subscription(userObservable.fetchActive()
                .flatMap {
                    // Kept for the fetchHistory call further down the chain.
                    user = it
                    userBatchProcessObservable.fetchCreationBatches(it)
                }.flatMap {
                    // The batches fetched above are not used here; that step only has to produce a
                    // value. Without a group id, 0L is queried. If any step completes empty,
                    // neither subscribe callback runs and state stays at "loading".
                    userBatchProcessObservable.fetchCreationBatchUsers(_currentGroupId ?: 0L)
                }
                .flatMap {

                    // Maybe.concat fetches the users one after another in batch order, and a fetch
                    // that completes empty adds nothing to the list.
                    val userList: Maybe<List<User>?> = Maybe.concat(it.map { element ->
                        userObservable.fetch(element.userId)
                    })
                        .toList()
                        .toMaybe()
                    userList
                }.flatMap { users ->
                    scoreObservable.fetchHistory(users, _startDate, _endDate, user, true)
                        .flatMap {
                            // The history result is discarded; the unique scores from this call
                            // are what get stored and charted.
                            scoreObservable.fetchAllUniqueScores(users, _startDate, _endDate)
                        }
                }.flatMap {
                    _usersScoreList = it
                    // Starts the student's date fetch, which prepareCalendarData runs at most once
                    // while it has not failed.
                    prepareCalendarData()
                    Maybe.just(true)
                }
                .subscribe({
                    processChartData()
                    state.onNext("ready")
                }, {
                    messages.top.error.onNext(ParameterizedMessage(R.string.student_group_bar_chart_error))
                    state.onNext("error")
                })
            )
        }
    }

    /**
     * Builds running totals over every in-range log of all users, merged and sorted by time, so x
     * is a position, not a date. Example: sorted logs A=5, B=3, A=2, with A as the student and B
     * as highest: single 5,5,7; highest 0,3,3. Logs from other users still add a point that
     * repeats the previous totals. The ranking uses each user's total `value` across all their
     * logs, while the lines add `calculated` only within the range.
     */
    private fun processChartData() {
        val mList = _usersScoreList ?: listOf()
        var entriesSingle = ArrayList<Entry>()
        var entriesHighest = ArrayList<Entry>()
        var entriesLowest = ArrayList<Entry>()
        // The Date() fallbacks are only reached if the dates were cleared, since refreshData calls
        // this only after both are set.
        val startDate = _startDate ?: Date()
        val endDate = _endDate ?: Date()
        var sumSingleForDayList = filterScoreLogs(mList,startDate,endDate)

        val highestScorer = getHighestScorerUserId(mList)
        val lowestScorer = getLowestScorerUserId(mList)

        val indexDateList = ArrayList<Calendar>()
        var sumSingleForDay = 0.0f
        var sumLowestForDay = 0.0f
        var sumHighestForDay = 0.0f

        for (index in 0 until sumSingleForDayList.size) {
            val scoreLog = sumSingleForDayList[index]

            if (_currentStudentId == scoreLog.userId) {
                sumSingleForDay += scoreLog.calculated.toFloat()
            }

            if (highestScorer == scoreLog.userId) {
                sumHighestForDay += scoreLog.calculated.toFloat()
            }

            if (lowestScorer == scoreLog.userId) {
                sumLowestForDay += scoreLog.calculated.toFloat()
            }

            entriesSingle.add(Entry(index.toFloat(), sumSingleForDay))
            entriesHighest.add(Entry(index.toFloat(), sumHighestForDay))
            entriesLowest.add(Entry(index.toFloat(), sumLowestForDay))

            val calendar = Calendar.getInstance().apply {
                time = scoreLog.updatedAt
            }
            indexDateList.add(calendar)
        }

        this.indexDateList.onNext(indexDateList)
        chartData.onNext(Triple(entriesLowest,entriesSingle,entriesHighest))
    }

    /**
     * Double.MIN_VALUE is the smallest positive double, so a user with a zero or negative total
     * never wins. If no one wins, the first user is returned, or null for an empty list. On ties
     * the earlier user wins, because the comparison is strict.
     */
    private fun getHighestScorerUserId(mList: List<ScoreLogs>): String? {
        var highestScorerUserId: String? = null
        var highestScore = Double.MIN_VALUE

        for(scoreLogs in mList) {
            var totalScore = 0.0

            scoreLogs.list.forEach {
                totalScore += it.value.toDouble()
            }

            if (totalScore > highestScore) {
                highestScore = totalScore
                highestScorerUserId = scoreLogs.user.userId
            }
        }

        if (highestScorerUserId == null) {
            highestScorerUserId = mList.firstOrNull()?.user?.userId
        }

        return highestScorerUserId
    }

    /**
     * Any finite total is below Double.MAX_VALUE, so the first user always sets a value and the
     * fallback is reached only for an empty list. On ties the earlier user wins.
     */
    private fun getLowestScorerUserId(mList: List<ScoreLogs>): String? {
        var lowestScoreUserId: String? = null
        var lowestScore = Double.MAX_VALUE // Initialize with a value higher than any possible score

        for(scoreLogs in mList) {
            var totalScore = 0.0

            scoreLogs.list.forEach {
                totalScore += it.value.toDouble()
            }

            if (totalScore < lowestScore) {
                lowestScore = totalScore
                lowestScoreUserId = scoreLogs.user.userId
            }
        }

        if (lowestScoreUserId == null) {
            lowestScoreUserId = mList.firstOrNull()?.user?.userId
        }

        return lowestScoreUserId
    }

    /**
     * The range is inclusive at both ends, and sortedBy is stable, so logs with the same time keep
     * the order of users, then of their lists.
     */
    private fun filterScoreLogs(their: List<ScoreLogs>, startDate: Date,endDate: Date): List<ScoreLog> {
        val allScores = their.flatMap {
            it.list.filter { scoreLog ->
                scoreLog.updatedAt in startDate..endDate
            }
        }
        return allScores.sortedBy { it.updatedAt }
    }

     internal fun prepareCalendarData() {
        // The flag keeps the available-dates fetch from running again once started, even though
        // every refresh calls this; a failed fetch clears it so a later refresh tries again. The
        // window ends at the current date.
        if (!_calendarDataPrepared) {
            _calendarDataPrepared = true
            // Fetches the current student by id, not the group users loaded in refreshData.
            subscription(userObservable
                .fetch(_currentStudentId)
                .flatMap {
                    scoreObservable.fetchAllUniqueScoreDates(it,advanceWith(-90), Date())
                }
                .subscribe({ scoresData ->
                    scoreWithDate.onNext(scoresData.toScoreAvailableDateList())
                }, {
                    _calendarDataPrepared = false
                })
            )
        }
    }

    /**
     * Stays false until the date fetch starts, and is reset to false when that fetch fails.
     */
    private var _calendarDataPrepared = false

    /**
     * Each date becomes a calendar in the default time zone with the same millis, and the input
     * order is kept.
     */
    private fun List<Date>.toScoreAvailableDateList(): List<Calendar> {
        val dateCallibrated = ArrayList<Calendar>()
        for(date in this) {
            val calendar = Calendar.getInstance().apply {
                timeInMillis = date.time
            }
            dateCallibrated.add(calendar)
        }
        return dateCallibrated
    }

    /**
     * Checks each child whose type maps to the stored preference and unchecks the rest, by
     * mutating the objects in _filterDataList in place.
     */
    private fun fetchFilterDataFromPreference() {
        val filterOption =  teacherPreferenceManager.getTeacherFilterOption(TeacherPreferenceManager.FilterOptionTypes.STUDENT_COMPARISON_FREQUENCY)
        _filterDataList.first().childList.forEach {
            it.isChecked = it.type.toFilterOptionFrequencyPreference() == filterOption
        }
        filterDataList.onNext(_filterDataList)
        _filterOption = filterOption.toFilterOptions()
        dateRange.onNext(_filterOption)
    }
}
