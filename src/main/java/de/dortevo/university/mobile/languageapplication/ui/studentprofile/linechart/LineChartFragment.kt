/*
 * Draws a student's progress as three lines (lowest score, the student's score, highest score) on
 * an MPAndroidChart LineChart, fed by LineChartViewModel streams. The ids set through
 * initialize(intentGroupId, studentId) go to the view model in initializeViewModel, so they have
 * to be set before that runs. An embedded DateRangeSwitcherFragment reports range changes back
 * through onDateRangeChanged, and the view model answers with new chart data, date lists, filter
 * data and the date range. Each entry's x value is an index into the list from indexDateList,
 * which the x axis formatter shows as a "dd MMM" label. The filter and calendar bottom sheets
 * return their selections through callback methods on this fragment.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile.linechart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseFragment
import de.dortevo.university.mobile.languageapplication.ui.common.OnSwipeTouchListener
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.common.student.calenderbottomsheet.CalenderBottomSheetFragment
import de.dortevo.university.mobile.languageapplication.ui.common.student.daterangeswitcher.DateRangeSwitcherFragment
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.FilterDataParent
import de.dortevo.university.mobile.languageapplication.ui.common.student.filterbottomsheet.FiltersBottomSheetFragment
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class LineChartFragment : BaseFragment()
    , DateRangeSwitcherFragment.ChartControllerCallBacks
    , FiltersBottomSheetFragment.FilterFragmentCallbacks
    , CalenderBottomSheetFragment.CalendarCallBacks {

    companion object {
        /**
         * Both the filter sheet and the calendar sheet are shown under this one tag.
         */
        private const val bottomSheetFragmentTag = "bottomSheetFragmentTag"
        /**
         * Formatted with the default locale, so month abbreviations follow the device language.
         */
        private const val dateFormat = "dd MMM"
    }

    // Keeps 0 and an empty id unless initialize(intentGroupId, studentId) is called, and those
    // defaults are then passed on to the view model.
    private var intentGroupId: Long = 0
    private var studentId: String = ""

    // Non-null while a calendar sheet is open, so the click handler opens at most one at a time;
    // onCalendarDispose sets it back to null.
    private var calenderBottomSheetFragment: CalenderBottomSheetFragment? = null
    // Assigned in initialize and used until onDestroy; reading it before initialize throws.
    private lateinit var dateRangeSwitcherFragment: DateRangeSwitcherFragment

    // Each of these lists is filled by its own view model stream.
    private lateinit var _filterDataList: List<FilterDataParent>
    private lateinit var _scoreDateList: List<Calendar>
    // The x values of the chart entries are indexes into this list.
    private lateinit var _indexDateList: List<Calendar>
    // Holds the last triple from chartData, in the order lowest, student, highest.
    private var completeBarData: Triple<List<Entry>, List<Entry>, List<Entry>>? = null

    private val ui = object {
        // Each view is looked up from the current view on every read. While no view exists, the
        // value is null.
        val lineChart: LineChart? get() = view?.findViewById<LineChart>(R.id.horizontalBarChart)
        val openCalendarButton: Button? get() = view?.findViewById<Button>(R.id.openCalendarButton)
        val noChartDataView: LinearLayout? get() = view?.findViewById<LinearLayout>(R.id.noChartDataView)
        val progressBarContainer: LinearLayout? get() = view?.findViewById<LinearLayout>(R.id.progressBarContainer)
        val rootView: ConstraintLayout? get() = view?.findViewById<ConstraintLayout>(R.id.rootView)
    }

    override val viewModelClass: Class<LineChartViewModel> = LineChartViewModel::class.java
    // Resolved lazily by casting the base class's view model, which is expected to be an instance
    // of viewModelClass.
    override val viewModel: LineChartViewModel by lazy { super.viewModel as LineChartViewModel }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_line_chart, container, false)
    }

    override fun initializeViewModel() {
        super.initializeViewModel()
        viewModel.initialize(intentGroupId, studentId)
    }

    override fun initialize() {
        super.initialize()
        // The title comes from a string resource and falls back to an empty string when there is
        // no context.
        dateRangeSwitcherFragment = DateRangeSwitcherFragment().initialize(context?.getString(R.string.student_progress_bar_chart_title) ?: "")
        dateRangeSwitcherFragment.setCallback(this)
    }

    override fun onDestroy() {
        // Detaching the callback stops the child fragment from calling into this fragment after it
        // is destroyed.
        dateRangeSwitcherFragment.setCallback(null)
        super.onDestroy()
    }

    override fun initializeUi() {
        // Puts the switcher into the weekSelectorFragment container, replacing anything already
        // there.
        childFragmentManager.beginTransaction().replace(R.id.weekSelectorFragment, dateRangeSwitcherFragment).commit()
        ui.lineChart?.let { chart ->
            chart.setNoDataText("")
            chart.setPinchZoom(true)
            chart.setScaleEnabled(true)
            chart.description.isEnabled = false
            chart.legend.isEnabled = true

            chart.axisLeft.isEnabled = true
            chart.axisRight.isEnabled = false

            chart.isDoubleTapToZoomEnabled = false
        }

        ui.lineChart?.xAxis?.also { x ->
            x.setDrawGridLines(false)
            x.setDrawAxisLine(true)
            x.setDrawLabels(true)
            x.position = XAxis.XAxisPosition.BOTTOM
            // A granularity of 1 keeps labels on whole x positions, so each label maps to exactly
            // one date index.
            x.granularity = 1f
            x.valueFormatter = object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    // A value such as 2.7 truncates to 2 and shows the third date; a negative
                    // value, or an index at or past the list size, gets an empty label.
                    val valInt = value.toInt()
                    return if (valInt >= 0 && _indexDateList.size > valInt) {
                        convertCalendarToReadableDate(_indexDateList[valInt])
                    } else {
                        ""
                    }
                }
            }
        }

        ui.lineChart?.axisLeft?.also { y ->
            y.setDrawGridLines(false)
            y.setDrawAxisLine(true)
            y.setDrawLabels(true)
            y.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
            y.setDrawZeroLine(true)
            y.granularity = 1f
            // Scores start at zero, and labels drop the fraction, so 3.5 shows as "3".
            y.axisMinimum = 0.0f
            y.valueFormatter = object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    return value.toInt().toString()
                }
            }
        }
    }

    override fun initializeListeners() {
        subscription(
            viewModel.state
                .filter { !States.shallThrottle(it) }
                .subscribeUiThread(this) {
                    // Only the "loading" and "ready" states change the UI; any other state string
                    // is ignored.
                    when (it) {
                        "loading" -> {
                            ui.noChartDataView?.visibility = View.GONE
                            ui.progressBarContainer?.visibility = View.VISIBLE
                            dateRangeSwitcherFragment.setEnabled(false)
                            // Passing three empty lists clears the chart while new data loads.
                            setChartData(listOf(), listOf(), listOf())
                        }
                        "ready" -> {
                            ui.progressBarContainer?.visibility = View.GONE
                            dateRangeSwitcherFragment.setEnabled(true)
                        }
                    }
                }
        )

        subscription(viewModel.scoreWithDate.subscribeUiThread(this) {
            _scoreDateList = it
            // The button is enabled as soon as either date list arrives, but the click handler
            // also requires _scoreDateList to be set.
            ui.openCalendarButton?.isEnabled = true
        })

        subscription(viewModel.indexDateList.subscribeUiThread(this) {
            _indexDateList = it
            ui.openCalendarButton?.isEnabled = true
        })

        subscription(viewModel.filterDataList.subscribeUiThread(this) {
            _filterDataList = it
        })

        subscription(viewModel.chartData.subscribeUiThread(this) {
            setAllStudentsScoreLog(it)
            // The no-data view depends only on the lowest and student lists; the highest list is
            // not checked.
            ui.noChartDataView?.visibility = if (it.first.isEmpty() && it.second.isEmpty()) View.VISIBLE else View.GONE
        })

        subscription(viewModel.dateRange.subscribeUiThread(this) {
            dateRangeSwitcherFragment.setDateRange(it)
        })

        ui.openCalendarButton?.setOnClickListener {
            // Opens nothing while a sheet is already open or before any score dates have arrived.
            if (calenderBottomSheetFragment == null && ::_scoreDateList.isInitialized) {
                val newCalendarFragment = CalenderBottomSheetFragment()
                calenderBottomSheetFragment = newCalendarFragment
                newCalendarFragment.setCallback(this)
                newCalendarFragment.setEventList(_scoreDateList)
                // The calendar opens on the switcher's current date, with the score dates passed
                // in as events.
                newCalendarFragment.setCurrentDate(dateRangeSwitcherFragment.getCurrentDate())
                newCalendarFragment.show(childFragmentManager, bottomSheetFragmentTag)
            }
        }
        context?.let {
            // A left swipe moves the switcher forward and a right swipe moves it back; the
            // switcher then reports the new range through onDateRangeChanged.
            ui.rootView?.setOnTouchListener(object : OnSwipeTouchListener(it) {
                override fun onSwipeLeft() {
                    super.onSwipeLeft()
                    dateRangeSwitcherFragment.goNext()
                }

                override fun onSwipeRight() {
                    super.onSwipeRight()
                    dateRangeSwitcherFragment.goPrevious()
                }
            })
        }
    }

    // The switcher calls this, and the view model reloads for the new range, which drives the
    // "loading" and "ready" states above.
    override fun onDateRangeChanged(startDate: Date, endDate: Date) {
        viewModel.changeDateRange(startDate = startDate, endDate = endDate)
    }

    override fun onFilterButtonClicked() {
        val newBottomSheetFragment = FiltersBottomSheetFragment()
        newBottomSheetFragment.setCallback(this)
        newBottomSheetFragment.setFilterData(_filterDataList)
        newBottomSheetFragment.show(childFragmentManager, bottomSheetFragmentTag)
    }

    override fun onSelectionApplied(selectedList: List<FilterDataParent>) {
        viewModel.onFilterApplied(selectedList)
    }

    override fun onDateSelected(calendar: Calendar) {
        // The picked date goes to the switcher, not straight to the view model, so range changes
        // always pass through one place.
        dateRangeSwitcherFragment.changeCurrentDate(calendar)
    }

    override fun onCalendarDispose() {
        calenderBottomSheetFragment = null
    }

    // Returns this so the call can be chained right after construction.
    fun initialize(intentGroupId: Long, studentId: String): LineChartFragment {
        this.intentGroupId = intentGroupId
        this.studentId = studentId
        return this
    }

    fun convertCalendarToReadableDate(calendar: Calendar): String {
        // A new formatter is built on every call, so no formatter instance is shared between
        // calls.
        val formatter = SimpleDateFormat(dateFormat, Locale.getDefault())
        return formatter.format(calendar.time)
    }

    private fun setChartData(
        lowestScoreEntryList: List<Entry>,
        studentEntryList: List<Entry>,
        highestScoreEntryList: List<Entry>
    ) {
        // When all three lists are empty, the chart is fully reset rather than given an empty
        // LineData.
        if (lowestScoreEntryList.isEmpty() &&
            highestScoreEntryList.isEmpty() &&
            studentEntryList.isEmpty()
        ) {
            // remove all and invalidate
            ui.lineChart?.also {
                it.clearAllViewportJobs()
                it.setOnChartValueSelectedListener(null)
                // clearValues is only called when the chart already holds data.
                if (it.data != null) {
                    it.clearValues()
                }
                it.clear()
                it.notifyDataSetChanged()
                it.animateX(500)
                it.invalidate()
            }
        } else {
            val highestLine = LineDataSet(
                highestScoreEntryList,
                context?.getString(R.string.student_progress_line_chart_highest_score)
            )
            val studentLine =
                LineDataSet(
                    studentEntryList,
                    context?.getString(R.string.student_progress_line_chart_student_score)
                )
            val lowestLine =
                LineDataSet(
                    lowestScoreEntryList,
                    context?.getString(R.string.student_progress_line_chart_lowest_score)
                )
            // The draw order and legend order follow this list, so the student line is drawn last,
            // on top of the other two.
            val dataSets = LineData(lowestLine, highestLine, studentLine)

            // Without a context, none of the styling is applied and the lines keep the library
            // defaults.
            context?.let { context ->
                lowestLine.let { lowestLine ->
                    lowestLine.setDrawIcons(false)
                    lowestLine.setDrawValues(false)
                    lowestLine.setDrawCircleHole(false)
                    lowestLine.setDrawCircles(false)
                    // Horizontal bezier mode smooths each line between points; circles and value
                    // labels are turned off so only the curve shows.
                    lowestLine.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
                    lowestLine.setDrawHighlightIndicators(true)
                    lowestLine.highlightLineWidth = 1f
                    lowestLine.lineWidth = 4f
                    lowestLine.highLightColor =
                        ContextCompat.getColor(context, R.color.ak_bright_darker_yellow)
                    lowestLine.color =
                        ContextCompat.getColor(context, R.color.ak_bright_darker_yellow)
                }
                highestLine.let { highestLine ->
                    highestLine.setDrawIcons(false)
                    highestLine.setDrawValues(false)
                    highestLine.setDrawCircleHole(false)
                    highestLine.setDrawCircles(false)
                    highestLine.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
                    highestLine.setDrawHighlightIndicators(true)
                    highestLine.highlightLineWidth = 1f
                    highestLine.lineWidth = 4f
                    highestLine.highLightColor =
                        ContextCompat.getColor(context, R.color.ak_dark_green)
                    highestLine.color = ContextCompat.getColor(context, R.color.ak_dark_green)
                }

                studentLine.let { studentLine ->
                    studentLine.setDrawIcons(false)
                    studentLine.setDrawValues(false)
                    studentLine.setDrawCircleHole(false)
                    studentLine.setDrawCircles(false)
                    studentLine.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
                    studentLine.setDrawHighlightIndicators(true)
                    studentLine.highlightLineWidth = 1f
                    studentLine.lineWidth = 4f
                    studentLine.highLightColor =
                        ContextCompat.getColor(context, R.color.ak_primary_color)
                    studentLine.color = ContextCompat.getColor(context, R.color.ak_primary_color)
                }
            }

            // Setting data, then notifying, animating over 500 ms and invalidating makes the chart
            // recompute its bounds and redraw.
            ui.lineChart?.let { chart ->
                chart.data = dataSets
                chart.notifyDataSetChanged()
                chart.animateX(500)
                chart.invalidate()
            }
        }
    }

    // The triple is read as first = lowest, second = student, third = highest, matching the
    // parameter order of setChartData.
    private fun setAllStudentsScoreLog(completeBarData: Triple<List<Entry>, List<Entry>, List<Entry>>) {
        this.completeBarData = completeBarData
        setChartData(
            completeBarData.first,
            completeBarData.second,
            completeBarData.third
        )
    }
}
