/*
 * Builds a student group's monthly report as a series of PDF-sized Compose pages, exports them to
 * a PDF and opens that PDF. Picking a date range in DateRangeSwitcherFragment calls refreshData on
 * the view model. The view model's streams fill the cached fields, and a chartData emission
 * rebuilds every page into composeViewList. The export button later hands that same list to
 * certificateGenerate. When pdfReady delivers a path, the PDF opens in an external viewer, and
 * returning from that viewer finishes the activity. Pages are only built if attendanceData and
 * lessonChartData have already emitted before chartData arrives.
 */
package de.dortevo.university.mobile.languageapplication.ui.reports

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.FilterOptions
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.common.student.daterangeswitcher.DateRangeSwitcherFragment
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.reports.attendance.AttendanceComponent
import de.dortevo.university.mobile.languageapplication.ui.reports.attendance.AttendanceData
import de.dortevo.university.mobile.languageapplication.ui.reports.chartprogress.ChartReportComponent
import de.dortevo.university.mobile.languageapplication.ui.reports.lessonscores.LessonChartData
import de.dortevo.university.mobile.languageapplication.ui.reports.lessonscores.LessonScoresComponent
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.Student
import de.dortevo.university.mobile.languageapplication.ui.util.pdfLayoutParams
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.util.toStringTime
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import java.util.Date

