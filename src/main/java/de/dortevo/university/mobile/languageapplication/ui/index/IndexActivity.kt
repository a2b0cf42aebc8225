/*
 * Lists subjects, chapters, methods and content units in a searchable, expandable tree and opens
 * the screen for the item the user picks. The view model drives everything through streams: state
 * strings switch the loading, ready, error and fail layouts, and subjects refills the adapter.
 * Separate streams record the target class, action and selected data in lateinit fields, which
 * navigate reads once a throttled "navigate" state arrives. Typing in the search field passes the
 * query to the adapter, for highlighting, and to the view model. An empty query resets the tree.
 * setHighLightText colours matches of the query in every row title.
 */
package de.dortevo.university.mobile.languageapplication.ui.index

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import java.util.Locale
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.index.list.OnIndexClickListeners
import de.dortevo.university.mobile.languageapplication.ui.index.list.SubjectListAdapter
import de.dortevo.university.mobile.languageapplication.ui.index.list.TempViewHolder
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.ChapterData
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.ContentUnitData
import de.dortevo.university.mobile.languageapplication.ui.index.list.data.MethodData
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.util.hideSoftKeyboard
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import java.io.Serializable
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Colours the first case-insensitive match of highlightText, plus the last one when there are
 * exactly two matches. With one match or three or more, only the first is coloured. An empty
 * highlightText, or text without a match, is set unstyled, which also clears spans left on a
 * recycled view. Example: "Verb and verb" with "verb" gives the first span 0..4; the count is (13
 * - 5) / 4 = 2, so 9..13 is coloured too.
 */
