/*
 * Shows how stored data splits by language as a pie chart and a colour-coded list, lets the user
 * delete one language's data after a confirmation dialog, and moves storage between internal
 * memory and an SD card. Everything shown comes from view model streams. The summary stream feeds
 * updateContent, which treats the last item as the total. State strings drive the loading flag and
 * navigation, and file-move progress swaps the storage selector for a progress panel. The fields
 * isLoading, hasExternalStorage and externalStorageValid are written by separate streams and
 * combined only in resetSwitchEnabledStatus. listAdapter is lateinit and assigned in initList, so
 * initializeUi must run before initializeListeners.
 */
package de.dortevo.university.mobile.languageapplication.ui.cleanup

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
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
import com.google.android.material.materialswitch.MaterialSwitch
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.CleanupSummaryItem
import de.dortevo.university.mobile.languageapplication.data.entity.PredefinedContentLanguage
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.management.localpreference.StoragePreferenceManager
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.m3simple.M3SimpleController
import de.dortevo.university.mobile.languageapplication.workmanagers.filesmoveworker.FileMoveProgress
import java.util.concurrent.TimeUnit

class CleanupActivity : BaseActivity() {

    override val layoutResource = R.layout.activity_cleanup

    override val viewModelClass = CleanupViewModel::class.java

    /**
     * Built during construction, but each view is looked up lazily, so no property may be read
     * before the layout is set.
     */
    private val ui = Ui(this)

    @Suppress("UNCHECKED_CAST")
    override val viewModel by lazy {
        super.viewModel as CleanupViewModel
    }

