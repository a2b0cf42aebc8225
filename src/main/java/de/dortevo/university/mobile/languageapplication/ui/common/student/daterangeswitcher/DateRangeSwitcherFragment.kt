/*
 * Shows a date range label with previous and next buttons, an optional title and an optional
 * filter button, while the range itself lives in DateRangeSwitcherViewModel. Host code sets it up
 * through initialize, setCallback and setDateRange. Button clicks and setter calls go to the view
 * model, which emits a start and end date pair. The fragment subscribes to that stream on the UI
 * thread, writes the formatted range into the label and forwards it to ChartControllerCallBacks. A
 * range given before an activity is attached is kept in _dateRange and handed to the view model
 * when initialized runs.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.student.daterangeswitcher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseFragment
import de.dortevo.university.mobile.languageapplication.ui.common.FilterOptions
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateRangeSwitcherFragment : BaseFragment() {

    companion object {
        /**
         * The start pattern has no year and the end pattern adds one, so the label reads as "dd
         * MMM - dd MMM yyyy" with only the end date carrying the year.
         */
        const val DATE_FORMAT_START = "dd MMM"
        const val DATE_FORMAT_END = "dd MMM yyyy"
    }

    private var callback: ChartControllerCallBacks? = null
    private var title: String? = null
    private var showFilterButton: Boolean = true
    /**
     * Holds the last range given to setDateRange so it can be applied in initialized when it
     * arrived while no activity was attached.
     */
    private var _dateRange: FilterOptions? = null

    override val viewModelClass: Class<DateRangeSwitcherViewModel> = DateRangeSwitcherViewModel::class.java

    override val viewModel: DateRangeSwitcherViewModel by lazy {
        super.viewModel as DateRangeSwitcherViewModel
    }

    /**
     * Returns the same instance so it can be chained. The stored title and showFilterButton are
     * read only in initializeUi, so this must run before the UI is set up to take effect.
     */
    fun initialize(title: String = "", showFilterButton: Boolean = true): DateRangeSwitcherFragment =
        this.apply {
            this.title = title
            this.showFilterButton = showFilterButton
        }

    fun goNext() {
        viewModel.nextWeek()
    }

    fun goPrevious() {
        viewModel.previousWeek()
    }

    fun setCallback(callback: ChartControllerCallBacks?) {
        this.callback = callback
    }

    /**
     * The value is always stored, but it reaches the view model here only when an activity is
     * attached; otherwise initialized applies it later.
     */
    fun setDateRange(dateRange: FilterOptions) {
        _dateRange = dateRange
        if (activity != null) {
            viewModel.setFilterOption(dateRange)
        }
    }

    fun changeCurrentDate(currentDate: Calendar) {
        viewModel.changeCurrentDate(currentDate)
    }

    fun getCurrentDate(): Calendar {
        return viewModel.getCurrentDate()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_date_range_switcher, container, false)
    }


    /**
     * Each read looks the view up in the current fragment view, so it is null while that view is
     * absent.
     */
    private val ui = object {
        val previousWeekButton: ImageButton? get() = view?.findViewById(R.id.previousWeek)
        val currentWeekTextView: TextView? get() = view?.findViewById(R.id.currentWeek)
        val nextWeekButton: ImageButton? get() = view?.findViewById(R.id.nextWeek)
        val title: TextView? get() = view?.findViewById(R.id.title)
        val filterButton: Button? get() = view?.findViewById(R.id.filterButton)
    }

    override fun initializeUi() {
        // A null or empty title hides the title view instead of showing blank text.
        title?.let {
            if (it.isNotEmpty()) {
                ui.title?.text = it
            } else {
                ui.title?.visibility = View.GONE
            }
        } ?: run {
            ui.title?.visibility = View.GONE
        }
        ui.filterButton?.visibility = if (showFilterButton) View.VISIBLE else View.GONE
    }

    override fun initializeListeners() {
        // Each emitted range updates the label and notifies the callback on the UI thread
        val mCompositeDisposable = viewModel.getDateRange()
            .subscribeUiThread(this) { dateRange ->
                updateCurrentWeekTextView(dateRange.first, dateRange.second)
                callback?.onDateRangeChanged(dateRange.first, dateRange.second)
            }
        subscription(subscription = mCompositeDisposable)

        ui.previousWeekButton?.setOnClickListener {
            goPrevious()
        }

        ui.nextWeekButton?.setOnClickListener {
            goNext()
        }

        ui.filterButton?.setOnClickListener {
            callback?.onFilterButtonClicked()
        }
    }

    /**
     * Only the previous and next buttons change, and the filter button stays as it is; the call
     * has no effect while there is no fragment view, because the lookups return null.
     */
    fun setEnabled(isClickable: Boolean) {
        ui.previousWeekButton?.isEnabled = isClickable
        ui.nextWeekButton?.isEnabled = isClickable
    }

    override fun initialized() {
        super.initialized()
        // Replays a range set before attachment so the view model computes and emits its first
        // range.
        if (_dateRange != null) {
            viewModel.setFilterOption(_dateRange!!)
        }
    }

    private fun updateCurrentWeekTextView(startDate: Date, endDate: Date) {
        // The formatters use the device's default locale, so month abbreviations follow the system
        // language.
        val dateFormatStart = SimpleDateFormat(DATE_FORMAT_START, Locale.getDefault())
        val dateFormatEnd = SimpleDateFormat(DATE_FORMAT_END, Locale.getDefault())

        val formattedStartDate = dateFormatStart.format(startDate)
        val formattedEndDate = dateFormatEnd.format(endDate)

        val dateRange = "$formattedStartDate - $formattedEndDate"
        ui.currentWeekTextView?.text = dateRange
    }

    /**
     * onDateRangeChanged receives every range the view model emits, including ones caused by host
     * calls, not just button clicks.
     */
    interface ChartControllerCallBacks {
        fun onDateRangeChanged(startDate: Date, endDate: Date)
        fun onFilterButtonClicked()
    }

}
