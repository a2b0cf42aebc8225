/*
 * Shows a group of content units passed in through the "contentUnits" intent extra as a lesson
 * list, and opens the chosen unit in another activity. The extras are handed to
 * ContentUnitsGroupViewModel, whose streams then drive the screen: state events toggle the spinner
 * and trigger navigation, lesson lists fill LessonAdapter, and ping values show or hide the server
 * warning. Tapping a row calls select on the view model. navigate builds its intent from the last
 * values received on next and contentUnit, so both must have arrived before a "navigate" state.
 * Review mode, read from the intent in initialize, changes the toolbar, the list direction, the
 * close action and the extras passed on.
 */
package de.dortevo.university.mobile.languageapplication.ui.content

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnitNoFilter
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.DividerItemDecoration
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.content.list.LessonAdapter
import de.dortevo.university.mobile.languageapplication.ui.content.list.LessonData
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.m3simple.M3SimpleController

import java.io.Serializable
import java.util.concurrent.TimeUnit

/**
 * An activity that displays a list of lessons.
 */

class ContentUnitsGroupActivity : BaseActivity() {

    override val layoutResource = R.layout.activity_content_units_group
    override val viewModelClass = ContentUnitsGroupViewModel::class.java
    override val viewModel: ContentUnitsGroupViewModel by lazy { super.viewModel as ContentUnitsGroupViewModel }
    override val toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }
    override val toolbarController by lazy { super.toolbarController as M3SimpleController }

    private val ui = object {

        val listView by lazy {
            findViewById<RecyclerView>(R.id.listView)
        }
        val loading by lazy { findViewById<ProgressBar>(R.id.loading) }
        val spotServerConnectionStatusWarning by lazy {
            findViewById<TextView>(R.id.spotServerConnectionStatusWarning)
        }

    }

    /**
     * Stays null until initializeUi builds it, which is why the listeners and onNewIntent reach it
     * through safe calls.
     */
    var recyclerAdapter: LessonAdapter? = null
    private lateinit var selectedContentUnit: ContentUnit
    /**
     * Set from viewModel.next. Reading it in navigate or on "cleanRedirect" before any emission
     * throws UninitializedPropertyAccessException.
     */
    lateinit var nextActivity: Class<out AppCompatActivity>

    private var methodTitle: String? = null
    /**
     * Falls back to 0 when the "subjectId" extra is missing, and it is passed on to the next
     * screen only in review mode.
     */
    private var unPublishedSubjectId: Long = 0
    var isReviewMode = false
    private var subjectInReview = ""

    /**
     * Reads the review-mode extras. A missing subject becomes an empty string, which navigate
     * passes on unchanged.
     */
    override fun initialize() {
        isReviewMode = intent.getBooleanExtra("review_mode", false)
        subjectInReview = intent.getStringExtra("review_mode_subject") ?: ""
        unPublishedSubjectId = intent.getLongExtra("subjectId", 0)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent see the new extras instead of
        // those the activity was first started with.
        setIntent(intent)
        val contentUnits = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("contentUnits", ArrayList::class.java) as ArrayList<ContentUnit>?
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("contentUnits") as? ArrayList<ContentUnit>
        }
        // Unlike initializeViewModel, a new intent without units leaves the current list untouched
        // rather than going back. When units are present, the old rows are cleared before the view
        // model reloads them.
        contentUnits?.let {
            recyclerAdapter?.clearAll()
            viewModel.initialize(it.toList(), intent.getStringExtra("title") ?: "", isReviewMode)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun initializeViewModel() {
        val contentUnits: ArrayList<ContentUnit>? = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("contentUnits", ArrayList::class.java) as ArrayList<ContentUnit>?
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("contentUnits") as? ArrayList<ContentUnit>
        }

        // Without the unit list there is nothing to show, so the screen is left at once.
        if (contentUnits != null) {
            viewModel.initialize(contentUnits, intent.getStringExtra("title") ?: "", isReviewMode)
        } else {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // The warning is refreshed from the view model's last ping on every return to the
        // foreground, in addition to the spotPing stream in initializeListeners.
        ui.spotServerConnectionStatusWarning.visibility =
            if (PingResponses.isLost(viewModel.spotClientPing)) View.VISIBLE else View.GONE
    }

    override fun initializeUi() {
        // In review mode the list direction is fixed here from the subject under review, and the
        // subject subscription in initializeListeners then leaves it alone.
        if (isReviewMode) {
            toolbarController.unPublished = true
            toolbarController.setBadgeLanguage(subjectInReview)
            if (Languages.isRTLCourseLanguage(subjectInReview)) {
                ui.listView.layoutDirection = View.LAYOUT_DIRECTION_RTL
            } else {
                ui.listView.layoutDirection = View.LAYOUT_DIRECTION_LTR
            }
        }

        toolbarController.actionOnBack = "finish"
        toolbarController.backVisible = true
        // Close is hidden in review mode, where the close listener would only go back anyway.
        toolbarController.closeVisible = !isReviewMode

        recyclerAdapter = initRecyclerView()
    }

    override fun initializeListeners() {
        // Only throttled states pass here. throttleFirst lets the first one through and drops any
        // others within the next 500 ms, so a second "navigate" 200 ms after the first starts no
        // second activity.
        subscription(
            viewModel.state
                .filter(States::shallThrottle)
                .throttleFirst(
                    500L,
                    TimeUnit.MILLISECONDS
                )
                .subscribeUiThread(this) {
                    when(it) {
                        "navigate" -> navigate()
                        "cleanRedirect" -> startCleanRedirect(nextActivity)
                        "complete" -> onBackPressedDispatcher.onBackPressed()
                    }
                }
        )

        // Every state that is not throttled takes this path without delay, so spinner changes are
        // never dropped.
        subscription(
            viewModel.state
                .filter { !States.shallThrottle(it) }
                .subscribeUiThread(this) {
                    when(it) {
                        "ready" -> runOnUiThread { ready() }
                        "error" -> runOnUiThread { error() }
                        "loading" -> runOnUiThread { loading() }
                    }
                }
        )

        subscription(viewModel.next.subscribe {
            nextActivity = it
        })

        subscription(viewModel.title.subscribe {
            runOnUiThread {
                methodTitle = it.message
            }
        })

        subscription(viewModel.contentUnit.subscribe {
            selectedContentUnit = it
        })

        subscription(
            viewModel.subject.subscribeUiThread(this) {
                val subject = it
                // Outside review mode the direction follows the subject's language: right to left
                // for RTL course languages, left to right for all others.
                if (Languages.isRTLCourseLanguage(subject.language) && !isReviewMode) {
                    ui.listView.layoutDirection = View.LAYOUT_DIRECTION_RTL
                } else if(!isReviewMode) {
                    ui.listView.layoutDirection = View.LAYOUT_DIRECTION_LTR
                }
            }
        )

        // A full lesson list replaces the adapter's rows, while updateListObservable passes
        // changes to the existing rows.
        subscription(viewModel.lessonDataListObservable.subscribeUiThread(this) {
            recyclerAdapter?.setLessonData(it)
        })
        subscription(viewModel.updateListObservable.subscribeUiThread(this) {
            recyclerAdapter?.updateLessonData(it)
        })

        subscription(viewModel.spotPing.subscribeUiThread(this) {
            ui.spotServerConnectionStatusWarning.visibility =
                if (PingResponses.isLost(it)) View.VISIBLE else View.GONE
        })

        // In review mode, closing only goes back one screen. Otherwise the view model is asked to
        // go home.
        toolbarController.closeListener = {
            if (isReviewMode) onBackPressedDispatcher.onBackPressed() else viewModel.home()
        }

        // An error event from the top on-screen information bar asks the view model to retry
        // loading.
        subscription(onScreenInformation
            .top
            .onError
            .subscribe {
                viewModel.retry()
            }
        )
    }

    private fun initRecyclerView(): LessonAdapter {
        val onItemClickListener = object : OnItemListener<LessonData> {
            override fun onItem(item: LessonData) {
                // Only the unit id and the content status of the tapped row go to the view model.
                viewModel.select(item.contentUnitId, item.contentStatus)
            }
        }
        val recyclerViewAdapter = LessonAdapter(
            onItemClickListener
        )
        val dividerItemDecoration = DividerItemDecoration(
            divider = ContextCompat.getDrawable(this, R.drawable.layer_shape_recyclerview_divider)!!,
            skip_last = false,
            leftToRight = false
        )
        ui.listView.apply {
            layoutManager = LinearLayoutManager(this@ContentUnitsGroupActivity)
            adapter = recyclerViewAdapter
            setHasFixedSize(true)
            addItemDecoration(dividerItemDecoration)
        }
        return recyclerViewAdapter
    }

    private fun loading() {
        ui.loading.visibility = View.VISIBLE
    }

    private fun ready() {
        ui.loading.visibility = View.GONE
    }

    /**
     * Error hides the spinner in the same way as ready.
     */
    private fun error() {
        ui.loading.visibility = View.GONE
    }

    private fun navigate() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        intent.putExtra("contentUnit", selectedContentUnit)
        intent.putExtra("contentUnitId", selectedContentUnit.id as Serializable)
        if (isReviewMode) {
            intent.putExtra("review_mode", true)
            intent.putExtra("review_mode_subject", subjectInReview)
            intent.putExtra("subjectId", unPublishedSubjectId)
        }
        // A ContentUnitNoFilter whose status is anything other than "PUBLISHED" is flagged as
        // unpublished for the next screen.
        if (selectedContentUnit is ContentUnitNoFilter &&
            (selectedContentUnit as ContentUnitNoFilter).status != "PUBLISHED"
        ) {
            intent.putExtra("contentUnitUnPublished", true)
        }
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    /**
     * Subtracts from the row width the score chart, one margin, and the leading touch target with
     * its two margins. In review mode it also subtracts a further margin plus touch target. With
     * itemWidth 1000, a 200 chart, an 8 margin and a 48 target, 728 is left, or 672 in review
     * mode. The guide sits one margin to the right of the title width that findMaxTextSize
     * returns, so a 361 title gives 369.
     */
    private fun calculateScoreGuidePosition(itemWidth: Int, lessonData: List<LessonData>): Int {
        val scoreChartWidth = resources.getDimensionPixelSize(R.dimen.ak_scores_min_width)
        val contentMargin = resources.getDimensionPixelSize(R.dimen.global_spacing_xs)

        val titleTextSize = findMaxTextSize(
            lessonData,
            (itemWidth - scoreChartWidth - contentMargin - (2 * contentMargin + resources.getDimensionPixelSize(R.dimen.minTouchTargetSize)) - if (isReviewMode) {
                contentMargin + resources.getDimensionPixelSize(R.dimen.minTouchTargetSize)
            } else {
                0
            })
        )
        val scoreGuideDefaultPosition =
            titleTextSize + contentMargin

        return scoreGuideDefaultPosition
    }

    /**
     * The text is measured with the large text appearance, so the widths match titles drawn in
     * that style.
     */
    private fun findMaxTextSize(lessonData: List<LessonData>, leftSpace: Int): Int {
        val textView = TextView(this).apply {
            TextViewCompat.setTextAppearance(this, R.style.Widget_App_TextView_Large)
        }
        val textPaint = textView.paint
        // The width never falls below one touch target, so an empty list yields the smaller of the
        // touch target and leftSpace.
        var longestTextLength = resources.getDimensionPixelSize(R.dimen.minTouchTargetSize)
        val textMargins = (resources.getDimensionPixelSize(R.dimen.global_spacing_xs) * 2)

        for (lessonData in lessonData) {
            // Each title width is padded by 15 percent plus both side margins, so a 300 px title
            // with 8 px margins measures 361.
            val measuredLength = (textPaint.measureText(lessonData.title) * 1.15F).toInt() + textMargins
            if (measuredLength > longestTextLength) {
                longestTextLength = measuredLength
            }
        }
        // The result is capped at the space left, so a long title never pushes the guide past it.
        return if (longestTextLength > leftSpace) {
            leftSpace
        } else {
            longestTextLength
        }
    }

}
