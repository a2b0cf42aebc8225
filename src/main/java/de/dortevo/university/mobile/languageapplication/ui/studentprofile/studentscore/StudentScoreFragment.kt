/*
 * Shows a student's weekly score as a seven-bar chart, with a row of weekday labels above it, a
 * date range and a monthly total. When attached, the fragment insists that its host implements
 * StudentProfileFragmentsCallbacks. initializeUi sets up the static parts: margins, weekday
 * labels, the styling of the day texts, and a chart holding seven zero bars. populateDiagram later
 * swaps new values into that same data set and rescales the axes. The weekday labels are filled
 * before anything reads them, and populateDiagram relies on the chart data that ensureChartUi
 * installs.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile.studentscore

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.WeeklyScore
import de.dortevo.university.mobile.languageapplication.ui.BaseFragment
import de.dortevo.university.mobile.languageapplication.ui.studentprofile.StudentProfileFragmentsCallbacks

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class StudentScoreFragment : BaseFragment() {

    /**
     * Index 0 holds an empty string and indices 1..7 hold Monday..Sunday, so bar x positions 1..7
     * and day indices map onto this list without any offset.
     */
    private val weekDayLabels = ArrayList<String>()

    /**
     * Sunday sits at index 0 and Monday..Saturday at 1..6, which matches Calendar.DAY_OF_WEEK
     * minus one. It is assigned in initializeUi, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dayOfWeekTexts: List<TextView?>

    override val viewModelClass: Class<StudentScoreViewModel> = StudentScoreViewModel::class.java

    /**
     * The lazy cast fails with ClassCastException if the base class supplies a view model of any
     * other type.
     */
    override val viewModel: StudentScoreViewModel by lazy { super.viewModel as StudentScoreViewModel }

    /**
     * The host is held only between onAttach and onDetach.
     */
    private var callbacks: StudentProfileFragmentsCallbacks? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_student_score, container, false)

    /**
     * A host that does not implement the callbacks interface stops the attach with a
     * RuntimeException; a valid host is stored first and then told that the fragment is attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is StudentProfileFragmentsCallbacks) {
            throw RuntimeException("$context must implement MyFragmentListener")
        }
        callbacks = context
        context.onFragmentAttached()
    }

    /**
     * Dropping the reference keeps a detached fragment from holding on to its former host.
     */
    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    /**
     * The order below matters: the weekday labels must exist before initializeDaysOfWeek and the
     * x-axis formatter index into them.
     */
    override fun initializeUi() {

        val defaultSpacing = resources.getDimensionPixelSize(R.dimen.ak_spacing_default_start)

        val constraintSet = ConstraintSet()
        ui.weeklyChartLayout?.let {
            // The margins are only changed when the chart layout sits directly in a
            // ConstraintLayout; otherwise this block does nothing.
            val parent = it.parent as? ConstraintLayout ?: return@let
            // Cloning copies the parent's current constraints, so applyTo changes only the two
            // margins and keeps everything else.
            constraintSet.clone(parent)
            constraintSet.setMargin(it.id, ConstraintSet.START, defaultSpacing)
            constraintSet.setMargin(it.id, ConstraintSet.END, defaultSpacing)
            constraintSet.applyTo(parent)
        }

        dayOfWeekTexts = listOf(
            ui.textViewDay7, // Sunday is first
            ui.textViewDay1,
            ui.textViewDay2,
            ui.textViewDay3,
            ui.textViewDay4,
            ui.textViewDay5,
            ui.textViewDay6
        )

        initializeWeekDayLabels()
        initializeDaysOfWeek()
        ensureChartUi()

        layoutDirection

        // Null day views are skipped by the safe call.
        dayOfWeekTexts.forEach { it?.layoutDirection = layoutDirection }
    }

    /**
     * Does nothing when the fragment has no context. The map keys are sorted ascending, and each
     * key's score fills the bar at the same position. The code reads seven scores, so it expects
     * at least seven keys; any keys after the seventh are not drawn.
     */
    fun populateDiagram(weeklyScore: WeeklyScore) {
        if (!isAdded || context == null) {
            // Fragment is not attached to any context
            return
        }

        // With an empty map the method returns before touching any view, so the chart keeps its
        // previous bars.
        weeklyScore.weekly.keys.sortedBy { it }.apply {
            if (isEmpty()) {
                return
            }

            val fromDate = this.first()
            val toDate = this.last()

            val scores = ArrayList<Float>()

            forEach {
                // A missing or null score is drawn as 0.
                scores.add(weeklyScore.weekly[it]?.toFloat() ?: 0F)
            }

            // The list is never empty here. Example: a top score of 40 gives 50, while a top score
            // of 12 gives 15, which is raised to 20.
            val maxValue = scores.maxOrNull().normalizeMaxValue()

            initializeSpacer(maxValue)

            val fromDateTo = ui.dateRangeTextView

            // Long month names, shortened when the range does not fit
            var datePattern = "dd MMMM"

            SimpleDateFormat(datePattern, Locale.getDefault()).apply {
                // The title width appears on both sides and cancels out, so this only checks
                // whether the long text is wider than the date view. If the view is null both
                // sides are 0 and the long form stays; if the view has not been measured yet, any
                // non-empty text switches to the short form.
                if ((fromDateTo?.paint?.measureText(
                        getString(
                            R.string.range_to, format(fromDate), format(toDate)
                        )
                    ) ?: 0F) + (ui.titleTextView?.measuredWidth ?: 0) > (ui.dateRangeTextView?.measuredWidth
                        ?: 0) + (ui.titleTextView?.measuredWidth ?: 0)
                ) {
                    datePattern = "dd MMM"
                }
            }

            // The text is formatted again with whichever pattern the check above chose.
            SimpleDateFormat(datePattern, Locale.getDefault()).apply {
                ui.dateRangeTextView?.text = getString(
                    R.string.range_to, format(fromDate), format(toDate)
                )
            }

            ui.monthlyScoreTextView?.text = "${weeklyScore.monthly}"
            // The monthly group only becomes visible once data has arrived.
            ui.monthlyScoreGroup?.visibility = View.VISIBLE

            val entries = ArrayList<BarEntry>()

            // x positions 1..7 match the placeholder entries and the weekDayLabels indices.
            for (i in 1..7) {
                entries.add(BarEntry(i.toFloat(), scores[i - 1]))
            }

            // Both axes get the same maximum so that their grid lines and labels stay aligned,
            // even though the left axis is not drawn.
            ui.chartView?.axisLeft?.axisMaximum = maxValue
            ui.chartView?.axisRight?.axisMaximum = maxValue

            // The cast throws if the chart or its data is missing, so ensureChartUi must have
            // installed the data set first.
            val dataSet = ui.chartView?.data?.getDataSetByIndex(0) as BarDataSet

            // Replacing the entries inside the existing set keeps its colour and width. Both
            // notify calls are needed so the data and the chart recompute their bounds before the
            // redraw.
            dataSet.values = entries
            ui.chartView?.data?.notifyDataChanged()
            ui.chartView?.notifyDataSetChanged()

            // The bars grow upward over 1000 ms.
            ui.chartView?.animateY(1000)
        }

    }

    override fun initializeListeners() {
        // no-op
    }

    /**
     * Adds 25% headroom above the top score, with a floor of 20; a null maximum gives 0.
     */
    private fun Float?.normalizeMaxValue(): Float {
        return if (this == null) {
            0F
        } else {
            return (this * 1.25).toFloat().coerceAtLeast(20F)
        }
    }

    /**
     * Puts the widest right-axis label into a spacer view so that the space reserved beside the
     * chart fits it. Six forced labels give steps of max/5. The zero label is blank and the top
     * label is not drawn, so only steps 1..4 show. Example: max 50 gives "10", "20", "30", "40".
     */
    private fun initializeSpacer(maxValue: Float) {

        val interval = maxValue / 5

        val labels = ArrayList<String>()

        for (i in 1..4) {
            // Before ensureChartUi sets the formatter this yields no labels, and the spacer text
            // stays empty.
            ui.chartView?.axisRight?.valueFormatter?.getFormattedValue(i * interval)?.let {
                labels.add(it)
            }
        }

        // Longest axis label reserves the space next to the chart
        var label = ""
        labels.forEach {
            // Because the comparison is <=, the later label wins a tie, so "40" beats "10".
            if (label.length <= it.length) {
                label = it
            }
        }

        ui.textViewSpacingText?.text = label

        // Converts dp to pixels. Example: at density 2, 8 dp becomes 16 px.
        val dimensionDivider = resources.displayMetrics.density

        // Above a maximum of 100 the labels can reach three digits, so the padding doubles to 16
        // dp.
        val startPadding = if (maxValue > 100) 16 else 8

        val endPadding = if (maxValue > 100) 16 else 8

        ui.textViewSpacingText?.setPadding(
            (endPadding * dimensionDivider).toInt(),
            0,
            (startPadding * dimensionDivider).toInt(),
            0
        )

    }

    /**
     * Does nothing when the chart view is missing. Touch, zoom, drag, legend and description are
     * all switched off, and seven zero bars are installed so that populateDiagram has a data set
     * to reuse.
     */
    private fun ensureChartUi() {

        val chartView = ui.chartView ?: return
        chartView.setNoDataText(getString(R.string.student_profile_empty_chart))

        chartView.setDrawBarShadow(false)
        chartView.setDrawValueAboveBar(false)

        chartView.setMaxVisibleValueCount(7)

        chartView.setPinchZoom(false)

        chartView.setDrawGridBackground(false)
        chartView.setGridBackgroundColor(
            ContextCompat.getColor(
                chartView.context, R.color.ak_white
            )
        )

        chartView.setTouchEnabled(false)

        chartView.setScaleEnabled(false)
        chartView.setDrawBorders(false)

        chartView.description?.isEnabled = false

        chartView.legend?.isEnabled = false

        chartView.setDragEnabled(false)

        // The x-axis is disabled but still styled. Its formatter indexes weekDayLabels with the
        // bar x value 1..7.
        chartView.xAxis?.apply {

            isEnabled = false

            typeface = ResourcesCompat.getFont(
                chartView.context, R.font.verdana
            )
            textColor = ContextCompat.getColor(
                chartView.context, R.color.ak_font_color
            )
            textSize = 20F

            position = XAxis.XAxisPosition.BOTTOM

            gridColor = ContextCompat.getColor(chartView.context, android.R.color.transparent)

            valueFormatter = object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    return weekDayLabels[value.toInt()]
                }
            }
        }

        // The left axis is hidden; its maximum of 8 is only a starting value that populateDiagram
        // overwrites.
        chartView.axisLeft?.apply {
            axisMinimum = 0F
            axisMaximum = 8F
            // Forcing six labels spaces them evenly from 0 to the maximum, at each fifth of the
            // range.
            setLabelCount(6, true)

            setDrawTopYLabelEntry(false)

            setDrawZeroLine(false)

            disableAxisLineDashedLine()

            gridColor = ContextCompat.getColor(
                chartView.context, R.color.ak_light_gray
            )

            setDrawZeroLine(false)

            isEnabled = false

        }

        chartView.axisRight?.apply {
            axisMinimum = 0F
            axisMaximum = 8F
            typeface = ResourcesCompat.getFont(chartView.context, R.font.verdana)
            textSize = 20F
            xOffset = 10F
            gridLineWidth = 1F

            enableGridDashedLine(10F, 7F, 0F)

            gridColor = ContextCompat.getColor(
                chartView.context, R.color.ak_light_gray
            )

            setDrawZeroLine(false)

            setLabelCount(6, true)
            setDrawTopYLabelEntry(false)

            disableAxisLineDashedLine()

            // A white limit line at value 0.
            addLimitLine(LimitLine(0F).apply {
                lineColor = ContextCompat.getColor(
                    chartView.context, R.color.ak_white
                )
            })

            valueFormatter = object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    // Zero shows as blank and other values are truncated, so 12.5 shows as "12".
                    return if (value == 0F) {
                        ""
                    } else {
                        value.toInt().toString()
                    }
                }
            }
        }

        // Placeholder bars at x 1..7, all at height 0.
        val entries = arrayListOf(
            BarEntry(1F, 0F),
            BarEntry(2F, 0F),
            BarEntry(3F, 0F),
            BarEntry(4F, 0F),
            BarEntry(5F, 0F),
            BarEntry(6F, 0F),
            BarEntry(7F, 0F)
        )

        val dataSet = BarDataSet(entries, "")

        dataSet.color = ContextCompat.getColor(
            chartView.context, R.color.ak_primary_color
        )

        dataSet.barBorderWidth = 0F

        dataSet.isHighlightEnabled = false

        val dataSets = arrayListOf<IBarDataSet>(dataSet)

        val data = BarData(dataSets)
        // Each bar fills 0.9 of its x unit, which leaves a 0.1 gap between bars.
        data.barWidth = 0.9F

        chartView.setData(data)

    }

    /**
     * currentDay runs from 0 (Sunday) to 6 (Saturday). The Sunday text is always dark red and
     * shows label 7, and it is bold only on Sundays. Every other day shows its own label, bold in
     * the primary colour when it is today and regular otherwise.
     */
    private fun initializeDaysOfWeek() {

        val calendar = Calendar.getInstance()
        val currentDay = (calendar.get(Calendar.DAY_OF_WEEK)) - 1

        // Without a context no day text is styled.
        context?.let { ctx ->
            for ((index, it) in dayOfWeekTexts.withIndex()) {

                it?.apply {
                    if (index == 0) {
                        typeface = if (currentDay == 0) {
                            ResourcesCompat.getFont(ctx, R.font.verdanabold)
                        } else {
                            ResourcesCompat.getFont(ctx, R.font.verdana)
                        }
                        setTextColor(ContextCompat.getColor(ctx, R.color.ak_dark_red))
                        text = weekDayLabels[7]
                    } else if (index == currentDay) {
                        typeface = ResourcesCompat.getFont(ctx, R.font.verdanabold)
                        setTextColor(ContextCompat.getColor(ctx, R.color.ak_primary_color))
                        text = weekDayLabels[index]
                    } else {
                        typeface = ResourcesCompat.getFont(ctx, R.font.verdana)

                        setTextColor(ContextCompat.getColor(ctx, R.color.ak_font_color))
                        text = weekDayLabels[index]
                    }
                }
            }
        }
    }

    /**
     * Moves the calendar to the Monday of the current week and formats seven consecutive days with
     * the narrow "EEEEE" pattern in the default locale. The list is appended to and never cleared.
     */
    private fun initializeWeekDayLabels() {
        val cal = Calendar.getInstance()
        cal.firstDayOfWeek = Calendar.MONDAY
        cal[Calendar.DAY_OF_WEEK] = cal.firstDayOfWeek
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0

        val sdf = SimpleDateFormat("EEEEE", Locale.getDefault())

        weekDayLabels.add("")

        for (i in 1..7) {
            weekDayLabels.add(sdf.format(cal.time))
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
    }

    /**
     * Because this property is private, the anonymous object's members stay accessible through its
     * inferred type.
     */
    private val ui = object {
        // Each read looks the view up again, so these always refer to the current view and are
        // null while no view exists.
        val weeklyChartLayout: ConstraintLayout? get() =
            view?.findViewById(
                R.id.weeklyChartLayout
            )

        val titleTextView: TextView? get() =
            view?.findViewById(
                R.id.titleTextView
            )
        val dateRangeTextView: TextView? get() =
            view?.findViewById(
                R.id.dateRangeTextView
            )

        val textViewSpacingText: TextView? get() =
            view?.findViewById(
                R.id.textViewSpacingText
            )

        val monthlyScoreTextView: TextView? get() =
            view?.findViewById(
                R.id.monthlyScoreTextView
            )

        val monthlyScoreGroup: Group? get() =
            view?.findViewById(
                R.id.monthlyScoreGroup
            )

        val chartView: BarChart? get() =
            view?.findViewById(
                R.id.chartView
            )

        val textViewDay1: TextView? get() =
            view?.findViewById(
                R.id.textViewDay1
            )
        val textViewDay2: TextView? get() =
            view?.findViewById(
                R.id.textViewDay2
            )
        val textViewDay3: TextView? get() =
            view?.findViewById(
                R.id.textViewDay3
            )
        val textViewDay4: TextView? get() =
            view?.findViewById(
                R.id.textViewDay4
            )
        val textViewDay5: TextView? get() =
            view?.findViewById(
                R.id.textViewDay5
            )
        val textViewDay6: TextView? get() =
            view?.findViewById(
                R.id.textViewDay6
            )
        val textViewDay7: TextView? get() =
            view?.findViewById(
                R.id.textViewDay7
            )

    }

}
