/*
 * Shows one chapter of a subject that is not published yet, as a grid of content groups driven by
 * the streams of ChapterUnPublishedViewModel. initializeViewModel starts the view model from the
 * chapterId and subjectId extras. initializeListeners then subscribes to its streams: data streams
 * are cached in lateinit fields or pushed into the grid, and state strings toggle the loading,
 * ready and error views. A grid click goes to the view model, and a later "navigate" state opens
 * the next screen using the cached fields. The download controls only show a warning.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter.unpublished

import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewStub
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ChapterNoFilter
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnitNoFilter
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectNoFilter
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.chapter.grid.DisplayableItem
import de.dortevo.university.mobile.languageapplication.ui.chapter.grid.GridAdapter
import de.dortevo.university.mobile.languageapplication.ui.chapter.grid.OnContentClickListener
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.publishable.ContentUnitGroup
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.setToolbarReviewContentBadge
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import io.supercharge.shimmerlayout.ShimmerLayout
import java.io.Serializable
import java.util.concurrent.TimeUnit

class ChapterUnPublishedActivity : BaseActivity() {
    lateinit var ui: UIObjects
    lateinit var gridAdapter: GridAdapter

    /**
     * Filled by the subject stream and read for the toolbar badge language, the chapter number and
     * the review_mode_subject extra. While null, the number uses a subject index of 0 and the
     * language is an empty string.
     */
    @JvmField
    var currentSubject: SubjectNoFilter? = null
    /**
     * This field and the lateinit fields below are set only by view model streams and read in
     * navigate. The matching stream must emit before a navigation state arrives, or reading the
     * field throws.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>
    private lateinit var contentUnits: List<ContentUnit>
    private lateinit var contentUnit: ContentUnit
    private lateinit var navigateMethod: String
    private lateinit var title: ParameterizedMessage
    private lateinit var method: String
    @JvmField
    var hasTestContent = false
    @JvmField
    var skeletonView: ShimmerLayout? = null
    /**
     * Stays 0 when the extra is missing, and is forwarded unchanged to the next screen.
     */
    private var unPublishedSubjectId: Long = 0

    private var lazyIconRunnable = Runnable {

    }

    override val layoutResource: Int = R.layout.activity_chapter

    override val viewModelClass: Class<ChapterUnPublishedViewModel> = ChapterUnPublishedViewModel::class.java

    /**
     * Narrows the base view model to this screen's type, lazily so the cast runs only on first
     * use.
     */
    override val viewModel: ChapterUnPublishedViewModel by lazy {
        super.viewModel as ChapterUnPublishedViewModel
    }

    override fun onDestroy() {
        super.onDestroy()
        Handler(Looper.getMainLooper()).removeCallbacks(lazyIconRunnable)
    }

    override fun initializeViewModel() {
        // A chapterId of 0 means the extra was missing, so the screen backs out without
        // initializing the view model.
        val chapterId = intent.getLongExtra("chapterId", 0L)
        unPublishedSubjectId = intent.getLongExtra("subjectId", 0L)

        if (chapterId != 0L) {
            viewModel.initialize(chapterId, unPublishedSubjectId)
        } else {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Creates ui, which initializeUi, initializeListeners and the state handlers all dereference,
     * so this must run before them.
     */
    override fun initialize() {
        super.initialize()
        ui = UIObjects()
        gridAdapter = GridAdapter()

        ui.gridView.adapter = gridAdapter
        ui.gridView.layoutManager = GridLayoutManager(this, GridAdapter.NR_OF_COLUMNS)
        // Tells the RecyclerView that adapter changes do not alter its own size.
        ui.gridView.setHasFixedSize(true)
    }

    override fun initializeUi() {
        // Download controls are hidden for unpublished content. The start button is INVISIBLE
        // rather than GONE, so it keeps its place in the header layout.
        ui.subHeaderDownloadCancelButton.visibility = View.GONE
        ui.subHeaderDownloadStartButton.visibility = View.INVISIBLE
        ui.subHeaderDownloadProgressBar.visibility = View.GONE
        ui.subHeaderDownloadMore.visibility = View.GONE
        ui.subHeaderDownloadSuccess.visibility = View.GONE
        ui.endButton.visibility = View.GONE
        ui.endButton.setImageResource(R.drawable.ic_close_dark_blue_24dp)
        // Sets the badge with no language until the subject stream supplies one.
        setToolbarReviewContentBadge(ui.endButton, null, false)

    }

    override fun initializeListeners() {
        // Navigation states pass through throttleFirst, which delivers the first one and drops
        // others for 500 ms. Two quick taps therefore start only one activity.
        val subState = viewModel.state.filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribeUiThread(this) { state: String ->
                    when (state) {
                        "navigate" -> navigate()
                        "navigateAndFinish" -> runOnUiThread {
                            navigate()
                            finish()
                        }
                    }
                }
        subscription(subState)

        // Loading, ready and error are not throttled, so every change reaches the views. Unknown
        // state strings are ignored.
        val subNonThrottledState = viewModel.state.filter { !States.shallThrottle(it) }
                .subscribeUiThread(this) { state: String ->
                    when (state) {
                        "loading" -> runOnUiThread { loading() }
                        "ready" -> runOnUiThread { ready() }
                        "error" -> runOnUiThread { error() }
                    }
                }
        subscription((subNonThrottledState))

        // Uses all states, debounced. A state reaches the handler only after 400 ms with no newer
        // one. For example, "loading" followed by "ready" 200 ms later emits only "ready", so
        // short loads never show the skeleton.
        val subSkeleton = viewModel.state
                .debounce(400, TimeUnit.MILLISECONDS)
                .subscribeUiThread(this) { state ->
            if (state == "loading") {
                if (skeletonView == null) {
                    skeletonView = ui.loadingViewSkeleton.inflate() as ShimmerLayout
                } else {
                    skeletonView?.visibility = View.VISIBLE
                }
                skeletonView?.startShimmerAnimation()
            }
        }
        subscription(subSkeleton)

        val subNext = viewModel.next.subscribe { next: Class<out AppCompatActivity> ->
            nextActivity = next
        }
        subscription(subNext)
        val subContentUnits = viewModel.contentUnits
                .subscribe { units: List<ContentUnitNoFilter> -> contentUnits = units }
        subscription(subContentUnits)
        val subContentUnit = viewModel.contentUnit.subscribe { unit: ContentUnitNoFilter ->
            contentUnit = unit
        }
        subscription(subContentUnit)

        val subNavigateMethod = viewModel.navigateMethod.subscribe { navigate: String ->
            navigateMethod = navigate
        }
        subscription(subNavigateMethod)
        val subTitle = viewModel.title.subscribe { message: ParameterizedMessage ->
            title = message
        }
        subscription(subTitle)
        val subMethod = viewModel.method.subscribe { value: String ->
            method = value
        }
        subscription(subMethod)

        val subSubject = viewModel.subject.subscribeUiThread(this) { subject: SubjectNoFilter ->
            currentSubject = subject
            setToolbarReviewContentBadge(ui.endButton, currentSubject?.language, false)
        }
        subscription(subSubject)

        val subCurrentChapter = viewModel.currentChapter.subscribe { chapter: ChapterNoFilter ->
            runOnUiThread {
                ui.subHeaderTitle.text = chapter.title
                // Refresh-skills chapters show an icon in place of a number.
                if (chapter.section == "REFRESH_SKILLS") {
                    ui.chapterImageView.setImageResource(R.drawable.ic_refresh_skills)
                    ui.chapterImageView.visibility = View.VISIBLE
                } else {
                    // The number is subject index times 10 plus chapter index. Subject 2, chapter
                    // 3 gives "23". Before the subject arrives, the same chapter shows "3".
                    ui.chapterIndexView.text =
                            ((currentSubject?.index ?: 0) * 10 + chapter.index).toString()
                    ui.chapterIndexView.visibility = View.VISIBLE
                }
            }
        }
        subscription(subCurrentChapter)

        // Each emission replaces the grid's whole data set.
        val subCurrentGroups = viewModel.currentGroups.subscribe { list: List<DisplayableItem> ->
            runOnUiThread { gridAdapter.setGridViewData(list) }
        }
        subscription(subCurrentGroups)
        // Stores the flag for ready() and shows or hides the test tile in the grid.
        val subTestExists = viewModel.testExists.subscribeUiThread(this) { isVisible: Boolean ->
            hasTestContent = isVisible
            gridAdapter.isTestVisible(isVisible)
        }
        subscription(subTestExists)
        val subIcon = viewModel.icon.subscribe { _: Bitmap ->
            runOnUiThread {
            }
        }
        subscription((subIcon))
        // Icon bitmaps keyed by string are handed to the adapter in one map.
        val subIcons = viewModel.icons.subscribeUiThread(this) { icons: Map<String, Bitmap> ->
            gridAdapter.setBitmaps(icons)
        }
        subscription(subIcons)

        // Grid clicks only forward to the view model. Navigation follows later through the state
        // stream.
        gridAdapter.setOnClickListener(object : OnContentClickListener {
            override fun onClickContent(content: ContentUnitGroup) {
                viewModel.select(content)
            }
            override fun onClickTest() {
                viewModel.petrolMeter()
            }
            override fun onClickPersonalCoach() {}
        })

        // The toolbar back button and the end button both dispatch back and then finish this
        // screen.
        ui.toolbarBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
            finish()
        }
        ui.endButton.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
            finish()
        }
        // Start, cancel and more all show the same warning, since unpublished content cannot be
        // downloaded.
        ui.subHeaderDownloadStartButton.setOnClickListener{
            showWarningMessage(R.string.main_not_published_access_warning)
        }
        ui.subHeaderDownloadCancelButton.setOnClickListener{
            showWarningMessage(R.string.main_not_published_access_warning)
        }
        ui.subHeaderDownloadMore.setOnClickListener{
            showWarningMessage(R.string.main_not_published_access_warning)
        }

        // When the top on-screen message reports an error, loading is retried with the same
        // chapterId and subjectId extras.
        val subSingleReady = onScreenInformation.top.onError.subscribe { _: Boolean ->
            viewModel.initialize(
                    intent.getSerializableExtra("chapterId") as Long,
                    intent.getSerializableExtra("subjectId") as Long
            )
        }
        subscription(subSingleReady)
    }

    /**
     * Resolves the string resource and shows it in the top message area of the window's decor
     * view.
     */
    private fun showWarningMessage(warningStringRes: Int) {
        val warning = getString(warningStringRes)
        onScreenInformation.top.warning(decorView, warning)
    }

    fun loading() {
        ui.loading.visibility = View.VISIBLE
        // INVISIBLE keeps the container's layout space while the progress bar shows.
        ui.chapterContainer.visibility = View.INVISIBLE
    }

    fun ready() {
        ui.loading.visibility = View.GONE
        ui.chapterContainer.visibility = View.VISIBLE

        skeletonView?.stopShimmerAnimation()
        skeletonView?.visibility = View.GONE

        // Changing a ViewStub's visibility to VISIBLE inflates it. With 0 grid items and
        // hasTestContent false, the empty view appears; one item or a test hides it.
        ui.emptyChapterViewStub.visibility =
            if (ui.gridView.adapter!!.itemCount == 0 && !hasTestContent
            ) View.VISIBLE else View.GONE
    }

    /**
     * Hides the progress indicators but leaves chapterContainer as loading set it, so it can stay
     * invisible.
     */
    fun error() {
        ui.loading.visibility = View.GONE
        skeletonView?.stopShimmerAnimation()
        skeletonView?.visibility = View.GONE
    }

    /**
     * Builds an explicit intent to the class last sent by the next stream, always marking review
     * mode and passing the subject id.
     */
    fun navigate() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        intent.putExtra("contentUnitUnPublished", true)
        intent.putExtra("review_mode", true)
        val language = currentSubject?.language ?: ""
        intent.putExtra("review_mode_subject", language)
        intent.putExtra("subjectId", unPublishedSubjectId)

        // Group navigation passes the cached unit list, title text and method. Single-content
        // navigation passes only the unit id. Any other navigateMethod adds no extra data.
        if (navigateMethod == "openContentUnitsGroup") {
            intent.putExtra("contentUnits", contentUnits as Serializable)
            intent.putExtra("title", title.toString())
            intent.putExtra("method", method)
        } else if (navigateMethod == "openContent") {
            intent.putExtra("contentUnitId", contentUnit.id as Serializable)
        }
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    /**
     * Looks up every view when constructed, so it may only be created after the layout has been
     * set.
     */
    inner class UIObjects {
        val chapterContainer: ConstraintLayout = findViewById(R.id.chapterContainer)
        val chapterImageView: ImageView = findViewById(R.id.chapterImageView)
        val chapterIndexView: TextView = findViewById(R.id.chapterIndexView)
        val emptyChapterViewStub: ViewStub = findViewById(R.id.emptyChapterViewStub)
        val endButton: ImageButton = findViewById(R.id.endButton)
        val gridView: RecyclerView = findViewById(R.id.gridView)
        val loading: ProgressBar = findViewById(R.id.loading)
        val loadingViewSkeleton: ViewStub = findViewById(R.id.loadingViewSkeleton)
        val subHeaderDownloadCancelButton: ImageButton = findViewById(R.id.subHeaderDownloadCancelButton)
        val subHeaderDownloadMore: ImageButton = findViewById(R.id.subHeaderDownloadMore)
        val subHeaderDownloadProgressBar: ProgressBar = findViewById(R.id.subHeaderDownloadProgressBar)
        val subHeaderDownloadStartButton: ImageButton = findViewById(R.id.subHeaderDownloadStartButton)
        val subHeaderDownloadSuccess: ImageButton = findViewById(R.id.subHeaderDownloadSuccess)
        val subHeaderTitle: TextView = findViewById(R.id.subHeaderTitle)
        val toolbarBack: ImageButton = findViewById(R.id.toolbarBack)
    }
}
