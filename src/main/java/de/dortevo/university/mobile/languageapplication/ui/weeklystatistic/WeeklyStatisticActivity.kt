/*
 * Shows the signed-in user's weekly score as a seven-bar chart, with a date-range heading, a
 * monthly total and a row of weekday labels. The base activity drives setup through initialize,
 * initializeUi and initializeListeners. In initializeUi, the weekday labels are built before
 * ensureUi configures the chart, because the chart's x-axis formatter and the weekday text views
 * both read them. The view model's state stream toggles the progress bar. Its weekly-score stream
 * feeds populateDiagram, which rescales the axes, swaps the bar values and reveals the content
 * views. An error state draws empty zero-height bars instead.
 */
package de.dortevo.university.mobile.languageapplication.ui.weeklystatistic

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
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
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class WeeklyStatisticActivity : BaseActivity() {
    override val layoutResource = R.layout.activity_weekly_statistic
    override val viewModelClass: Class<WeeklyStatisticViewModel> =
        WeeklyStatisticViewModel::class.java
    /**
     * Casts the base activity's view model to the concrete type once, on first access, and throws
     * ClassCastException if the base supplies a different class.
     */
    override val viewModel: WeeklyStatisticViewModel by lazy {
        super.viewModel as WeeklyStatisticViewModel
    }
    private lateinit var ui: UIObjects
    /**
     * Passed to the chart as its maximum visible value count.
     */
    private val horizontalScaleLines = 7
    /**
     * Holds an empty string at index 0, then narrow day names for Monday to Sunday at indices 1 to
     * 7, so a bar's x position (1 to 7) indexes its day directly.
     */
    private val weekDayLabels = ArrayList<String>()
    /**
     * Ordered so that the index equals Calendar.DAY_OF_WEEK minus 1: Sunday's view sits at 0, and
     * Monday to Saturday follow at 1 to 6.
     */
    private lateinit var dayOfWeekTexts: List<TextView>

    override fun initializeViewModel() {
        viewModel.initialize()
    }

    override fun initialize() {
        super.initialize()
        ui = UIObjects()
        // textViewDay7 comes first so that Sunday lands on index 0, matching the day numbering in
        // initializeDaysOfWeek.
        dayOfWeekTexts = ArrayList<TextView>().apply {
            add(ui.textViewDay7)
            add(ui.textViewDay1)
            add(ui.textViewDay2)
            add(ui.textViewDay3)
            add(ui.textViewDay4)
            add(ui.textViewDay5)
            add(ui.textViewDay6)
        }
    }


    override fun initializeUi() {
        initializeWeekDayLabels()
        ensureUi()
        initializeDaysOfWeek()
        setSpotServerConnectionStatus(viewModel.isSpotClientConnected())
        updateUISpotServerIconColor()
    }

    override fun initializeListeners() {
        // States arrive as plain strings, and any value other than the three handled here is
        // ignored.
        subscription(viewModel.state.subscribeUiThread(this) { state ->
            when (state) {
                "loading" -> {
                    loading()
                }

                "ready" -> {
                    ready()
                }

                "error" -> {
                    error()
                    // After an error, the chart still appears, with seven empty bars on a 0 to 20
                    // scale.
                    prepareEmptyDiagram()
                }

                else -> {}
            }
        })
        // Each emitted score fully redraws the chart, heading and monthly total.
        subscription(viewModel.weeklyScoreSubject.subscribeUiThread(this) { score ->
            populateDiagram(score)
        })
        subscription(viewModel.spotPing.subscribeUiThread(this) { _ ->
            updateUISpotServerIconColor()
        })
        // Re-applies the activity's current layout direction whenever the UI language changes, so
        // right-to-left languages mirror the screen.
        subscription(viewModel.uiLanguage.subscribeUiThread(this) { _ ->
            ui.activityWeeklyLayout?.layoutDirection = layoutDirection
        })
        ui.toolbarBack?.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        // Tapping anywhere on the root layout also navigates back, not just the toolbar button.
        ui.activityWeeklyLayout?.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        ui.activityWeeklyLayout?.layoutDirection = layoutDirection
    }

    private fun ensureUi() {
        // Touch, scaling and dragging are all disabled, so the chart is display-only.
        ui.chartView.run {
            setDrawBarShadow(false)
            setDrawValueAboveBar(false)
            setMaxVisibleValueCount(horizontalScaleLines)
            setPinchZoom(false)
            setDrawGridBackground(false)
            setGridBackgroundColor(ContextCompat.getColor(context, R.color.ak_white))
            setTouchEnabled(false)
            setScaleEnabled(false)
            setDrawBorders(false)
            description.isEnabled = false
            legend.isEnabled = false
            isDragEnabled = false
        }
        ui.childLayout.layoutDirection = layoutDirection
        ui.chartView.xAxis.run {
            // The x axis is turned off, so its formatter is not drawn; the weekday text views
            // carry the day names.
            isEnabled = false
            typeface = ResourcesCompat.getFont(this@WeeklyStatisticActivity, R.font.verdana)
            textColor = ContextCompat.getColor(this@WeeklyStatisticActivity, R.color.ak_font_color)
            textSize = 20f
            position = XAxis.XAxisPosition.BOTTOM
            gridColor = ContextCompat.getColor(ui.chartView.context, android.R.color.transparent)
            valueFormatter = object : ValueFormatter() {
                override fun getFormattedValue(index: Float): String?
                {
                    return weekDayLabels[index.toInt()]
                }
            }
        }
        ui.chartView.axisLeft.run {
            axisMinimum = 0f
            // Both y axes start at 0 to 8 here; populateDiagram and prepareEmptyDiagram replace
            // the maximum before anything is shown.
            axisMaximum = 8f
            // Forcing six evenly spaced labels splits 0 to max into fifths, so a maximum of 50
            // gives lines at 0, 10, 20, 30, 40 and 50, and the top one is hidden.
            setLabelCount(6, true)
            setDrawTopYLabelEntry(false)
            setDrawZeroLine(false)
            disableAxisLineDashedLine()
            gridColor = ContextCompat.getColor(ui.chartView.context, R.color.ak_light_gray)
            setDrawZeroLine(false)
            isEnabled = false
        }
        ui.chartView.axisRight.run {
            axisMinimum = 0f
            axisMaximum = 8f
            typeface = ResourcesCompat.getFont(this@WeeklyStatisticActivity, R.font.verdana)
            setTextSize(20f)
            xOffset = 10f
            gridLineWidth = 1f
            gridColor = ContextCompat.getColor(ui.chartView.context, R.color.ak_light_gray)
            setDrawZeroLine(false)
            setDrawAxisLine(false)
            setLabelCount(6, true)
            setDrawTopYLabelEntry(false)
            enableGridDashedLine(10f, 7f, 0f)
            disableAxisLineDashedLine()
            // white line covering the grid line at zero
            LimitLine(0f).run {
                lineColor = ContextCompat.getColor(ui.chartView.context, R.color.ak_white)
                addLimitLine(this)
            }
            // Blanks the zero label so the baseline carries no number.
            valueFormatter = (object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String? {
                    return if (value == 0f)
                        ""
                    else
                        ui.chartView.context.getString(R.string.formatted_int, value.toInt())
                }
            })
        }
        // Seven zero-height placeholder bars at x 1 to 7, one per weekday label index.
        val values = ArrayList<BarEntry>().apply {
            add(BarEntry(1f, 0f))
            add(BarEntry(2f, 0f))
            add(BarEntry(3f, 0f))
            add(BarEntry(4f, 0f))
            add(BarEntry(5f, 0f))
            add(BarEntry(6f, 0f))
            add(BarEntry(7f, 0f))
        }
        // Later redraws replace the values of dataset index 0, so this must stay the chart's only
        // dataset, and its colour and style carry over.
        BarDataSet(values, "").apply {
            color = ContextCompat.getColor(ui.chartView.context, R.color.ak_primary_color)
            setBarBorderWidth(0f)
            isHighlightEnabled = false
        }.run {
            BarData(arrayListOf<IBarDataSet>(this)).also {
                // A width of 0.9 in x units leaves a 0.1 gap between neighbouring bars.
                it.setBarWidth(0.9f)
                ui.chartView.data = it
            }
        }
    }

    /**
     * Adds 25 percent headroom with a floor of 20. For example, 40 becomes 50, 10 becomes 20 and 0
     * becomes 20, while a null maximum gives 0.
     */
    private fun normalizeMaxValue(maxValue: Float?): Float {
        return maxValue?.let { (it * 1.25).toFloat().coerceAtLeast(20f) } ?: 0f
    }

    private fun initializeSpacer(maxValue: Float) {
        // widest label of the inner scale lines
        val label =
            (((maxValue / 5f)).let {
                (1 until 5).fold("") { maxLength: String, i: Int ->
                    val next = ui.chartView.axisRight.valueFormatter.getFormattedValue(it * i)
                    // Using <= lets a later label of equal length win. With a maximum of 50, the
                    // candidates 10, 20, 30 and 40 go through the right-axis formatter and the
                    // last one is kept.
                    if (maxLength.length <= next.length)
                        next
                    else
                        maxLength
                }
            })
        // The spacer is filled with the widest inner label's text.
        ui.textViewSpacingText.text = label
        val scale = resources.displayMetrics.density
        // Labels above 100 get 16dp of padding on each side instead of 8dp, converted to pixels
        // via the display density.
        val start = ((if (maxValue > 100f) 16 else 8) * scale).toInt()
        val end = ((if (maxValue > 100f) 16 else 8) * scale).toInt()
        ui.textViewSpacingText.setPadding(
            start,
            0,
            end,
            0
        )
        ui.textViewSpacingText.visibility = View.VISIBLE
    }

    /**
     * The chart shows seven zero bars on the 0 to 20 scale that normalizeMaxValue gives for 0, and
     * the content views are revealed.
     */
    fun prepareEmptyDiagram() {
        val maxValue = normalizeMaxValue(0f)
        initializeSpacer(maxValue)
        (ui.chartView.data.getDataSetByIndex(0) as BarDataSet)
            .apply {
                ArrayList<BarEntry>().also { values ->
                    for (i in 1..7) {
                        values += (BarEntry(i.toFloat(), 0f))
                    }
                    setValues(values)
                }
            }
        ui.chartView.axisLeft.axisMaximum = maxValue
        ui.chartView.axisRight.axisMaximum = maxValue
        // The data object is notified before the chart, so the chart recalculates from the updated
        // values.
        ui.chartView.data.notifyDataChanged()
        ui.chartView.notifyDataSetChanged()
        ui.chartView.animateY(1000)

        setAllItemsVisible()
    }

    /**
     * Expects weeklyScore.weekly to iterate in day order, Monday first, with at least seven
     * entries.
     */
    fun populateDiagram(weeklyScore: WeeklyScore) {
        // The first and last keys in iteration order bound the date range, and an empty map makes
        // first() throw NoSuchElementException.
        val startDate = weeklyScore.weekly.entries.first().key
        val endDate = weeklyScore.weekly.entries.last().key
        // Scores are truncated, not rounded, so 3.7 becomes 3.0. toMap keeps insertion order, so
        // the values stay in weekday order.
        val scores = weeklyScore.weekly
            .map { entry -> entry.key to entry.value.toInt().toFloat() }.toMap()
        val normalizedScores = scores.values
        // The largest truncated score sets the axis maximum, so a top score of 40 scales the axis
        // to 50.
        val maxValue = normalizeMaxValue(normalizedScores.maxOrNull())
        initializeSpacer(maxValue)
        // falls back to short month names when the long ones do not fit
        val dateText: String = let {
            val textView = ui.dateRangeTextView
            // The title width appears on both sides, so the test reduces to whether the long-month
            // text is wider than the date view. An unmeasured view has a width of 0, so any
            // non-empty text picks the short form.
            val output = if (textView.paint.measureText(
                    getString(
                        R.string.range_to, SimpleDateFormat("dd MMMM", Locale.getDefault())
                            .format(startDate), SimpleDateFormat("dd MMMM", Locale.getDefault())
                            .format(endDate)
                    )
                ) + ui.titleTextView.measuredWidth > textView.measuredWidth + ui.titleTextView.measuredWidth
            ) SimpleDateFormat("dd MMM", Locale.getDefault())
                .format(startDate) to SimpleDateFormat("dd MMM", Locale.getDefault())
                .format(endDate)
            else SimpleDateFormat("dd MMMM", Locale.getDefault())
                .format(startDate) to SimpleDateFormat("dd MMMM", Locale.getDefault())
                .format(endDate)
            getString(R.string.range_to, output.first, output.second)
        }
        ui.dateRangeTextView.text = dateText
        // The monthly total is formatted through the same formatted_int string as the axis labels.
        ui.monthlyScoreTextView.text = getString(R.string.formatted_int, weeklyScore.monthly)

        // Bar x takes the (x-1)th score, so Monday's score goes to x=1. Fewer than seven values
        // makes elementAt throw, and any values past the seventh are ignored.
        val values = ArrayList<BarEntry>().also { values ->
            for (x in 1..7) values += BarEntry(
                x.toFloat(),
                normalizedScores.elementAt(x - 1)
            )
        }

        ui.chartView.axisLeft.axisMaximum = maxValue
        ui.chartView.axisRight.axisMaximum = maxValue
        (ui.chartView.data.getDataSetByIndex(0) as BarDataSet).setValues(values)
        ui.chartView.data.notifyDataChanged()
        ui.chartView.notifyDataSetChanged()
        // The bars grow upward over one second each time new data arrives.
        ui.chartView.animateY(1000)
        setAllItemsVisible()
    }


    /**
     * Every call appends eight more entries, so indices 0 to 7 keep the labels from the first
     * call.
     */
    private fun initializeWeekDayLabels() {
        val calendar = Calendar.getInstance()
        calendar.firstDayOfWeek = Calendar.MONDAY
        // With Monday as the first day, this moves the calendar to the Monday of the current week.
        calendar[Calendar.DAY_OF_WEEK] = calendar.firstDayOfWeek
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        // The five-letter pattern gives the narrow form of the weekday name, usually a single
        // letter.
        val dateFormat = SimpleDateFormat("EEEEE", Locale.getDefault())
        // The empty entry shifts Monday to index 1, matching bar x=1.
        weekDayLabels.add("")
        for (i in 1..7) {
            weekDayLabels.add(dateFormat.format(calendar.time))
            calendar.add(Calendar.DAY_OF_MONTH, +1)
        }
    }

    private fun initializeDaysOfWeek() {
        // Sunday maps to 0 and Saturday to 6. On a Wednesday, DAY_OF_WEEK is 4, so index 3
        // (textViewDay3, labelled weekDayLabels[3]) is highlighted.
        val dayOfWeek = Calendar.getInstance()[Calendar.DAY_OF_WEEK] - 1
        dayOfWeekTexts.forEachIndexed { index, textView ->
            textView.run {
                // Index 0 is tested first, so Sunday always keeps its red colour and only turns
                // bold when today is Sunday, never taking the highlight colour.
                when (index) {
                    0 -> {
                        typeface = if (dayOfWeek == 0) ResourcesCompat.getFont(
                            this@WeeklyStatisticActivity,
                            R.font.verdanabold
                        ) else ResourcesCompat.getFont(
                            this@WeeklyStatisticActivity,
                            R.font.verdana
                        )
                        setTextColor(ContextCompat.getColor(this@WeeklyStatisticActivity, R.color.ak_dark_red))
                        // Sunday's view takes the last label, index 7, because the views are
                        // ordered Sunday-first while the labels are ordered Monday-first.
                        text = weekDayLabels[7]
                    }

                    dayOfWeek -> {
                        typeface = ResourcesCompat.getFont(this@WeeklyStatisticActivity, R.font.verdanabold)
                        setTextColor(ContextCompat.getColor(this@WeeklyStatisticActivity, R.color.ak_primary_color))
                        text = weekDayLabels[index]
                    }

                    else -> {
                        typeface = ResourcesCompat.getFont(this@WeeklyStatisticActivity, R.font.verdana)
                        setTextColor(ContextCompat.getColor(this@WeeklyStatisticActivity, R.color.ak_font_color))
                        text = weekDayLabels[index]
                    }
                }
            }
        }
    }

    /**
     * Content is hidden while loading, and only populateDiagram or prepareEmptyDiagram reveal it
     * again.
     */
    fun loading() {
        ui.loading.visibility = View.VISIBLE
        setAllItemsInvisible()
    }

    fun ready() {
        // Only the spinner is hidden here; the content stays hidden until data is drawn.
        ui.loading.visibility = View.GONE
    }

    fun error() {
        ui.loading.visibility = View.GONE
    }

    private fun setAllItemsVisible() {
        ui.monthlyScoreGroup.visibility = View.VISIBLE
        ui.dateRangeTextView.visibility = View.VISIBLE
        ui.monthlyScoreTextView.visibility = View.VISIBLE
        ui.chartView.visibility = View.VISIBLE
        ui.weekDaysLayout.visibility = View.VISIBLE
    }

    /**
     * INVISIBLE, unlike GONE, keeps the views' space so the layout does not shift while loading.
     */
    private fun setAllItemsInvisible() {
        ui.monthlyScoreGroup.visibility = View.INVISIBLE
        ui.dateRangeTextView.visibility = View.INVISIBLE
        ui.monthlyScoreTextView.visibility = View.INVISIBLE
        ui.chartView.visibility = View.INVISIBLE
        ui.weekDaysLayout.visibility = View.INVISIBLE
    }


    /**
     * Does nothing when the layout lacks the icon or end button. Otherwise it shows the icon only
     * while connected and anchors it to the start of the end button.
     */
    private fun setSpotServerConnectionStatus(connected: Boolean) {
        val spotServerIcon = ui.spotServerIcon
        val endButton = ui.endButton
        if (spotServerIcon != null && endButton != null) {
            spotServerIcon.run {
                visibility =
                    if (connected) View.VISIBLE else View.GONE
                val centerMargin =
                    this@WeeklyStatisticActivity.resources.getDimensionPixelSize(R.dimen.header_badge_spot_margin_center)
                val endMargin = this@WeeklyStatisticActivity.resources.getDimensionPixelSize(R.dimen.header_badge_spot_margin_end)
                // The icon's parent must be a ConstraintLayout, or the cast throws.
                val parent = this.parent as ConstraintLayout
                val c = ConstraintSet()
                // Cloning copies the parent's current constraints, so only the icon's end and top
                // constraints change when the set is applied.
                c.clone(parent)
                c.connect(this.id, ConstraintSet.END, endButton.id, ConstraintSet.START, endMargin)
                c.setMargin(this.id, ConstraintSet.TOP, centerMargin)
                c.applyTo(parent)
            }
        }
    }

    fun updateUISpotServerIconColor() {
        // Runs on every ping emission but only updates the icon while it is visible, which means
        // while connected.
        if (ui.spotServerIcon?.visibility == View.VISIBLE) {
            ui.spotServerIcon?.setImageResource(
                if (PingResponses.isNotLost(viewModel.spotClientPing)) {
                    R.drawable.shape_badge_spot_server_connection_ok
                } else {
                    R.drawable.shape_badge_spot_server_connection_warning
                }
            )
        }
    }

    /**
     * The lookups run when this object is built in initialize, so the layout must already be
     * inflated. The nullable views may be absent, and code elsewhere reaches them only through
     * safe calls or null checks.
     */
    private inner class UIObjects {
        val activityWeeklyLayout =
            findViewById<ConstraintLayout?>(R.id.activityWeeklyLayout)
        val toolbarBack = findViewById<ImageButton?>(R.id.toolbarBack)
        val chartView: BarChart = findViewById(R.id.chartView)
        val dateRangeTextView: TextView = findViewById(R.id.dateRangeTextView)
        val monthlyScoreTextView: TextView = findViewById(R.id.monthlyScoreTextView)
        val weekDaysLayout: ConstraintLayout = findViewById(R.id.weekDaysLayout)
        val monthlyScoreGroup: Group = findViewById(R.id.monthlyScoreGroup)
        val textViewDay7: TextView = findViewById(R.id.textViewDay7)
        val textViewDay1: TextView = findViewById(R.id.textViewDay1)
        val textViewDay2: TextView = findViewById(R.id.textViewDay2)
        val textViewDay3: TextView = findViewById(R.id.textViewDay3)
        val textViewDay4: TextView = findViewById(R.id.textViewDay4)
        val textViewDay5: TextView = findViewById(R.id.textViewDay5)
        val textViewDay6: TextView = findViewById(R.id.textViewDay6)
        val loading: ProgressBar = findViewById(R.id.loading)
        val childLayout: RelativeLayout = findViewById(R.id.childLayout)
        val spotServerIcon: ImageView? = findViewById(R.id.topMenuSpotServerIcon)
        val endButton: ImageButton? = findViewById(R.id.endButton)
        val titleTextView: TextView = findViewById(R.id.titleTextView)
        val textViewSpacingText: TextView = findViewById(R.id.textViewSpacingText)
        val weeklyChartLayout: ConstraintLayout = findViewById(R.id.weeklyChartLayout)
    }
}
