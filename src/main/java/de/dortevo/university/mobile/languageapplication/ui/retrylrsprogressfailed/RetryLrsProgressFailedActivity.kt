/*
 * Shows a screen of learning-record uploads grouped by type, as a pie chart and a list, and lets
 * the user read error logs, retry or delete each group. The view model's summary stream feeds
 * updateContent, which rebuilds recyclerViewEntries and the chart data in one sorted order. Chart
 * taps and adapter callbacks then look up rows in that list and open confirmation dialogs that
 * call the view model's retry or delete methods. The lrsProgress stream dims and locks the chart
 * and list while an upload runs and drives its progress bar, and the state stream triggers
 * navigation and the loading spinner. initializeListeners uses ui from initialize and listAdapter
 * from initList, so both must run before it.
 */
package de.dortevo.university.mobile.languageapplication.ui.retrylrsprogressfailed

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.lrs.LrsProgressUploader
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

import java.util.concurrent.TimeUnit

class RetryLrsProgressFailedActivity : BaseActivity() {

    override val layoutResource = R.layout.activity_retry_lrs_progress_failed

    override val viewModelClass = RetryLrsProgressFailedViewModel::class.java

    /**
     * Casts the base class's view model to this screen's type on first access; the cast throws if
     * the base holds a view model of another class.
     */
    override val viewModel: RetryLrsProgressFailedViewModel by lazy { super.viewModel as RetryLrsProgressFailedViewModel }

    private lateinit var listAdapter: RetryLrsProgressFailedAdapter

    /**
     * Set only from the viewModel.next stream; navigate and startCleanRedirect read it, so
     * "navigate" or "cleanRedirect" must not arrive before next has emitted.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>
    private lateinit var fontVerdana: Typeface

    /**
     * Chart text size in density-independent units: the dimension in pixels divided by screen
     * density, so 24 px on a density of 2.0 gives 12. Set in initPieChart and reused by
     * updateContent.
     */
    private var defaultTextSize = 0f

    /**
     * Holds the rows in the same order as the pie entries and the adapter, so an adapter position
     * or a slice's type maps back to a row here; cleared and refilled on every summary.
     */
    private val recyclerViewEntries = mutableListOf<RetryLrsProgressFailedEntry>()

    /**
     * Resolves every view with findViewById when constructed, so an instance is only valid once
     * the layout has been set.
     */
    inner class UIObjects {
        val loading: ProgressBar = findViewById(R.id.loading)
        val headerBack: ImageButton = findViewById(R.id.headerBack)
        val headerClose: ImageButton = findViewById(R.id.headerClose)
        val pieChart: PieChart = findViewById(R.id.memoryChart)
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        val lottieAnimationInProgress: LottieAnimationView = findViewById(R.id.lottieAnimationInProgress)
        val lottieAnimationComplete: LottieAnimationView = findViewById(R.id.lottieAnimationComplete)
        val progressPercentages: ProgressBar = findViewById(R.id.progressPercentages)
        val progressLayout: ConstraintLayout = findViewById(R.id.progressLayout)
    }

