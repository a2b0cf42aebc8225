/*
 * Shows a student's learning-progress scores in a newest-first list, under a date-range switcher
 * child fragment, and opens filter and calendar bottom sheets from there. The host activity must
 * implement StudentProfileFragmentsCallbacks, and range changes from the switcher are forwarded to
 * it. Public setters take scores, empty and loading state, and the dates used by the calendar. The
 * view model feeds the switcher's range and the filter data through subscriptions, and applied
 * filters go back to it. The switcher is built in initialize, so initializeUi, initializeListeners
 * and onDestroy depend on that having run first.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile.learningprogress

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseFragment
import de.dortevo.university.mobile.languageapplication.ui.common.DividerItemDecoration
import de.dortevo.university.mobile.languageapplication.ui.common.student.calenderbottomsheet.CalenderBottomSheetFragment
import de.dortevo.university.mobile.languageapplication.ui.common.student.daterangeswitcher.DateRangeSwitcherFragment
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.FilterDataParent
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.FiltersBottomSheetFragment
import de.dortevo.university.mobile.languageapplication.ui.studentprofile.HScore
import de.dortevo.university.mobile.languageapplication.ui.studentprofile.StudentProfileFragmentsCallbacks
import de.dortevo.university.mobile.languageapplication.ui.studentprofile.learningprogress.list.ScoreAdapter
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import java.util.Calendar
import java.util.Date

class LearningProgressFragment :
    BaseFragment(), DateRangeSwitcherFragment.ChartControllerCallBacks,
    FiltersBottomSheetFragment.FilterFragmentCallbacks, CalenderBottomSheetFragment.CalendarCallBacks {

    override val viewModelClass = LearningProgressViewModel::class.java
    /**
     * Cast of the base class's view model, done lazily so it is only resolved on first use.
     */
    override val viewModel: LearningProgressViewModel by lazy { super.viewModel as LearningProgressViewModel }
    /**
     * Non-null while a calendar sheet is open; it keeps the button from stacking a second sheet
     * until onCalendarDispose clears it.
     */
    private var calenderBottomSheetFragment: CalenderBottomSheetFragment? = null
    private lateinit var scoreAdapter: ScoreAdapter
    /**
     * Set only by the filterDataList subscription; opening the filter sheet before the first
     * emission throws UninitializedPropertyAccessException.
     */
    private lateinit var _filterDataList: List<FilterDataParent>
    /**
     * Set only by setFilteredDateList, which also enables the calendar button whose click handler
     * reads it.
     */
    private lateinit var _filteredDateList: List<Calendar>
    private var callbacks: StudentProfileFragmentsCallbacks? = null
    private lateinit var dateRangeSwitcherFragment: DateRangeSwitcherFragment

    /**
     * Each read looks the view up in the current fragment view, so it is null while that view is
     * absent.
     */
    private val ui = object {
        val recyclerView: RecyclerView? get() = view?.findViewById(R.id.recyclerView)
        val emptyListText: LinearLayout? get() = view?.findViewById(R.id.emptyListView)
        val weekSelectorFragment: FrameLayout? get() = view?.findViewById(R.id.weekSelectorFragment)
        val openCalendarButton: Button? get() = view?.findViewById(R.id.openCalendarButton)
        val progressBarContainer: LinearLayout? get() = view?.findViewById(R.id.progressBarContainer)
    }

    /**
     * Shows the week selector, then hands the adapter a copy sorted by date, newest first; scores
     * dated d1 < d2 < d3 are listed as d3, d2, d1.
     */
    fun setStudentScores(scores: List<HScore>) {
        ui.weekSelectorFragment?.visibility = View.VISIBLE
        // Scores that arrive before initializeUi has created the adapter are dropped, not queued.
        if (!::scoreAdapter.isInitialized) return
        scoreAdapter.updateList(scores.sortedByDescending { it.date })
    }

    fun setEmptyViewVisibility(isVisible: Boolean) {
        ui.emptyListText?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setLoadingViewVisibility(isVisible: Boolean) {
        ui.progressBarContainer?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun setFilteredDateList(filteredDateList: List<Calendar>) {
        _filteredDateList = filteredDateList
        ui.openCalendarButton?.isEnabled = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_learning_progress, container, false)
    }

    /**
     * Attaching to a host that lacks StudentProfileFragmentsCallbacks throws, so callbacks is
     * non-null from attach to detach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is StudentProfileFragmentsCallbacks) {
            callbacks = context
            context.onFragmentAttached()
        } else {
            throw RuntimeException("$context must implement MyFragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // After detach, onDateRangeChanged becomes a no-op instead of reaching a detached host.
        callbacks = null
    }

    override fun initialize() {
        super.initialize()
        // With no context, the switcher gets an empty title.
        dateRangeSwitcherFragment =
            DateRangeSwitcherFragment()
                .initialize(context?.getString(R.string.student_profile_learning_progress) ?: "")
        dateRangeSwitcherFragment.setCallback(this)
    }

    override fun initializeViewModel() {
        super.initializeViewModel()
        viewModel.initialize()
    }

    override fun onDestroy() {
        // Unregisters this fragment from the switcher before it is destroyed, so the switcher
        // keeps no reference to it.
        dateRangeSwitcherFragment.setCallback(null)
        super.onDestroy()
    }

    override fun initializeUi() {
        // Puts the switcher into its container; the same instance is reused by listeners and
        // callbacks below.
        childFragmentManager.beginTransaction()
            .replace(R.id.weekSelectorFragment, dateRangeSwitcherFragment).commit()
        scoreAdapter = ScoreAdapter()
        ui.recyclerView?.adapter = scoreAdapter
        // The divider decoration needs a context to load its drawable, so it is skipped when none
        // is attached.
        context?.let {
            ui.recyclerView?.addItemDecoration(
                DividerItemDecoration(
                    ContextCompat.getDrawable(it, R.drawable.layer_shape_recyclerview_divider_with_padding),
                    false, true
                )
            )
        }
    }

    override fun initializeListeners() {
        subscription(
            viewModel.currentFilterOption.subscribeUiThread(this) { options ->
                dateRangeSwitcherFragment.setDateRange(options)
            }
        )

        subscription(
            viewModel.filterDataList.subscribeUiThread(this) { list ->
                _filterDataList = list
            }
        )

        // Opens at most one calendar sheet at a time, seeded with the current dates and the
        // switcher's current date.
        ui.openCalendarButton?.setOnClickListener {
            if (calenderBottomSheetFragment == null) {
                val calendarFragment = CalenderBottomSheetFragment()
                calendarFragment.setCallback(this)
                calendarFragment.setEventList(_filteredDateList)
                calendarFragment.setCurrentDate(dateRangeSwitcherFragment.getCurrentDate())
                calenderBottomSheetFragment = calendarFragment
                calendarFragment.show(childFragmentManager, calenderTag)
            }
        }
    }

    override fun onDateRangeChanged(startDate: Date, endDate: Date) {
        callbacks?.changeDateRange(startDate, endDate)
    }

    override fun onFilterButtonClicked() {
        // A fresh sheet is built on every click, using the latest filter data.
        val filtersBottomSheetFragment = FiltersBottomSheetFragment()
        filtersBottomSheetFragment.setCallback(this)
        filtersBottomSheetFragment.setFilterData(_filterDataList)
        filtersBottomSheetFragment.show(childFragmentManager, bottomSheetFragmentTag)
    }

    override fun onSelectionApplied(selectedList: List<FilterDataParent>) {
        // Applied filters go only to the view model; any new data comes back through its
        // subscriptions.
        viewModel.onFilterApplied(selectedList)
    }

    override fun onDateSelected(calendar: Calendar) {
        // A date picked in the calendar moves the switcher's current date.
        dateRangeSwitcherFragment.changeCurrentDate(calendar)
    }

    override fun onCalendarDispose() {
        // Clearing the reference lets the next calendar button click open a new sheet.
        calenderBottomSheetFragment = null
    }

    companion object {
        private const val bottomSheetFragmentTag = "bottomSheetFragmentTag"
        private const val calenderTag = "calenderTag"
    }
}