class MonthlyReportActivity : BaseActivity(), DateRangeSwitcherFragment.ChartControllerCallBacks {
    /**
     * Latest values from the view model; chartData builds pages only when both of these are
     * non-null at that moment.
     */
    private var _lessonScoreData: LessonChartData? = null
    private var _attendanceData: AttendanceData? = null
    private var language: String? = null
    private var groupName: String? = null
    /**
     * Set by onDateRangeChanged before each refresh and read only to render the time span on the
     * first chart pages.
     */
    private var _startDate: Date? = null
    private var _endDate: Date? = null
    /**
     * -1 marks a missing extra; onCreate treats any value of zero or below as missing.
     */
    private var intentGroupId: Long = -1
    /**
     * Runs whatever result code the PDF viewer returns, so coming back from the viewer always
     * closes this report.
     */
    private val pdfActResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        finish()
    }

    private lateinit var dateRangeSwitcherFragment: DateRangeSwitcherFragment
    /**
     * Groups the view lookups lazily, so findViewById runs on first access, after the layout is
     * inflated; topMenu is also initialized as a teacher toolbar on that first access.
     */
    private val ui = object {
        val loadingProgressBar: ProgressBar by lazy { findViewById(R.id.loading) }
        val composeViewContainer: LinearLayout by lazy { findViewById(R.id.compose_view_container) }
        val languageSelectorContainer: ComposeView by lazy { findViewById(R.id.languageSelectorComposeView) }
        val exportToPdfButton: ExtendedFloatingActionButton by lazy { findViewById(R.id.export_to_pdf) }
        val emptyView: TextView by lazy { findViewById(R.id.no_data_available_text_view) }
        val topMenu: Toolbar by lazy { findViewById<Toolbar>(R.id.topMenu).initialize(Toolbar.Type.TEACHER) }
    }
    /**
     * Holds the report pages in the order they were added; this exact list is passed to
     * certificateGenerate and is cleared and rebuilt on every chartData emission.
     */
    private val composeViewList = mutableListOf<ComposeView>()
    private var pdfPath: String? = null
    override val layoutResource get() = R.layout.activity_monthly_report
    override val viewModelClass get() = MonthlyReportViewModel::class.java
    /**
     * Narrows the base class view model to this activity's type; lazy, so the cast happens on
     * first use.
     */
    override val viewModel: MonthlyReportViewModel by lazy { super.viewModel as MonthlyReportViewModel }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The group id is read before super.onCreate; an id of zero or below dispatches a back
        // press, but setup still continues through super.onCreate.
        intentGroupId = intent.getLongExtra("studentGroup", -1)
        if (intentGroupId <= 0) onBackPressedDispatcher.onBackPressed()
        super.onCreate(savedInstanceState)
    }

    override fun initialize() {
        super.initialize()
        // The fragment and its callback are created here; initializeUi later attaches the fragment
        // to the layout.
        dateRangeSwitcherFragment = DateRangeSwitcherFragment().initialize(showFilterButton = false)
        dateRangeSwitcherFragment.setCallback(this)
    }

    override fun initializeViewModel() {
    }

    override fun onDestroy() {
        // Detaches the callback so the fragment no longer calls into this destroyed activity.
        dateRangeSwitcherFragment.setCallback(null)
        super.onDestroy()
    }

    override fun initializeUi() {
        // Show the date range picker
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.rangePickerContainer, dateRangeSwitcherFragment)
            .commit()

        // Set date range picker to monthly
        dateRangeSwitcherFragment.setDateRange(FilterOptions.MONTHLY)

        // Back navigation controller
        ui.topMenu.controller?.let {
            // Only a TeacherMainController is configured; any other controller type leaves the
            // toolbar untouched.
            if (it !is TeacherMainController) return@let
            it.label = getString(R.string.monthly_report_title)
            it.backVisible = true
            it.profileVisible = false
            it.languageVisible = false
            it.finishOnBack = true
        }
        ui.exportToPdfButton.setOnClickListener {
            // Posts the export 100 ms later on the main looper, and passes composeViewList as it
            // stands at that time.
            Handler(Looper.getMainLooper()).postDelayed({
                viewModel.certificateGenerate(composeViewList)
            }, GENERATE_CERTIFICATE_DELAY)
        }
        // The dropdown reads dropDownState and is disabled while languages load; remember(this)
        // keeps one change lambda across recompositions.
        ui.languageSelectorContainer.setContent {
            val languageData = viewModel.dropDownState
            LanguageDropDown(modifier = Modifier.padding(16.dp, end = 16.dp), title = stringResource(R.string.teacher_spot_http_server_configuration_subject), listEnabled = !languageData.isLoading, languageList = languageData.languages, onLanguageChanged = remember(this) { { viewModel.onLanguageChanged(it) } }, selectedLanguage = languageData.language)
        }
    }

    override fun initializeListeners() {
        // Storing the path before onOpenPdf matters, because onOpenPdf reads it from the field.
        subscription(
            viewModel.pdfReady.subscribeUiThread(this) { pdfPath = it; onOpenPdf() }
        )

        subscription(
            viewModel.groupName.subscribeUiThread(this) { result ->
                groupName = result
            }
        )

        subscription(
            viewModel.language.subscribeUiThread(this) { result ->
                language = result
            }
        )

        subscription(
            viewModel.attendanceData.subscribeUiThread(this) { result ->
                _attendanceData = result
            }
        )

        subscription(
            viewModel.lessonChartData.subscribeUiThread(this) { result ->
                _lessonScoreData = result
            }
        )

        // chartData is the trigger for building pages; its list of student and score pairs feeds
        // the chart pages.
        subscription(
            viewModel.chartData.subscribeUiThread(this) { studentScoreData ->
                _attendanceData?.let { attendanceData ->
                    _lessonScoreData?.let { lessonScoreData ->
                        generatePdfDocument(attendanceData, lessonScoreData, studentScoreData)
                    }
                }
            }
        )

        // Throttled states are dropped; only "loading" and "ready" change the UI, and "loading"
        // also locks the date picker.
        subscription(
            viewModel.state.filter { !States.shallThrottle(it) }.subscribeUiThread(this) { state ->
                when (state) {
                    "loading" -> {
                        ui.composeViewContainer.visibility = View.GONE
                        ui.loadingProgressBar.visibility = View.VISIBLE
                        ui.exportToPdfButton.visibility = View.GONE
                        dateRangeSwitcherFragment.setEnabled(false)
                    }
                    "ready" -> {
                        ui.loadingProgressBar.visibility = View.GONE
                        ui.composeViewContainer.visibility = View.VISIBLE
                        // Export stays hidden when the last build produced no pages.
                        ui.exportToPdfButton.visibility = if (composeViewList.isEmpty()) View.GONE else View.VISIBLE
                        dateRangeSwitcherFragment.setEnabled(true)
                    }
                    else -> {
                        // do nothing
                    }
                }
            }
        )
    }

    /**
     * Rebuilds all report pages from scratch, chart pages first, then lesson score pages, then
     * attendance pages, adding each to the visible container and to composeViewList.
     */
    private fun generatePdfDocument(
        attendanceData: AttendanceData,
        lessonScoreData: LessonChartData,
        studentScoreData: List<Pair<Student, Float>>
    ) {
        ui.composeViewContainer.removeAllViews()
        composeViewList.clear()

        var composableReport: ComposeView

        // The first chart page holds fewer students than the following pages
        val chartPages = (studentScoreData.take(STUDENTS_PER_PAGE_CHART_FIRST_PAGE).takeIf { it.isNotEmpty() }
            ?.let { listOf<List<Pair<Student, Float>>>(it) } ?: emptyList()) + studentScoreData.drop(STUDENTS_PER_PAGE_CHART_FIRST_PAGE)
            .chunked(STUDENTS_PER_PAGE_CHART)
        // For example, 30 students give one page of 10, then 20 more chunked into pages of 16 and
        // 4, so three pages. With no students there is no chart page at all.
        chartPages.forEachIndexed { index, chartList ->
            composableReport = ComposeView(this)
            composableReport.layoutParams = resources.pdfLayoutParams()
            composableReport.setContent {
                // These fields are read when the page composes, not when it is created.
                val languageText = language ?: ""
                val datesText = "${_startDate?.toStringTime()} - ${_endDate?.toStringTime()}"
                val groupNameText = groupName ?: ""
                val isFirstPage = index == 0

                ChartReportComponent(
                    className = groupNameText,
                    language = languageText,
                    timeSpan = datesText,
                    chartDataList = chartList,
                    showIntro = isFirstPage,
                    numberOfStudents = attendanceData.attendance.size
                )
            }
            ui.composeViewContainer.addView(composableReport)
            composeViewList.add(composableReport)
        }

        // Lesson scores are paged only for 35 students or fewer. 30 lessons become pages of 14, 14
        // and 2. With 40 students no lesson page is built, and an info message names the limit
        // instead.
        if (lessonScoreData.students.size <= MAXIMUM_STUDENTS_LESSON_SCORE) {
            val lessonProgressChunks = lessonScoreData.lessonProgressList.chunked(LESSONS_PER_PAGE_LESSON_SCORE)
            for (chunk in lessonProgressChunks) {
                composableReport = ComposeView(this)
                composableReport.layoutParams = resources.pdfLayoutParams()
                composableReport.setContent {
                    LessonScoresComponent(LessonChartData(lessonScoreData.students, chunk))
                }
                ui.composeViewContainer.addView(composableReport)
                composeViewList.add(composableReport)
            }
        } else {
            with(messages.top) { info.onNext(ParameterizedMessage(R.string.lesson_scores_report_failed, arrayOf(MAXIMUM_STUDENTS_LESSON_SCORE))) }
        }

        // Each attendance page repeats all dates for up to 18 students. For example, 40 students
        // give pages of 18, 18 and 4.
        val attendanceChunks = attendanceData.attendance.chunked(STUDENTS_PER_PAGE_ATTENDANCE)
        for (chunk in attendanceChunks) {
            composableReport = ComposeView(this)
            composableReport.layoutParams = resources.pdfLayoutParams()
            composableReport.setContent {
                AttendanceComponent(AttendanceData(attendanceData.dates, chunk))
            }
            ui.composeViewContainer.addView(composableReport)
            composeViewList.add(composableReport)
        }

        // The empty text shows only when none of the three sections produced a page.
        ui.emptyView.visibility = if (composeViewList.isNotEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    private fun onOpenPdf() {
        val uri = Uri.parse(pdfPath)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // Grants the viewer read access to the PDF's URI.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            setDataAndType(uri, "application/pdf")
        }
        try {
            // Uses the result launcher, so the activity finishes when the viewer returns.
            pdfActResult.launch(intent)
        } catch (e: ActivityNotFoundException) {
            // With no PDF viewer installed, a warning is shown and the activity stays open.
            onScreenInformation.top.warning(
                ui.composeViewContainer, getString(R.string.document_pdf_viewer_not_found)
            )
        }
    }

    override fun onFilterButtonClicked() {
        // DO NOTHING
    }

    /**
     * The dates are stored before the refresh so the pages built from its results show this range.
     */
    override fun onDateRangeChanged(startDate: Date, endDate: Date) {
        _startDate = startDate
        _endDate = endDate
        viewModel.refreshData(intentGroupId, startDate, endDate)
    }

    companion object {
        /**
         * Page capacities for the PDF layout: the first chart page holds 10 students because it
         * also shows the intro, and later pages hold 16.
         */
        const val STUDENTS_PER_PAGE_CHART = 16
        const val STUDENTS_PER_PAGE_CHART_FIRST_PAGE = 10
        const val STUDENTS_PER_PAGE_ATTENDANCE = 18
        const val LESSONS_PER_PAGE_LESSON_SCORE = 14
        const val MAXIMUM_STUDENTS_LESSON_SCORE = 35
        const val GENERATE_CERTIFICATE_DELAY = 100L
    }
}