    /**
     * Assigned in initialize; reading it before then throws because it is lateinit.
     */
    lateinit var ui: UIObjects

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.initialize()
    }

    override fun initialize() {
        super.initialize()
        ui = UIObjects()
    }

    override fun initializeUi() {
        ui.headerClose.visibility = View.GONE
        initPieChart()
        initList()
    }

    override fun initializeListeners() {
        // Only states for which States.shallThrottle is true pass here, and throttleFirst keeps
        // the first of each 500 ms window, so two "navigate" states 200 ms apart start the next
        // activity once.
        subscription(viewModel.state.filter { States.shallThrottle(it) }.throttleFirst(500, TimeUnit.MILLISECONDS).subscribe {
            when (it) {
                "cleanRedirect" -> startCleanRedirect(nextActivity)
                "navigate" -> navigate()
            }
        })

        // The remaining states only toggle the loading spinner; runOnUiThread is needed because
        // the subscription does not choose a thread.
        subscription(viewModel.state.filter { !States.shallThrottle(it) }.subscribe {
            when (it) {
                "loading" -> runOnUiThread { loading() }
                "ready" -> runOnUiThread { ready() }
                "error" -> runOnUiThread { error() }
            }
        })

        subscription(viewModel.next.subscribe {
            nextActivity = it
        })

        subscription(
            viewModel.summary.subscribeUiThread(this, { updateContent(it) }))

        // Values other than the three status constants are taken as an upload fraction and scaled
        // to percent; toInt truncates, so 0.425 sets the bar to 42.
        subscription(viewModel.lrsProgress.subscribeUiThread(this, {
            // While an upload starts, the list and chart are drawn at half opacity and disabled so
            // no second retry or delete can be started, and the bar restarts from 0.
            if (it == LrsProgressUploader.STATUS_INITIALIZING) {
                ui.recyclerView.alpha = .5f
                ui.pieChart.alpha = .5f
                ui.recyclerView.isEnabled = false
                ui.pieChart.isEnabled = false
                ui.lottieAnimationInProgress.visibility = View.VISIBLE
                ui.lottieAnimationComplete.visibility = View.GONE
                ui.progressLayout.visibility = View.VISIBLE
                ui.progressPercentages.progress = 0
            } else if (it == LrsProgressUploader.STATUS_COMPLETE) {
                ui.recyclerView.alpha = 1f
                ui.pieChart.alpha = 1f
                ui.recyclerView.isEnabled = true
                ui.pieChart.isEnabled = true
                ui.lottieAnimationInProgress.visibility = View.GONE
                ui.lottieAnimationComplete.visibility = View.GONE
                ui.progressLayout.visibility = View.GONE
            } else if (it == LrsProgressUploader.STATUS_COMPLETE_WITH_ERRORS) {
                ui.recyclerView.alpha = 1f
                ui.pieChart.alpha = 1f
                ui.recyclerView.isEnabled = true
                ui.pieChart.isEnabled = true
                ui.lottieAnimationInProgress.visibility = View.GONE
                ui.lottieAnimationComplete.visibility = View.GONE
                ui.progressLayout.visibility = View.GONE
            } else {
                ui.progressPercentages.progress = (it * 100).toInt()
            }
        }))

        // EVENTS
        ui.headerBack.setOnClickListener {
            finish()
        }

        ui.pieChart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(entry: Entry, h: Highlight) {
                // Each slice carries its entry type as data, set in updateContent, so the first
                // row with that type is the one tapped.
                recyclerViewEntries.find { it.type == (entry as PieEntry).data }?.let {
                    showRetryConfirmation(it)
                }
            }
            override fun onNothingSelected() { }
        })

        // Positions from the adapter are converted to Int and checked with getOrNull, so a
        // position beyond the current rows does nothing.
        listAdapter.setLogsListener { pos ->
            recyclerViewEntries.getOrNull(pos.toInt())?.let {
                showLogs(it)
            }
        }
        listAdapter.setRetryListener { pos ->
            recyclerViewEntries.getOrNull(pos.toInt())?.let {
                showRetryConfirmation(it)
            }
        }

        listAdapter.setDeleteListener { pos ->
            recyclerViewEntries.getOrNull(pos.toInt())?.let {
                showDeleteConfirmation(it)
            }
        }
    }

    private fun initPieChart() {
        val dm = this.resources.displayMetrics
        val scale = dm.density

        // Chart sizes are given in density-independent units, so each pixel dimension is divided
        // by the screen density.
        defaultTextSize = getResources().getDimension(R.dimen.cleanup_chart_text_size_smaller) / scale

        val extraX = getResources().getDimension(R.dimen.cleanup_chart_extra_offset) / scale
        val extraY = getResources().getDimension(R.dimen.cleanup_chart_extra_offset) / scale
        val holeRadius = getResources().getDimension(R.dimen.cleanup_chart_hole_radius) / scale

        // The !! throws if the font resource cannot be loaded.
        fontVerdana = ResourcesCompat.getFont(this, R.font.verdana)!!

        with (ui.pieChart) {
            this.setUsePercentValues(false)
            this.contentDescription = ""
            this.description.isEnabled = false
            this.dragDecelerationFrictionCoef = 0.95f
            this.setNoDataText("")
            // Placeholder center text shown until the first summary replaces it.
            this.centerText = getString(R.string.retry_lrs_progress_failed_summary_undefined)
            this.setCenterTextTypeface(fontVerdana)
            this.setCenterTextSize(defaultTextSize)
            this.setExtraOffsets(extraX, extraY, extraX, extraY)

            this.isDrawHoleEnabled = true
            this.setHoleColor(Color.WHITE)
            this.setTransparentCircleColor(Color.WHITE)
            this.setTransparentCircleAlpha(110)
            this.holeRadius = holeRadius
            this.transparentCircleRadius = holeRadius

            this.setDrawCenterText(true)
            this.setEntryLabelColor(ContextCompat.getColor(this@RetryLrsProgressFailedActivity, R.color.ak_white))
            this.setEntryLabelTextSize(defaultTextSize)
            this.setEntryLabelTypeface(fontVerdana)
            this.rotationAngle = 0f
            this.isRotationEnabled = true
            this.isHighlightPerTapEnabled = true
            // Sweeps the slices in over 1400 ms with ease-in-out easing.
            this.animateY(1400, Easing.EaseInOutQuad)
            val l = this.legend
            l.verticalAlignment = Legend.LegendVerticalAlignment.TOP
            l.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
            l.orientation = Legend.LegendOrientation.VERTICAL
            l.setDrawInside(false)
            // The legend is disabled; the list rows use the same colours per type and serve as the
            // key.
            l.isEnabled = false
        }
    }

    private fun initList() {
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.shape_divider_line)!!)
        ui.recyclerView.addItemDecoration(dividerItemDecoration)

        ui.recyclerView.itemAnimator = DefaultItemAnimator()

        listAdapter = RetryLrsProgressFailedAdapter()
        ui.recyclerView.adapter = listAdapter
    }

    fun updateContent(items: List<RetryLrsProgressFailedEntry>) {
        // Ids are collected without duplicates across all entries, so an id listed under two types
        // counts once in its list; an id in both the regular and the failed lists is still counted
        // twice in the center total.
        val allRegularIds = mutableListOf<Long>()
        val allFailedIds = mutableListOf<Long>()
        items.forEach {
            it.regularItems.forEach { regular -> if (!allRegularIds.contains(regular.id)) allRegularIds.add(regular.id) }
            it.failedItems.forEach { failed -> if (!allFailedIds.contains(failed.id)) allFailedIds.add(failed.id) }
        }

        // CENTER
        ui.pieChart.centerText = String.format(getString(R.string.retry_lrs_progress_failed_summary), allRegularIds.size + allFailedIds.size)

        // COMPOSE NEW LIST
        val newEntries = mutableListOf<PieEntry>()
        // Cleared before refilling so that list positions line up with the new pie entries.
        recyclerViewEntries.clear()
        // Slice colours are looked up by type through getPieColorForType, as for the list rows,
        // so both agree even when some types are missing.
        items.sortedBy { it.type }.forEach { item ->
            newEntries.add(PieEntry(item.itemsCount.toFloat(), "", item.type))
            // Each row gets its colour and title from its type; counts and item lists are copied
            // from the incoming entry.
            recyclerViewEntries.add(RetryLrsProgressFailedEntry(getPieColorForType(item.type), item.type, getTitleByType(item.type), item.regularItems, item.failedItems, item.itemsCount))
        }

        // The adapter receives the rebuilt rows, so its positions match recyclerViewEntries for
        // the listeners above.
        listAdapter.updateEntries(recyclerViewEntries)

        // The data set's label is not shown because the legend is disabled.
        val dataSet = PieDataSet(newEntries, resources.getString(R.string.retry_lrs_progress_failed))
        // Slice gap uses the same pixel-to-density conversion as initPieChart.
        dataSet.sliceSpace = getResources().getDimension(R.dimen.cleanup_chart_space) / this.resources.displayMetrics.density
        dataSet.selectionShift = 2f

        dataSet.valueTextSize = defaultTextSize
        dataSet.valueTypeface = fontVerdana
        dataSet.valueTextColor = ContextCompat.getColor(this, R.color.ak_dark_blue)

        // Reads the type back from each entry's data, which updateContent always sets to an Int,
        // so the cast holds.
        dataSet.colors = newEntries.map { getPieColorForType(it.data as Int) }

        dataSet.valueLinePart1OffsetPercentage = 80f
        dataSet.valueLinePart1Length = 0.3f
        dataSet.valueLinePart2Length = 0.4f
        dataSet.valueLineColor = ContextCompat.getColor(this, R.color.ak_dark_gray)
        // Values are drawn outside their slices, joined by two-part lines with the lengths set
        // just above.
        dataSet.yValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE

        val data = PieData(dataSet)
        data.isHighlightEnabled = true
        data.setValueFormatter(PercentFormatter(ui.pieChart))
        data.setValueTextSize(defaultTextSize)
        data.setValueTextColor(Color.BLACK)
        data.setValueTypeface(fontVerdana)
        ui.pieChart.data = data

        // undo all highlights
        ui.pieChart.highlightValues(null)
        // Forces a redraw so the new data and cleared highlight appear at once.
        ui.pieChart.invalidate()
    }

    private fun loading() {
        ui.loading.visibility = View.VISIBLE
    }

    private fun ready() {
        ui.loading.visibility = View.GONE
    }

    private fun error() {
        ui.loading.visibility = View.GONE
    }

    private fun navigate() {
        with (Intent()) {
            setClass(applicationContext, nextActivity)
            this@RetryLrsProgressFailedActivity.startActivity(this)
        }
        // Applies a fade in place of the default transition for the activity just started.
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    private fun showLogs(retryEntry: RetryLrsProgressFailedEntry) {
        val errors = mutableListOf<String>()
        // Keeps each distinct error message once, so three failures sharing two messages show two
        // paragraphs separated by a blank line.
        retryEntry.failedItems.forEach {
            if (!errors.contains(it.error)) errors.add(it.error)
        }

        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_undefined)
        // The title uses the same per-type text as the list rows.
        builder.setTitle(String.format(getString(R.string.retry_lrs_progress_failed_logs_title), getTitleByType(retryEntry.type)))
        builder.setMessage(errors.joinToString("\n\n"))
        builder.setNegativeButton(getString(R.string.retry_lrs_progress_failed_logs_close)) { _, _ -> }
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)

        dialog.show()
    }

    private fun showRetryConfirmation(retryEntry: RetryLrsProgressFailedEntry) {

        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_refresh)
        builder.setTitle(String.format(getString(R.string.retry_lrs_progress_failed_confirm_retry_title), getTitleByType(retryEntry.type)))
        builder.setMessage(String.format(getString(R.string.retry_lrs_progress_failed_confirm_retry_body), getTitleByType(retryEntry.type)))
        builder.setPositiveButton(getString(R.string.retry_lrs_progress_failed_confirm_retry_ok)) { _, _ ->
            when (retryEntry.type) {
                RetryLrsProgressFailedEntry.TYPE_WAITING -> {
                    viewModel.retryRegular(retryEntry.regularItems)
                }
                else -> {
                    viewModel.retryFailed(retryEntry.failedItems)
                }
            }
            // Clears the slice highlight so the tapped slice no longer stays pulled out after the
            // dialog closes.
            ui.pieChart.highlightValues(null)
        }
        builder.setNegativeButton(getString(R.string.retry_lrs_progress_failed_confirm_retry_cancel)) { _, _ ->
            ui.pieChart.highlightValues(null)
        }
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)

        dialog.show()
    }

    private fun showDeleteConfirmation(retryEntry: RetryLrsProgressFailedEntry) {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(
            String.format(getString(R.string.retry_lrs_progress_failed_confirm_delete_title), getTitleByType(retryEntry.type)))
        builder.setMessage(String.format(getString(R.string.retry_lrs_progress_failed_confirm_delete_body), getTitleByType(retryEntry.type)))
        builder.setPositiveButton(getString(R.string.retry_lrs_progress_failed_confirm_delete_ok)) { _, _ ->
            when (retryEntry.type) {
                RetryLrsProgressFailedEntry.TYPE_WAITING -> {
                    viewModel.deleteRegular(retryEntry.regularItems)
                }
                else -> {
                    viewModel.deleteFailed(retryEntry.failedItems)
                }
            }
            // Clears the slice highlight as the retry dialog does.
            ui.pieChart.highlightValues(null)
        }
        builder.setNegativeButton(getString(R.string.retry_lrs_progress_failed_confirm_delete_cancel)) { _, _ ->
            ui.pieChart.highlightValues(null)
        }
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)

        dialog.show()
    }

    private fun getPieColorForType(type: Int): Int {
        // COLORS LEGEND
        val colors = resources.getIntArray(R.array.pie_chart_colors_retry_lrs_progress_failed).toList()
        // The type is used as an index into the colour array, and any index outside it falls back
        // to the primary colour; for example, if the array held five colours, type 7 would get the
        // primary colour.
        return colors.getOrNull(type) ?: ContextCompat.getColor(baseContext, R.color.ak_primary_color)
    }

    private fun getTitleByType(type: Int): String {
        // Maps each known type to its title; any other value gets the undefined title instead of
        // failing.
        return when (type) {
            RetryLrsProgressFailedEntry.TYPE_WAITING -> getString(R.string.retry_lrs_progress_failed_waiting)
            RetryLrsProgressFailedEntry.TYPE_FAILED_TODAY -> getString(R.string.retry_lrs_progress_failed_failed_today)
            RetryLrsProgressFailedEntry.TYPE_FAILED_LAST_WEEK -> getString(R.string.retry_lrs_progress_failed_failed_last_week)
            RetryLrsProgressFailedEntry.TYPE_FAILED_LAST_MONTH -> getString(R.string.retry_lrs_progress_failed_failed_last_month)
            RetryLrsProgressFailedEntry.TYPE_FAILED_OLDER -> getString(R.string.retry_lrs_progress_failed_failed_older)
            else -> getString(R.string.retry_lrs_progress_failed_failed_undefined)
        }
    }
}
