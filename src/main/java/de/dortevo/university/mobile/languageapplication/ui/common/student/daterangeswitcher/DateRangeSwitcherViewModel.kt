/*
 * Holds a selected date and a FilterOptions period and derives the start and end of the week,
 * month or quarter that contains that date. Each change, whether from setFilterOption,
 * changeCurrentDate, nextWeek or previousWeek, emits "loading" on state, recomputes the range,
 * pushes the pair on dateRange and then emits "ready". Both streams are PublishSubjects, so a
 * subscriber sees only emissions made after it subscribes. setFilterOption must run before any
 * other change, because every recompute reads the lateinit _dateRange, and reading it before
 * assignment throws.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.student.daterangeswitcher

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.common.FilterOptions
import de.dortevo.university.mobile.languageapplication.ui.util.getEndDateOfWeek
import de.dortevo.university.mobile.languageapplication.ui.util.getEndOfMonth
import de.dortevo.university.mobile.languageapplication.ui.util.getEndOfQuarter
import de.dortevo.university.mobile.languageapplication.ui.util.getNextMonth
import de.dortevo.university.mobile.languageapplication.ui.util.getNextQuarter
import de.dortevo.university.mobile.languageapplication.ui.util.getNextWeek
import de.dortevo.university.mobile.languageapplication.ui.util.getPreviousMonth
import de.dortevo.university.mobile.languageapplication.ui.util.getPreviousQuarter
import de.dortevo.university.mobile.languageapplication.ui.util.getPreviousWeek
import de.dortevo.university.mobile.languageapplication.ui.util.getStartDateOfWeek
import de.dortevo.university.mobile.languageapplication.ui.util.getStartOfMonth
import de.dortevo.university.mobile.languageapplication.ui.util.getStartOfQuarter

import io.reactivex.rxjava3.subjects.PublishSubject

import java.util.Calendar
import java.util.Date

class DateRangeSwitcherViewModel : BaseViewModel() {
    private lateinit var _startDate: Date
    private lateinit var _endDate: Date
    /**
     * Starts at the moment the view model is created, so the first range contains that date until
     * changeCurrentDate or stepping moves it.
     */
    private var _currentDate: Date = Date()
    private lateinit var _dateRange: FilterOptions
    private val dateRange = PublishSubject.create<Pair<Date, Date>>()
    private val state = PublishSubject.create<String>()

    fun getDateRange(): PublishSubject<Pair<Date, Date>> {
        return dateRange
    }

    fun getState(): PublishSubject<String> {
        return state
    }

    fun setFilterOption(filterOption: FilterOptions) {
        _dateRange = filterOption
        state.onNext("loading")
        setStartDateAndEndDate()
    }

    fun changeCurrentDate(calendar: Calendar) {
        _currentDate = calendar.time
        state.onNext("loading")
        setStartDateAndEndDate()
    }

    /**
     * Builds a new Calendar from the stored millis, so callers that change the returned Calendar
     * do not alter _currentDate.
     */
    fun getCurrentDate(): Calendar = Calendar.getInstance().apply {
        timeInMillis = _currentDate.time
    }

    private fun setStartDateAndEndDate() {
        // For a FilterOptions value other than these three, the previous start and end are kept
        // and emitted again.
        when (_dateRange) {
            FilterOptions.WEEKLY -> {
                _startDate = _currentDate.getStartDateOfWeek()
                _endDate = _currentDate.getEndDateOfWeek()
            }
            FilterOptions.MONTHLY -> {
                _startDate = _currentDate.getStartOfMonth()
                _endDate = _currentDate.getEndOfMonth()
            }
            FilterOptions.QUARTERLY -> {
                _startDate = _currentDate.getStartOfQuarter()
                _endDate = _currentDate.getEndOfQuarter()
            }
            else -> {}
        }
        // The range is pushed before "ready", so an observer of state can rely on the new range
        // already being out.
        dateRange.onNext(Pair(_startDate, _endDate))
        state.onNext("ready")
    }

    /**
     * Despite the name, it steps by the selected period. For example, under MONTHLY it moves the
     * current date one month forward before the range is recomputed.
     */
    fun nextWeek() {
        state.onNext("loading")
        when (_dateRange) {
            FilterOptions.WEEKLY -> _currentDate = _currentDate.getNextWeek()
            FilterOptions.MONTHLY -> _currentDate = _currentDate.getNextMonth()
            FilterOptions.QUARTERLY -> _currentDate = _currentDate.getNextQuarter()
            else -> {}
        }
        setStartDateAndEndDate()
    }

    /**
     * This mirrors nextWeek: it steps back by one week, month or quarter, depending on the filter.
     */
    fun previousWeek() {
        state.onNext("loading")
        when (_dateRange) {
            FilterOptions.WEEKLY -> _currentDate = _currentDate.getPreviousWeek()
            FilterOptions.MONTHLY -> _currentDate = _currentDate.getPreviousMonth()
            FilterOptions.QUARTERLY -> _currentDate = _currentDate.getPreviousQuarter()
            else -> {}
        }
        setStartDateAndEndDate()
    }
}
