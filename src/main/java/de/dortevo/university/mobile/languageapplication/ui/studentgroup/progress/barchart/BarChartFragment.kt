/*
 * Shows each student's score in a student group as a horizontal bar chart for one date range at a
 * time. The fragment hosts a DateRangeSwitcherFragment as a child and passes range changes,
 * calendar picks and filter selections on to BarChartViewModel. It then renders what that view
 * model emits: the loading state, bar data, dates with scores, filter data and the current range.
 * It also watches the activity's StudentGroupViewModel and forces its own view model to refresh
 * when that parent reports "ready". The group id must be set through create before
 * initializeViewModel hands it over, and the switcher is built in initialize, which must run
 * before initializeUi, the listeners or onDestroy touch it.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup.progress.barchart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseFragment
import de.dortevo.university.mobile.languageapplication.ui.common.OnSwipeTouchListener
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.common.student.calenderbottomsheet.CalenderBottomSheetFragment
import de.dortevo.university.mobile.languageapplication.ui.common.student.daterangeswitcher.DateRangeSwitcherFragment
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.FilterDataParent
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.FiltersBottomSheetFragment
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.Student
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.StudentGroupViewModel
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import java.util.Calendar
import java.util.Date

class BarChartFragment : BaseFragment(), DateRangeSwitcherFragment.ChartControllerCallBacks,
    FiltersBottomSheetFragment.FilterFragmentCallbacks,
    CalenderBottomSheetFragment.CalendarCallBacks {

    companion object {
        /**
         * The calendar sheet and the filter sheet both use this tag in childFragmentManager.
         */
        private const val BOTTOM_SHEET_FRAGMENT_TAG = "bottomSheetFragmentTag"

        /**
         * The id is stored in a plain field and reaches the view model only in
         * initializeViewModel.
         */
        fun create(intentGroupId: Long) = BarChartFragment().apply {
            this.intentGroupId = intentGroupId
        }
    }

    private var intentGroupId = 0L
    /**
     * Non-null while a calendar sheet is open and reset by onCalendarDispose, so the button can
     * only open a new sheet after the previous one is disposed.
     */
    private var calenderBottomSheetFragment: CalenderBottomSheetFragment? = null

    /**
     * Scoped to the activity, so its state and openProfile are shared with the other screens of
     * the group.
     */
    private val parentViewModel by lazy { getActivityViewModel(StudentGroupViewModel::class.java) }
    override val viewModelClass = BarChartViewModel::class.java
    override val viewModel by lazy { super.viewModel as BarChartViewModel }

    val ui = BarChartUi(this)

    /**
     * Filled by the filterDataList subscription and read when the filter sheet opens; a lateinit
     * read before the first emission throws.
     */
    lateinit var _filterDataList: List<FilterDataParent>
    /**
     * Filled by scoreWithDate, which is also the only place that enables the calendar button, so
     * the button cannot reach this list before it is set.
     */
    lateinit var _scoreDateList: List<Calendar>

    lateinit var dateRangeSwitcherFragment: DateRangeSwitcherFragment

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_bar_chart, container, false)

    override fun initializeViewModel() {
        super.initializeViewModel()
        viewModel.initialize(intentGroupId)
    }

    override fun initialize() {
        super.initialize()
        // If no context is attached, the switcher is given an empty title.
        dateRangeSwitcherFragment = DateRangeSwitcherFragment().initialize(
            context?.getString(R.string.student_progress_bar_chart_title) ?: ""
        )

        dateRangeSwitcherFragment.setCallback(this)

    }

    override fun onDestroy() {
        // Clears the switcher's reference back to this fragment before it is destroyed.
        dateRangeSwitcherFragment.setCallback(null)
        super.onDestroy()
    }


    override fun initializeUi() {

        childFragmentManager.beginTransaction().run {
            // replace leaves exactly one switcher in the container, even if this runs again.
            replace(R.id.weekSelectorFragment, dateRangeSwitcherFragment)
            commit()
        }
    }

    override fun initializeListeners() {
        /**
         * Listens to the state of [StudentGroupViewModel]; once it becomes ready,
         * the view model of this fragment is force refreshed.
         */
        subscription(parentViewModel.state
            .filter { !States.shallThrottle(it) }.subscribeUiThread(this, {
                when (it) {
                    "ready" -> {
                        viewModel.forceRefresh()
                    }
                    else -> {
                        // Nothing
                    }
                }
            }))


        subscription(viewModel.state
            .filter { !States.shallThrottle(it) }.subscribeUiThread(this, {
                when (it) {
                    "loading" -> {
                        // While loading, the old bars are cleared with an empty list and the
                        // switcher is disabled, so the range cannot change mid-load.
                        ui.progressBarContainer?.visibility = View.VISIBLE
                        ui.noChartDataView?.visibility = View.GONE
                        dateRangeSwitcherFragment.setEnabled(false)
                        setChartData(emptyList())
                    }
                    "ready" -> {
                        ui.progressBarContainer?.visibility = View.GONE
                        dateRangeSwitcherFragment.setEnabled(true)
                    }
                    else -> {
                        // Nothing
                    }
                }
            }))


        subscription(viewModel.scoreWithDate.subscribeUiThread(this, {
            _scoreDateList = it
            ui.openCalendarButton?.isEnabled = true
        }))

        subscription(viewModel.filterDataList.subscribeUiThread(this, {
            _filterDataList = it
        }))

        subscription(viewModel.barData.subscribeUiThread(this, {
            setAllStudentsScoreLog(it)
            // For an empty list, the chart is set empty and the no-data view is shown; otherwise
            // that view is hidden.
            ui.noChartDataView?.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }))

        subscription(viewModel.dateRange.subscribeUiThread(this, {
            // Keeps the switcher's label in step with the range the view model holds.
            dateRangeSwitcherFragment.setDateRange(it)
        }))

        ui.openCalendarButton?.setOnClickListener {
            // Repeated taps while a sheet is open do nothing, which prevents stacked calendar
            // sheets.
            if (calenderBottomSheetFragment == null) {
                calenderBottomSheetFragment = CalenderBottomSheetFragment()
                calenderBottomSheetFragment?.setCallback(this)

                calenderBottomSheetFragment?.setEventList(_scoreDateList)
                // The sheet opens on the switcher's current date and marks the dates that have
                // scores.
                calenderBottomSheetFragment?.setCurrentDate(dateRangeSwitcherFragment.getCurrentDate())
                calenderBottomSheetFragment?.show(childFragmentManager, BOTTOM_SHEET_FRAGMENT_TAG)
            }
        }

        context?.let { context ->
            ui.rootView?.setOnTouchListener(object : OnSwipeTouchListener(context) {
                override fun onSwipeLeft() {
                    super.onSwipeLeft()
                    // Swiping left moves to the next range and swiping right moves to the previous
                    // one, through the same switcher calls as its own controls.
                    dateRangeSwitcherFragment.goNext()
                }

                override fun onSwipeRight() {
                    super.onSwipeRight()
                    dateRangeSwitcherFragment.goPrevious()
                }
            })
        }
    }

    override fun onDateRangeChanged(startDate: Date, endDate: Date) {
        // Called by the switcher whenever its range changes; the view model reloads for the new
        // bounds.
        viewModel.changeDateRange(startDate, endDate)
    }

    override fun onCalendarDispose() {
        calenderBottomSheetFragment = null
    }

    override fun onFilterButtonClicked() {
        FiltersBottomSheetFragment().apply {
            setCallback(this@BarChartFragment)
            setFilterData(_filterDataList)
            show(
                this@BarChartFragment.childFragmentManager,
                BOTTOM_SHEET_FRAGMENT_TAG
            )

        }
    }

    override fun onSelectionApplied(selectedList: List<FilterDataParent>) {
        viewModel.onFilterApplied(selectedList)
    }

    override fun onDateSelected(calendar: Calendar) {
        // A date picked in the calendar moves the switcher to the range containing it.
        dateRangeSwitcherFragment.changeCurrentDate(calendar)
    }

    /**
     * Shows the given data in the horizontal bar chart.
     */
    fun setChartData(nameScoreList: List<Pair<Student, Float>>) {
        // Each call replaces the whole composition with the given list.
        ui.horizontalBarChart?.setContent {
            HorizontalBarChartComposable(
                list = nameScoreList,
                onStudentClicked = { parentViewModel.openProfile(it, true) }
            )
        }
    }

    /**
     * Shows the score of every [Student] in the chart.
     */
    fun setAllStudentsScoreLog(barDataList: List<Pair<Student, Float>>) {
        // Bar data is shown unchanged, with no extra processing.
        setChartData(barDataList)
    }

}