    override val toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }
    @Suppress("UNCHECKED_CAST")
    override val toolbarController by lazy { super.toolbarController as M3SimpleController }

    private lateinit var listAdapter: CleanupAdapter
    /**
     * Assigned in initPieChart and read again in updateContent, so a summary arriving before
     * initPieChart would hit an uninitialized lateinit.
     */
    private lateinit var fontVerdana: Typeface

    /**
     * Set by loading() and cleared by ready() and error(); while true, the storage switch is
     * disabled and both the switch click and the delete dialog are ignored.
     */
    private var isLoading = false
    /**
     * Holds a dimension converted from pixels to density-independent units, e.g. 24 px at density
     * 2 gives 12, matching the unit the chart text setters take.
     */
    private var defaultTextSize: Float = 0f
    /**
     * Filled from viewModel.next; navigate() reads it, so a "navigate" state before any emission
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>
    private var languages = listOf<PredefinedContentLanguage>()
    /**
     * Keeps the full summary including the trailing total item, so a tapped pie slice can be
     * mapped back to its item by language.
     */
    internal var cleanupSummaryItems = listOf<CleanupSummaryItem>()
    /**
     * Rebuilt on every summary update; its indexes are the adapter positions used by the row click
     * listener.
     */
    private val recyclerViewEntries = mutableListOf<CleanupEntry>()

    internal var isStorageExternal = false
    internal var hasExternalStorage = false
    internal var externalStorageValid = false
    /**
     * Starts true so that a SUCCEEDED move reported before this screen has seen any RUNNING state
     * shows no success message and triggers no refresh.
     */
    private var ignoreSuccess = true
    /**
     * Becomes true after the first confirmed delete and is never reset, so it decides the result
     * returned when the screen closes.
     */
    private var hasDeletedStoredData = false

    override fun initializeViewModel() {
        viewModel.initialize()
    }

    override fun initializeUi() {

        toolbarController.backVisible = true

        initPieChart()
        initList()
    }

    override fun initializeListeners() {
        subscription(viewModel.isCurrentStorageExternal.subscribeUiThread(this) { isExternal ->
            isStorageExternal = isExternal
            ui.useSdCardTvSwitch.isChecked = isStorageExternal
        })

        subscription(
            viewModel.hasExternalStorage.subscribeUiThread(this) { hasStorage ->
                hasExternalStorage = hasStorage
                resetSwitchEnabledStatus()
            }
        )

        subscription(
            viewModel.isExternalStorageValid.subscribeUiThread(this) { isValid ->
                externalStorageValid = isValid
                resetSwitchEnabledStatus()
            }
        )

        // Only states that States.shallThrottle accepts pass here; throttleFirst keeps the first
        // in each 500 ms window, so a burst of "navigate" starts just one activity.
        subscription(viewModel
            .state
            .filter {
                States.shallThrottle(it)
            }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) {
                when (it) {
                    "navigate" -> {
                        navigate()
                    }

                    else -> {

                    }
                }
            })

        subscription(
            viewModel.languages.subscribeUiThread(this) { newLanguages ->
                languages = newLanguages
            }
        )

        // Unlike the other streams this one is not subscribed on the UI thread, so each branch
        // hops there with runOnUiThread before touching views.
        subscription(viewModel.state
            .filter {
                !States.shallThrottle(it)
            }
            .subscribe {
                when (it) {
                    "ready" -> {
                        runOnUiThread {
                            ready()
                        }
                    }

                    "loading" -> {
                        runOnUiThread {
                            loading()
                        }
                    }

                    "error" -> {
                        runOnUiThread {
                            error()
                        }
                    }

                }
            })

        subscription(viewModel.next.subscribe {
            nextActivity = it
        })

        subscription(viewModel
            .summary
            .subscribeUiThread(this) {
                cleanupSummaryItems = it
                // A mutable copy is passed because updateContent removes the last element, while
                // cleanupSummaryItems must keep the total item.
                updateContent(it.toMutableList())
            })

        subscription(viewModel
            .currentWorkInfo
            .subscribeUiThread(this) {
                processCurrentWorkInfoUIState(it)
            }
        )

        ui.pieChart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(entry: Entry, h: Highlight) {
                val selectedItem = cleanupSummaryItems.find {
                    // Slice data is the item's language, set when the PieEntry is built in
                    // updateContent.
                    it.language == (entry as PieEntry).data
                }
                if (selectedItem != null) {
                    showDeleteConfirmation(selectedItem)
                }
            }

            override fun onNothingSelected() {
            }
        })

        // The position indexes recyclerViewEntries, which matches the adapter only because
        // updateContent passes this same list to it.
        listAdapter.setClickListener { position ->
            showDeleteConfirmation(recyclerViewEntries[position].item)
        }

        // Decides by state: with no external storage a warning is shown; storage present but
        // invalid opens the format dialog; a valid one switches storage unless a load is in
        // progress.
        ui.switchMask.setOnClickListener {
            if (hasExternalStorage) {
                if (externalStorageValid) {
                    if (isLoading) {
                        return@setOnClickListener
                    }

                    switchSdCard()
                } else {
                    confirmFormat()
                }
            } else {
                messages.top.warning.onNext(
                    ParameterizedMessage(
                        R.string.clean_up_activity_no_sd_card
                    )
                )
            }
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Runs the close path only while the callback is enabled, so the result is set
                    // before finish().
                    if (isEnabled) {
                        onCloseSetResult()
                        finish()
                    }
                }
            })
    }

    /**
     * Reacts to each move-progress report by swapping the storage selector for the progress panel
     * while the work is RUNNING, and back for every other state.
     */
    internal fun processCurrentWorkInfoUIState(workInfo: FileMoveProgress) {
        if (workInfo.state == WorkInfo.State.RUNNING) {
            val total = workInfo.total
            val current = workInfo.progress
            ui.copyProgressLayout.visibility = View.VISIBLE
            ui.storageSelectorContainer.visibility = View.GONE
            // A zero total means the count is unknown, so an indeterminate bar is shown instead of
            // dividing by zero.
            if (total > 0) {
                ui.copyProgressTitleProgressBar.isIndeterminate = false
                // Integer percentage of files moved, e.g. 3 of 8 gives 37.5, truncated to 37.
                ui.copyProgressTitleProgressBar.progress = (current.toFloat() / total * 100).toInt()
                ui.copyProgressStatus.text = getString(
                    R.string.files_moving_notification_description,
                    current, total
                )
            } else {
                ui.copyProgressTitleProgressBar.isIndeterminate = true
                ui.copyProgressStatus.text =
                    getString(R.string.files_moving_notification_description_no_count)
            }

        } else {
            ui.copyProgressLayout.visibility = View.GONE
            ui.storageSelectorContainer.visibility = View.VISIBLE
        }

        // The message picks internal or SD card from isStorageExternal as it is at this moment,
        // and the refresh reloads the summary after the move.
        if (workInfo.state == WorkInfo.State.SUCCEEDED && !ignoreSuccess) {
            if (isStorageExternal) {
                messages.top.success.onNext(
                    ParameterizedMessage(
                        R.string.clean_up_activity_sd_card_switch_success
                    )
                )
            } else {
                messages.top.success.onNext(
                    ParameterizedMessage(
                        R.string.clean_up_activity_internal_switch_success
                    )
                )
            }
            viewModel.refreshData()
        }

        // Cleared after the success check, so only a SUCCEEDED that follows an observed RUNNING
        // counts as a finished move.
        if (workInfo.state == WorkInfo.State.RUNNING) {
            ignoreSuccess = false
        }
    }

    /**
     * Requests the opposite of what the switch shows: checked, meaning external, asks for
     * INTERNAL, and unchecked asks for EXTERNAL.
     */
    private fun switchSdCard() {
        viewModel.changeStorageType(
            if (ui.useSdCardTvSwitch.isChecked) {
                StoragePreferenceManager.StorageType.INTERNAL
            } else {
                StoragePreferenceManager.StorageType.EXTERNAL
            }
        )
    }

    /**
     * Asks the user to prepare the card; the format button closes the dialog and opens the system
     * internal storage settings screen.
     */
    private fun confirmFormat()
    {
        val alertDialog = AlertDialog.Builder(this)
        val customView = layoutInflater.inflate(R.layout.dialog_format_required, null)
        alertDialog.setView(customView)
        val cancelButton: Button = customView.findViewById(R.id.cancelButton)
        val formatButton: Button = customView.findViewById(R.id.formatButton)

        alertDialog.setCancelable(true)
        val dialog: AlertDialog = alertDialog.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)

        dialog.show()

        // The listeners are attached after show(), but they only run on later taps, and each
        // checks isShowing before dismissing.
        cancelButton.setOnClickListener {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }

        formatButton.setOnClickListener {
            if (dialog.isShowing) {
                dialog.dismiss()
            }

            val intent = Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
            startActivity(intent)
        }
    }

    internal fun resetSwitchEnabledStatus() {
        // The switch is usable only when nothing is loading and the external storage is both
        // present and valid.
        val isEnabled = !isLoading && hasExternalStorage && externalStorageValid
        ui.useSdCardTvSwitch.isEnabled = isEnabled
    }

    private fun initPieChart() {
        val density = resources.displayMetrics.density
        defaultTextSize = resources.getDimension(R.dimen.cleanup_chart_text_size) / density
        val extraOffset = resources.getDimension(R.dimen.cleanup_chart_extra_offset) / density
        val extraOffset2 = resources.getDimension(R.dimen.cleanup_chart_extra_offset) / density
        val pieHoleRadii = resources.getDimension(R.dimen.cleanup_chart_hole_radius) / density

        // Throws NullPointerException if the font resource cannot be loaded.
        fontVerdana = ResourcesCompat.getFont(this, R.font.verdana)!!

        ui.pieChart.also {
            it.setUsePercentValues(true)
            it.description.isEnabled = false
            it.dragDecelerationFrictionCoef = 0.95f
            it.setNoDataText("")

            // Center Text
            it.setCenterText(getString(R.string.cleanup_summary_undefined))
            it.setCenterTextTypeface(fontVerdana)
            it.setCenterTextSize(defaultTextSize)

            // Left and right use one offset, top and bottom the other, but both come from the same
            // dimension, so all four sides are equal.
            it.setExtraOffsets(extraOffset, extraOffset2, extraOffset, extraOffset2)

            // Hole
            it.isDrawHoleEnabled = true
            it.holeRadius = pieHoleRadii
            it.setHoleColor(Color.WHITE)

            // Transparent Circle
            it.setTransparentCircleColor(Color.WHITE)
            it.setTransparentCircleAlpha(110)
            it.setTransparentCircleRadius(pieHoleRadii)

            it.setDrawCenterText(true)
            it.setEntryLabelColor(ContextCompat.getColor(this, R.color.ak_white))
            it.setEntryLabelTextSize(defaultTextSize)
            it.setEntryLabelTypeface(fontVerdana)

            it.rotationAngle = 0f
            it.isRotationEnabled = true
            it.isHighlightPerTapEnabled = true
            it.animateY(1400, Easing.EaseInOutQuad)

            val l = it.legend
            l.verticalAlignment = Legend.LegendVerticalAlignment.TOP
            l.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
            l.orientation = Legend.LegendOrientation.VERTICAL
            l.setDrawInside(false)
            // The built-in legend stays off; the list below the chart shows the colours and names
            // instead.
            l.isEnabled = false
        }
    }

    private fun initList() {
        val dividerItemDecoration = DividerItemDecoration(
            this, DividerItemDecoration.VERTICAL
        )
        dividerItemDecoration.setDrawable(
            ContextCompat.getDrawable(
                this, R.drawable.shape_divider_line
            )!!
        )
        ui.recyclerView.addItemDecoration(dividerItemDecoration)
        ui.recyclerView.itemAnimator = DefaultItemAnimator()
        listAdapter = CleanupAdapter()
        ui.recyclerView.adapter = listAdapter
    }

    /**
     * Requires a non-empty list whose last element is the total: last() throws
     * NoSuchElementException on an empty list, and the total is removed before the remaining items
     * become slices and rows.
     */
    internal fun updateContent(items: MutableList<CleanupSummaryItem>) {
        val centerText = String.format(
            getString(R.string.cleanup_summary),
            items.last().humanReadableFileSize
        )
        ui.pieChart.centerText = centerText

        // customize pie chart colors
        val colors = resources.getIntArray(R.array.pie_chart_colors_cleanup).toList()
        val entries = ArrayList<PieEntry>()
        // the last item holds the total against which slices are measured
        val availableSpaceTotal = items.last()
        // Drops the total so it becomes neither a slice nor a list row; the caller's copy is
        // changed, not cleanupSummaryItems.
        items.removeAt(items.size - 1)

        recyclerViewEntries.clear()
        items
            .sortedByDescending { it.fileSize }
            .forEach { file ->
                val fullValue = (file.fileSize.toFloat() / availableSpaceTotal.fileSize)

                // Items under 0.1% of the total get no slice but still get a list row, so the
                // 0.0005 example above is listed without a slice.
                if (fullValue >= 0.001) {
                    entries.add(
                        PieEntry(
                            file.fileSize.toFloat(),
                            "",
                            file.language
                        )
                    )
                }

                recyclerViewEntries.add(
                    CleanupEntry(
                        title = getReadableLanguageText(file.language),
                        size = file.humanReadableFileSize,
                        color = colors[recyclerViewEntries.size % colors.size],
                        item = file
                    )
                )
            }

        listAdapter.updateEntries(recyclerViewEntries)

        val dataSet = PieDataSet(entries, resources.getString(R.string.cleanup))
        dataSet.also {
            it.sliceSpace = resources.getDimension(R.dimen.cleanup_chart_space) /
                    resources.displayMetrics.density
            it.selectionShift = 2f
            it.valueTextSize = defaultTextSize
            it.valueTypeface = fontVerdana
            it.valueTextColor = ContextCompat.getColor(this, R.color.ak_dark_blue)
            it.colors = colors
            it.valueLinePart1OffsetPercentage = 80f
            it.valueLinePart1Length = 0.3f
            it.valueLinePart2Length = 0.4f
            it.valueLineColor = ContextCompat.getColor(this, R.color.ak_dark_gray)
            it.yValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
        }

        val pieData = PieData(dataSet)
        pieData.also {
            it.setHighlightEnabled(true)
            // With setUsePercentValues on, the shown percentages are shares of the sum of the
            // drawn slices, not of the removed total item.
            it.setValueFormatter(PercentFormatter(ui.pieChart))
            it.setValueTextSize(defaultTextSize)
            it.setValueTextColor(Color.BLACK)
            it.setValueTypeface(fontVerdana)
        }

        ui.pieChart.data = pieData
        // Clears any previous selection, whose index may point at a different slice after the data
        // has changed.
        ui.pieChart.highlightValues(null)
        ui.pieChart.invalidate()
    }

    /**
     * Marks a load in progress, shows the spinner and re-evaluates the switch, since isLoading is
     * one of its conditions.
     */
    private fun loading() {
        isLoading = true
        ui.loading.visibility = View.VISIBLE
        resetSwitchEnabledStatus()
    }

    private fun ready() {
        isLoading = false
        ui.loading.visibility = View.GONE
        resetSwitchEnabledStatus()
    }

    /**
     * Handled like ready(): the spinner hides and the switch is re-enabled if storage allows it.
     */
    private fun error() {
        isLoading = false
        ui.loading.visibility = View.GONE
        resetSwitchEnabledStatus()
    }

    /**
     * Starts whichever activity class viewModel.next last emitted, then applies a fade transition.
     */
    internal fun navigate() {
        Intent().also {
            it.setClass(applicationContext, nextActivity)
            startActivity(it)
        }

        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    @SuppressLint("StringFormatMatches")
    private fun showDeleteConfirmation(cleanupSummaryItem: CleanupSummaryItem) {
        // Ignored while loading, so slice or row taps during a refresh open no dialog.
        if (isLoading) {
            return
        }

        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setIcon(R.drawable.ic_alert_orange_24dp)

        val title = String.format(
            getString(R.string.cleanup_confirm_delete_title),
            getReadableLanguageText(cleanupSummaryItem.language)
        )
        alertBuilder.setTitle(title)
        val message = String.format(
            getString(R.string.cleanup_confirm_delete_body),
            getReadableLanguageText(cleanupSummaryItem.language),
            cleanupSummaryItem.humanReadableFileSize
        )
        alertBuilder.setMessage(message)

        // The delete runs through the view model; the highlight clears and the flag makes the
        // screen return RESULT_OK on close.
        alertBuilder.setPositiveButton(getString(R.string.cleanup_confirm_delete_ok)) { _, _ ->
            viewModel.delete(cleanupSummaryItem)
            ui.pieChart.highlightValues(null)
            hasDeletedStoredData = true
        }
        alertBuilder.setNegativeButton(getString(R.string.cleanup_confirm_delete_cancel)) { _, _ ->
            ui.pieChart.highlightValues(null)
        }
        alertBuilder.setCancelable(true)

        val dialog: AlertDialog = alertBuilder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)

        dialog.show()
    }

    /**
     * Maps a language code to its display name by comparing normalized codes against the loaded
     * languages, falls back to the raw code when none matches or the list is still empty, and uses
     * the "others" string for null.
     */
    private fun getReadableLanguageText(language: String?): String =
        if (language != null) {
            languages.find {
                it.dortevoLanguageCode == Languages.normalizeDortevoLanguageCode(
                    language
                )
            }?.name?.toString() ?: language
        } else {
            getString(R.string.downloader_manage_file_storage_others)
        }

    /**
     * Returns RESULT_OK if at least one delete was confirmed during this session, otherwise
     * RESULT_CANCELED, each with an empty Intent.
     */
    private fun onCloseSetResult() {
        if (hasDeletedStoredData) {
            setResult(RESULT_OK, Intent())
        } else {
            setResult(RESULT_CANCELED, Intent())
        }
    }

    /**
     * Views of this screen, each looked up on first access.
     */
    private class Ui(activity: CleanupActivity) {
        val loading: ProgressBar by lazy { activity.findViewById(R.id.loading) }
        val pieChart: PieChart by lazy { activity.findViewById(R.id.memoryChart) }
        val recyclerView: RecyclerView by lazy { activity.findViewById(R.id.recyclerView) }
        val useSdCardTvSwitch: MaterialSwitch by lazy { activity.findViewById(R.id.useSdCardTvSwitch) }
        val switchMask: View by lazy { activity.findViewById(R.id.switchMask) }
        val storageSelectorContainer: ConstraintLayout by lazy { activity.findViewById(R.id.storageSelectorContainer) }
        val copyProgressLayout: ConstraintLayout by lazy { activity.findViewById(R.id.copyProgressLayout) }
        val copyProgressTitleProgressBar: ProgressBar by lazy { activity.findViewById(R.id.copyProgressTitleProgressBar) }
        val copyProgressStatus: TextView by lazy { activity.findViewById(R.id.copyProgressStatus) }
    }
}