fun TextView.setHighLightText(
    fulltext: String,
    highlightText: String,
    @ColorRes highlightColor: Int,
) {
    val color = ContextCompat.getColor(context, highlightColor)
    val spannable = SpannableString(fulltext)
    when {
        // The isNotEmpty check also keeps the occurrence count below from dividing by zero.
        highlightText.isNotEmpty() && fulltext.lowercase()
            .contains(highlightText.lowercase(Locale.ROOT)) -> {

            // first occurrence
            val fullTextLowerCase = fulltext.lowercase()
            val startIndexIncludeHighLight =
                fullTextLowerCase.indexOf(highlightText.lowercase(Locale.ROOT))

            val endIndex = startIndexIncludeHighLight + highlightText.length
            spannable.setSpan(
                ForegroundColorSpan(color),
                startIndexIncludeHighLight,
                endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // last occurrence when the text contains exactly two matches
            val occurrencesCount = (
                    fullTextLowerCase.length -
                            fullTextLowerCase.replace(
                                highlightText.lowercase(Locale.ROOT),
                                ""
                            ).length
                    ) / highlightText.length
            if (occurrencesCount == 2) {
                val lastIndexIncludeHighLight = fullTextLowerCase.lastIndexOf(
                    highlightText.lowercase(Locale.ROOT)
                )
                val lastEndIndex = lastIndexIncludeHighLight + highlightText.length
                spannable.setSpan(
                    ForegroundColorSpan(color),
                    lastIndexIncludeHighLight,
                    lastEndIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            text = spannable
        }
        else -> {
            text = fulltext
        }
    }
}

/**
 * Shows the searchable index tree and starts the next activity when the view model emits
 * "navigate".
 */
class IndexActivity : BaseActivity() {

    companion object {
        private const val SCROLL_EDGE_PROXIMITY_HORIZONTAL = 200
        private const val SCROLL_EDGE_PROXIMITY_VERTICAL = 200
        /**
         * Scaled in onSubjectOrChildViewsExpanded by the display density, which is raised to at
         * least 3.
         */
        private const val SCROLL_DISTANCE = 50 // is recalculated for different resolutions
        private const val SCROLL_DELAY = 100L // ms
    }

    inner class UIObjects {
        val activity: ConstraintLayout = findViewById(R.id.activity)
        val search: TextInputEditText = findViewById(R.id.search)
        val loading: ProgressBar = findViewById(R.id.loading_bar)
        val emptyView: ConstraintLayout = findViewById(R.id.empty_view)
        val recyclerView: RecyclerView = findViewById(R.id.recycler_view)
        val toolbarBack: ImageButton = findViewById(R.id.toolbarBack)
        val endButton: ImageButton = findViewById(R.id.endButton) //to position spot server warnings
        val spotServerIcon: ImageView = findViewById(R.id.topMenuSpotServerIcon) //Spot-Server icon
        val spotServerConnectionStatusWarning: TextView = findViewById(R.id.spotServerConnectionStatusWarning) //Spot-Server warning
    }

    override val layoutResource = R.layout.activity_index
    override val viewModelClass = IndexViewModel::class.java
    override val viewModel: IndexViewModel by lazy { super.viewModel as IndexViewModel }

    /**
     * Built in initialize; every handler below that touches a view goes through it.
     */
    lateinit var ui: UIObjects
    lateinit var listAdapter: SubjectListAdapter

    /**
     * Filled by view model subscriptions and read only by navigate, which throws if a field it
     * needs was never set.
     */
    private lateinit var chapterData: ChapterData
    private lateinit var contentData: ContentUnitData
    private lateinit var methodData: MethodData
    private lateinit var contentUnits: List<ContentUnit>
    private lateinit var nextActivity: Class<out AppCompatActivity>
    private lateinit var nextAction: String

    override fun initializeViewModel() {
        viewModel.initialize()
    }

    /**
     * After a rotation, drops the shared TempViewHolder state and reruns the current query so the
     * list is rebuilt for the new layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isOrientationChanged()) {
            TempViewHolder.reset()
            search(ui.search.text.toString())
        }
    }

    /**
     * Rechecks the last spot ping on return, since ping events may have arrived while the screen
     * was not in front.
     */
    override fun onResume() {
        super.onResume()
        ui.spotServerConnectionStatusWarning.visibility =
            if (PingResponses.isLost(viewModel.spotClientPing)) View.VISIBLE
            else View.GONE
    }

    /**
     * Clears the shared TempViewHolder state so it does not outlive this screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        TempViewHolder.reset()
    }

    /**
     * The adapter is attached here, before initializeListeners adds its click listener and
     * subscribes to subjects.
     */
    override fun initialize() {
        super.initialize()
        ui = UIObjects()
        listAdapter = SubjectListAdapter(this)
        ui.recyclerView.adapter = listAdapter
    }

    /**
     * Sets icon visibility first, because updateUISpotServerIconColor only changes the image of a
     * visible icon.
     */
    override fun initializeUi() {
        // List changes are applied without item animations.
        ui.recyclerView.itemAnimator = null
        setSpotServerConnectionStatus(viewModel.isSpotClientConnected)
        updateUISpotServerIconColor()
    }

    override fun initializeListeners() {

        val activity = this

        ui.toolbarBack.setOnClickListener {
            finish()
        }

        // States that pass shallThrottle go through throttleFirst, so a repeat within 500 ms is
        // dropped and a double tap opens only one screen. Of those states, only "navigate" acts
        // here.
        subscription(
            viewModel
                .state
                .filter {
                    States.shallThrottle(it)
                }.throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribeUiThread (onNext = {
                    if (it == "navigate") {
                        navigate()
                    }
                }, activity = activity)
        )

        // An error reported through the top on-screen information channel makes the view model
        // retry.
        subscription(onScreenInformation
            .top
            .onError
            .subscribe { viewModel.retry() })

        // States that are not throttled switch the visible layout; any other string is ignored.
        subscription(
            viewModel
                .state
                .filter {
                    !States.shallThrottle(it)
                }.subscribeUiThread (onNext = {
                    when(it) {
                        "loading" -> loading()
                        "ready" -> ready()
                        "error" -> error()
                        "fail" -> fail()
                    }
                }, activity = activity)
        )

        subscription(
            viewModel.subjects.subscribeUiThread (onNext = {
                listAdapter.setSubjectItems(it)
            }, activity = activity)
        )

        // These subscriptions only store values for navigate, and they run on the subscribing
        // thread, unlike the UI ones above.
        subscription(
            viewModel.next.subscribe {
                nextActivity = it
            }
        )

        subscription(
            viewModel.chapterData.subscribe {
                chapterData = it
            }
        )

        subscription(
            viewModel.methodData.subscribe {
                methodData = it
            }
        )

        subscription(
            viewModel.contentData.subscribe {
                contentData = it
            }
        )

        subscription(
            viewModel.nextAction.subscribe {
                nextAction = it
            }
        )

        subscription(
            viewModel.contentUnits.subscribe {
                contentUnits = it
            }
        )

        // Each spot ping recolours the icon and shows the warning text only when the ping counts
        // as lost.
        subscription(viewModel.spotPing.subscribeUiThread(onNext = {
                updateUISpotServerIconColor()
                ui.spotServerConnectionStatusWarning.visibility =
                    if (PingResponses.isLost(it)) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }, activity = activity)
        )

        // Searches on every keystroke. The end drawable shows a clear icon only while there is
        // text, and that drawable is what the touch listener below tests for.
        ui.search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val searchQuery = s.toString()
                search(searchQuery)
                // An empty query also resets the view model's tree, so clearing the field restores
                // the unfiltered list.
                if (searchQuery.isEmpty()) {
                    viewModel.resetTree()
                    ui.search.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_search_24,
                        0,
                        R.color.ak_transparent,
                        0
                    )
                } else {
                    ui.search.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_search_24,
                        0,
                        R.drawable.ic_clear_grey,
                        0
                    )
                }
            }
        })

        // Done reruns the search with the current text and hides the keyboard; other actions are
        // passed on by returning false.
        ui.search.setOnEditorActionListener { v, actionId, _ ->
            when(actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    val searchQuery = v.text.toString()
                    search(searchQuery)
                    ui.search.hideSoftKeyboard()
                    true
                }
                else -> false
            }
        }

        // A finger lifted over the end drawable clears the text. This fires onTextChanged with an
        // empty query, which resets the tree and the icon. The event is consumed so the field does
        // not also handle the tap.
        ui.search.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                if (motionEvent.rawX >= ui.search.right -
                        ui.search.compoundDrawables[2].bounds.width()
                ) {
                    ui.search.text?.clear()
                    return@setOnTouchListener true
                }

            }
            false
        }

        listAdapter.setOnClickListener(object : OnIndexClickListeners{

            override fun onChapterClicked(chapterData: ChapterData) {
                viewModel.selectChapter(chapterData)
            }

            override fun onMethodClicked(methodData: MethodData) {
                viewModel.selectMethod(methodData)
            }

            override fun onContentClicked(contentData: ContentUnitData) {
                viewModel.selectContentUnit(contentData)
            }

            // position holds the screen x and y of the expanded row. Only y is used: if it lies
            // within 200 px of the bottom of the screen, the list scrolls down after 100 ms so the
            // opened children come into view.
            override fun onSubjectOrChildViewsExpanded(position: IntArray) {
                val outMetrics = DisplayMetrics()
                val display = windowManager.defaultDisplay
                display.getMetrics(outMetrics)
                val orientation = resources.configuration.orientation
                // Example: density 2.0 gives max(2, 3) = 3, a scroll of 150 px; density 4.0 gives
                // 200 px.
                val scrollDistance =
                    SCROLL_DISTANCE * max(outMetrics.density.toInt(), 3)//3 for MDPI with factor 1.0

                val screenHeight = outMetrics.heightPixels
                if (position[1] + SCROLL_EDGE_PROXIMITY_VERTICAL > screenHeight) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        ui.recyclerView.smoothScrollBy(0, scrollDistance)
                    }, SCROLL_DELAY)
                }

            }

        })

    }

    /**
     * The adapter gets the query before the view model searches, so the rows that come back are
     * highlighted with the new text.
     */
    private fun search(input: String) {
            listAdapter.setCurrentSearchQuery(input)
            viewModel.search(input)
    }

    /**
     * Returns true while the root layout still has the proportions of the previous orientation,
     * for example a portrait configuration with a layout wider than it is tall. A configuration
     * that is neither portrait nor landscape returns false.
     */
    private fun isOrientationChanged(): Boolean {
        val currentOrientation = resources.configuration.orientation
        if ((currentOrientation == Configuration.ORIENTATION_PORTRAIT))
            return ui.activity.width > ui.activity.height
        else if ((currentOrientation == Configuration.ORIENTATION_LANDSCAPE))
            return ui.activity.height > ui.activity.width
        return false
    }

    /**
     * A touch that starts outside a focused EditText clears its focus and hides the keyboard. The
     * event is still passed to super, so the touched view gets it as usual.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            currentFocus?.let { view ->
                if (view is EditText) {
                    val outFocusRect = Rect()
                    view.getGlobalVisibleRect(outFocusRect)
                    if (!outFocusRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                        view.clearFocus()
                        val imeManager =
                            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imeManager.hideSoftInputFromWindow(view.windowToken, 0)
                    }
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Shows only the progress bar while data loads; the search field stays hidden until ready.
     */
    fun loading() {
        ui.loading.visibility = View.VISIBLE
        ui.emptyView.visibility = View.GONE
        ui.search.visibility = View.GONE
    }

    fun ready() {
        ui.loading.visibility = View.GONE
        ui.emptyView.visibility = View.GONE
        ui.search.visibility = View.VISIBLE
    }

    fun error() {
        ui.search.visibility = View.GONE
        ui.loading.visibility = View.GONE
        ui.emptyView.visibility = View.VISIBLE
    }

    /**
     * Only hides the progress bar and leaves the other views as they were.
     */
    fun fail() {
        ui.loading.visibility = View.GONE
    }

    /**
     * Builds the intent from the fields set by the view model streams, so the matching data must
     * have arrived before "navigate". An unknown action starts the activity with no extras.
     */
    fun navigate() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        when (nextAction) {
            "NEXT_ACTION_METHOD" -> {
                // Navigate to method.
                intent.putExtra("contentUnits", contentUnits as Serializable)
                intent.putExtra("title", ParameterizedMessage(methodData.title).toString())
                intent.putExtra("method", methodData.title as Serializable)
            }
            "NEXT_ACTION_CONTENT" -> intent.putExtra("contentUnitId", contentData.id as Serializable)
            "NEXT_ACTION_CHAPTER" -> intent.putExtra("chapterId", chapterData.id as Serializable)
        }
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    /**
     * Hides the icon when not connected. When shown, it sits to the start of endButton with the
     * end margin and gets the top margin from the centre dimension, applied through a cloned
     * ConstraintSet.
     */
    private fun setSpotServerConnectionStatus(isConnected: Boolean) {
        ui.spotServerIcon.visibility = if (isConnected) View.VISIBLE else View.GONE
        val chipMargin = resources.getDimensionPixelSize(R.dimen.header_badge_spot_margin_center)
        val iconMargin = resources.getDimensionPixelSize(R.dimen.header_badge_spot_margin_end)
        val constraintLayout = ui.spotServerIcon.parent as ConstraintLayout
        ConstraintSet().apply {
            clone(constraintLayout)
            connect(ui.spotServerIcon.id, ConstraintSet.END, ui.endButton.id, ConstraintSet.START, iconMargin)
            setMargin(ui.spotServerIcon.id, ConstraintSet.TOP, chipMargin)
            applyTo(constraintLayout)
        }
    }

    /**
     * Ok or warning badge, chosen from the last spot ping; a hidden icon is left unchanged.
     */
    fun updateUISpotServerIconColor() {
        if (ui.spotServerIcon?.visibility == View.VISIBLE) {
            ui.spotServerIcon?.setImageResource(
                if (PingResponses.isNotLost(viewModel.spotClientPing))
                    R.drawable.shape_badge_spot_server_connection_ok
                else
                    R.drawable.shape_badge_spot_server_connection_warning
            )
        }
    }

}
