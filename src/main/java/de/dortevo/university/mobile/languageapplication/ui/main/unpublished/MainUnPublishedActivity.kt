/*
 * Shows a subject's chapter map for content that is not yet published, and hands chapter taps to
 * the view model. initialize builds the view holder and the index maps, which initializeUi and
 * initializeListeners then use, so it must run before them. initializeListeners subscribes to the
 * view-model streams on the UI thread and stores chapters, test, audio book, refresh skills and
 * navigation ids in fields that the click handlers read later. LOADING and READY states drive a
 * preloader that shows the Lottie animation only if loading lasts past a 550 ms delay. When the
 * next stream emits, navigate builds an intent from the ids stored earlier, and
 * showUnPublishedChapters adds an overlay listing unpublished chapters plus an editor-mode switch.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.content.Intent
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.otaliastudios.zoom.ZoomLayout
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter
import de.dortevo.university.mobile.languageapplication.data.entity.ChapterNoFilter
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.setToolbarReviewContentBadge
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main.MainController
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Maybe
import java.lang.ref.WeakReference
import java.io.Serializable
import java.util.concurrent.TimeUnit

class MainUnPublishedActivity : BaseActivity() {

    override val layoutResource = R.layout.activity_main
    override val viewModelClass = MainUnPublishedViewModel::class.java
    /**
     * Casts the base class's view-model instance to this screen's type on first access.
     */
    override val viewModel: MainUnPublishedViewModel by lazy { super.viewModel as MainUnPublishedViewModel }
    override val toolbar: Toolbar by lazy { findViewById(R.id.topMenu) }
    override val toolbarController: MainController by lazy { super.toolbarController as MainController }

    /**
     * True from loading() until ready(); conditionalPreloader reads it to decide between animation
     * and map.
     */
    private var uiStateLoading = false
    /**
     * True only during the first 550 ms after loading(), so a short load never shows the Lottie
     * animation.
     */
    private var uiStateLoadingThrottled = false

    /**
     * Assigned by the next stream right before navigate runs; reading it before that first
     * emission throws UninitializedPropertyAccessException.
     */
    lateinit var nextActivity: Class<out AppCompatActivity>
    var nextContentUnitId: Long = 0
    /**
     * A non-zero value selects the chapter branch in navigate; 0 selects the content-unit branch.
     */
    var nextChapterId: Long = 0

    lateinit var ui: UIObjects
    /**
     * Keys 1 to 10 are compared with Chapter.index when a label is tapped.
     */
    lateinit var buttonsIndexed: Map<Int, TextView>
    var subject: Subject? = null
    var chapters: List<Chapter>? = null
    var test: Chapter? = null
    var audioBook: Chapter? = null
    lateinit var refreshSkillButtons: List<FrameLayout>
    /**
     * The element at position i is selected by the refresh mask at the same position in
     * refreshSkillButtons.
     */
    var refreshSkills: List<Chapter>? = null
    /**
     * Keys 1 to 10 are chapter masks, 11 is the test mask and 101 to 103 are the refresh masks.
     */
    private lateinit var masks: Map<Int, FrameLayout>
    var icons: Map<Long, Bitmap>? = null

    /**
     * A missing subjectId extra becomes 0.
     */
    override fun initializeViewModel() {
        // Subject ID
        viewModel.initialize(intent.getLongExtra("subjectId", 0L))
    }

    override fun initialize() {
        super.initialize()

        // UI
        ui = UIObjects()
        // Pairs each position number with its index label so one loop can attach all ten click
        // listeners.
        buttonsIndexed = hashMapOf(
                1 to ui.button1Index,
                2 to ui.button2Index,
                3 to ui.button3Index,
                4 to ui.button4Index,
                5 to ui.button5Index,
                6 to ui.button6Index,
                7 to ui.button7Index,
                8 to ui.button8Index,
                9 to ui.button9Index,
                10 to ui.button10Index
        )
        masks = hashMapOf(
                1 to ui.button1Mask,
                2 to ui.button2Mask,
                3 to ui.button3Mask,
                4 to ui.button4Mask,
                5 to ui.button5Mask,
                6 to ui.button6Mask,
                7 to ui.button7Mask,
                8 to ui.button8Mask,
                9 to ui.button9Mask,
                10 to ui.button10Mask,
                11 to ui.buttonTestMask,
                101 to ui.button1RefreshMask,
                102 to ui.button2RefreshMask,
                103 to ui.button3RefreshMask
        )
        // List order sets which refreshSkills element each mask selects: the first mask selects
        // element 0.
        refreshSkillButtons = listOf(
                ui.button1RefreshMask,
                ui.button2RefreshMask,
                ui.button3RefreshMask
        )
    }

    override fun initializeUi() {
        toolbarController.apply {
            backVisible = true
            coinsVisible = false
            profileVisible = false
            languageVisible = false
            // The back action is passed to the toolbar controller as the string "finish".
            actionOnBack = "finish"
        }

        // Set initial ZoomLayout zoom
        ui.zoomLayout.apply {
            // Before the first layout the view is 0 by 0, and updateZoomLayoutMinMax would divide
            // 0 by 0, giving NaN zoom limits, so the call waits for layout.
            if (!isLaidOut) {
                viewTreeObserver.addOnGlobalLayoutListener(
                        object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                // Global layout fires on every layout pass; removing the listener
                                // first makes the zoom limits be set once.
                                viewTreeObserver.removeOnGlobalLayoutListener(this)
                                updateZoomLayoutMinMax()
                            }
                        }
                )
            } else {
                updateZoomLayoutMinMax()
            }
        }

        // Setup Review content layer
        findViewById<View>(R.id.topMenuCoinWrapper)?.let { setToolbarReviewContentBadge(it) }

        // on tablet we move down main unit image(chapters configuration)
        if (resources.getBoolean(R.bool.isTablet)) {
            // Converts 230 dp to pixels, so at density 2.0 the top margin becomes 460 px.
            val param = ui.startContainer.layoutParams as ConstraintLayout.LayoutParams
            param.topMargin = (230 * resources.displayMetrics.density).toInt()
            ui.startContainer.layoutParams = param
        }
    }

    override fun initializeListeners() {

        // throttleFirst lets only the first LOADING in each 500 ms window through, so bursts call
        // loading() once instead of restarting its 550 ms timer.
        viewModel.state
                .filter { it == MainViewModelState.LOADING }
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribeUiThread(
                        activity = this,
                        onNext = { loading() }
                )
                .also { subscription(it) }

        // READY is not throttled, so every READY ends the loading state at once.
        viewModel.state
                .filter { it == MainViewModelState.READY }
                .subscribeUiThread(
                        activity = this,
                        onNext = { ready() }
                )
                .also { subscription(it) }

        viewModel.state
                .filter { it == MainViewModelState.ERROR }
                .subscribeUiThread(
                        activity = this,
                        onNext = { error() }
                )
                .also { subscription(it) }

        // navigate reads nextChapterId and nextContentUnitId as last stored, so those streams must
        // emit before this one for the intent to carry the right ids.
        viewModel.next
                .subscribeUiThread(
                        activity = this,
                        onNext = {
                            nextActivity = it
                            // Navigate to next activity
                            navigate()
                        }
                )
                .also { subscription(it) }

        viewModel.nextChapterId
                .subscribeUiThread(
                        activity = this,
                        onNext = {
                            nextChapterId = it
                        }
                )
                .also { subscription(it) }

        viewModel.nextContentUnitId
                .subscribeUiThread(
                        activity = this,
                        onNext = {
                            nextContentUnitId = it
                        }
                )
                .also { subscription(it) }

        // Unlike the other streams, subject and chapters are handed to dedicated consumer objects
        // that get a weak reference and the activity itself instead of going through
        // subscribeUiThread.
        viewModel.subject
                .subscribe(SubjectConsumer(WeakReference(this), this))
                .also { subscription(it) }

        viewModel.chapters
                .subscribe(ChaptersConsumer(WeakReference(this), this))
                .also { subscription(it) }

        // handles loading of unpublished chapters
        viewModel.unPublishedChapters
                .subscribeUiThread(
                        activity = this,
                        onNext = {
                            showUnPublishedChapters(it)
                        }
                )
                .also { subscription(it) }

        // Until this emits, test is null and a tap on the test button does nothing.
        viewModel.test
                .subscribeUiThread(
                        activity = this,
                        onNext = {
                            test = it
                        }
                )
                .also { subscription(it) }

        viewModel.audioBook
                .subscribeUiThread(
                        activity = this,
                        onNext = {
                            audioBook = it
                        }
                )
                .also { subscription(it) }

        viewModel.refreshSkills
                .subscribeUiThread(
                        activity = this,
                        onNext = {
                            refreshSkills = it
                        }
                )
                .also { subscription(it) }

        // The background image is made visible only when a bitmap arrives.
        viewModel.background
                .subscribeUiThread(
                        activity = this,
                        onNext = {
                            ui.backgroundImage.apply {
                                setImageBitmap(it)
                                visibility = View.VISIBLE
                            }
                        }
                )
                .also { subscription(it) }

        viewModel.icons
                .subscribeUiThread(
                        activity = this,
                        onNext = {
                            icons = it
                        }
                )
                .also { subscription(it) }

        // region Navigation

        ui.scoreButton.setOnClickListener { showWarningMessage(R.string.main_not_published_access_warning) }
        // The level button acts as back; the other navigation buttons only show the not-published
        // warning.
        ui.levelButton.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        ui.teacherButton.setOnClickListener { showWarningMessage(R.string.main_not_published_access_warning) }
        ui.dictionaryButton.setOnClickListener { showWarningMessage(R.string.main_not_published_access_warning) }
        ui.messagesButton.setOnClickListener { showWarningMessage(R.string.main_not_published_access_warning) }

        // endregion

        // region Chapters

        // Chapter bottom buttons
        for ((index, view) in buttonsIndexed) {
            // Selects the chapter whose index equals the map key, so tapping button3Index selects
            // the chapter with index 3; a null list or no match ignores the tap.
            view.setOnClickListener {
                chapters
                        ?.firstOrNull { it.index == index }
                        ?.let { viewModel.select(it) }
            }
        }
        ui.buttonTest.setOnClickListener {
            test?.let { viewModel.select(it) }
        }
        ui.audioBookImage.setOnClickListener {
            audioBook?.let { viewModel.select(it) }
        }
        // getOrNull ignores taps on masks beyond the list, so with two refresh skills the third
        // mask does nothing.
        refreshSkillButtons.forEachIndexed { index, mask ->
            mask.setOnClickListener {
                refreshSkills
                        ?.getOrNull(index)
                        ?.let { viewModel.select(it) }
            }
        }

        // endregion

        onScreenInformation
                .top
                .onError
                .subscribe({
                    // Retries loading with the same subjectId from the launching intent when the
                    // top information bar reports an error.
                    viewModel.initialize(intent.getLongExtra("subjectId", 0L))
                })
                .also { subscription(it) }

    }

    override val overridePendingTransition: Boolean
        get() = false

    /**
     * Each call inflates a fresh copy of the overlay into activityLayout and attaches new
     * listeners to the views it finds.
     */
    internal fun showUnPublishedChapters(unPublishedChapters: List<ChapterNoFilter>) {

        // View.inflate with a non-null root attaches the inflated layout and returns the root, so
        // this is activityLayout and the lookups below search the whole activity layout.
        val notPublishedItemList = ConstraintLayout.inflate(
            this, R.layout.layout_not_published_item_list, ui.activityLayout
        )

        var unpublishedLinearLayout: LinearLayout =
            notPublishedItemList.findViewById(R.id.unpublishedLinearLayout)

        var minimisedPinLayout: LinearLayout =
            notPublishedItemList.findViewById(R.id.minimisedPinLayout)

        var settingsPinLayout: LinearLayout =
            notPublishedItemList.findViewById(R.id.settingsPinLayout)

        var closeUnpublished: ImageView = notPublishedItemList.findViewById(R.id.closeUnpublished)
        var closeSettings: ImageView = notPublishedItemList.findViewById(R.id.closeSettings)

        // These views are looked up through the activity, which returns the first view in the
        // window with each id.
        var backModeSwitch: SwitchCompat = findViewById(R.id.backModeSwitch)
        var backModeDescription: TextView = findViewById(R.id.backModeDescription)
        var iconSettings: ImageView = findViewById(R.id.iconSettings)
        var iconSettingsExpanded: ImageView = findViewById(R.id.iconSettingsExpanded)

        var settingsExpandedLayout: ConstraintLayout = notPublishedItemList.findViewById(R.id.settingsExpandedLayout)

        // VisibleView open/close
        minimisedPinLayout.visibility = if (unPublishedChapters.isEmpty())
            View.INVISIBLE else View.VISIBLE
        settingsPinLayout.visibility = View.VISIBLE
        unpublishedLinearLayout.visibility = View.GONE
        settingsExpandedLayout.visibility = View.GONE

        // Opening the chapter list hides the settings pin and collapses the settings panel, so
        // only one panel is open at a time.
        minimisedPinLayout.setOnClickListener {
            minimisedPinLayout.visibility = View.INVISIBLE
            unpublishedLinearLayout.visibility = View.VISIBLE
            closeUnpublished.visibility = View.VISIBLE
            settingsPinLayout.visibility = View.INVISIBLE
            settingsExpandedLayout.visibility = View.GONE
        }

        settingsPinLayout.setOnClickListener {
            settingsPinLayout.visibility = View.INVISIBLE
            settingsExpandedLayout.visibility = View.VISIBLE
        }

        // Closing the list restores both pins, returning to the start state.
        closeUnpublished.setOnClickListener {
            closeUnpublished.visibility = View.GONE
            unpublishedLinearLayout.visibility = View.GONE
            minimisedPinLayout.visibility = View.VISIBLE
            settingsPinLayout.visibility = View.VISIBLE
        }

        // Closing settings brings back only the settings pin; the chapter list is untouched.
        closeSettings.setOnClickListener {
            settingsExpandedLayout.visibility = View.GONE
            settingsPinLayout.visibility = View.VISIBLE
        }

        // Each chapter inflates one row into unpublishedLinearLayout; inflate returns that parent,
        // so the new row is its last child.
        for (i in unPublishedChapters) {

            (LinearLayout.inflate(
                this, R.layout.layout_not_published_item, unpublishedLinearLayout
            ) as LinearLayout).run {

                    // The row's root view must be a TextView for this cast to succeed.
                    with(getChildAt(childCount - 1) as TextView) {
                        text = i.title
                        // QA rows get an orange background and EDITING rows a red one; any other
                        // status keeps the layout's default.
                        if (i.status == "QA") setBackgroundResource(R.drawable.shape_rectangle_white_border_on_orange)
                        else if (i.status == "EDITING") setBackgroundResource(R.drawable.shape_rectangle_white_border_on_red)

                        (layoutParams as LinearLayout.LayoutParams).bottomMargin =
                                resources.getDimensionPixelSize(de.dortevo.university.consumerkit.R.dimen.consumer_kit_global_spacing_xxs)

                        // Hands the unpublished chapter itself to the view model's select.
                        setOnClickListener { viewModel.select(i) }
                    }
                }

        }

        // editor mode switch state
        if (viewModel.isEditorModeEnabled()) {
            backModeSwitch.isChecked = true
            iconSettings.setImageResource(R.drawable.ic_baseline_settings)
            iconSettingsExpanded.setImageResource(R.drawable.ic_baseline_settings)
            backModeDescription.setText(R.string.main_unpublished_editor_mode_back_no_coins)
        } else {
            backModeSwitch.isChecked = false
            iconSettings.setImageResource(R.drawable.ic_outline_settings)
            iconSettingsExpanded.setImageResource(R.drawable.ic_outline_settings)
            backModeDescription.setText(R.string.main_unpublished_editor_mode_back_with_coins)
        }

        // Persists the new mode through the view model, then updates the description and both
        // settings icons to match.
        backModeSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.setConsumerKitEditorMode(isChecked)

            if (isChecked) {
                backModeDescription.setText(R.string.main_unpublished_editor_mode_back_no_coins)
                iconSettings.setImageResource(R.drawable.ic_baseline_settings)
                iconSettingsExpanded.setImageResource(R.drawable.ic_baseline_settings)
            } else {
                backModeDescription.setText(R.string.main_unpublished_editor_mode_back_with_coins)
                iconSettings.setImageResource(R.drawable.ic_outline_settings)
                iconSettingsExpanded.setImageResource(R.drawable.ic_outline_settings)
            }

        }

    }

    /**
     * Sets zoom limits from the view's aspect ratio; the larger side is always divided by the
     * smaller, so the minimum zoom is at least 1.
     */
    internal fun updateZoomLayoutMinMax() {
        // Portrait and landscape swap width and height, but the larger-over-smaller ratio below
        // comes out the same either way.
        val width = when (resources.configuration.orientation) {
            ORIENTATION_PORTRAIT -> ui.zoomLayout.width
            ORIENTATION_LANDSCAPE -> ui.zoomLayout.height
            else -> ui.zoomLayout.width
        }
        val height = when (resources.configuration.orientation) {
            ORIENTATION_PORTRAIT -> ui.zoomLayout.height
            ORIENTATION_LANDSCAPE -> ui.zoomLayout.width
            else -> ui.zoomLayout.height
        }
        // For a 1080 by 1920 view, minZoom is 1920 / 1080, about 1.78, and maxZoom about 3.02.
        val minZoom: Float = if (width > height) {
            width.toFloat() / height.toFloat()
        } else {
            height.toFloat() / width.toFloat()
        }
        val maxZoom = minZoom * 1.7f
        val zoom = Pair(minZoom, maxZoom)
        ui.zoomLayout.setMaxZoom(zoom.second, 0)
        ui.zoomLayout.setMinZoom(zoom.first, 0)
    }

    /**
     * Shows the progress bar and hides the map; after 550 ms, conditionalPreloader either shows
     * the animation or, if ready() already ran, reveals the map.
     */
    internal fun loading() {
        uiStateLoading = true
        uiStateLoadingThrottled = true
        ui.loading.visibility = View.VISIBLE
        ui.zoomLayout.visibility = View.INVISIBLE
        ui.lottieAnimation.visibility = View.GONE

        // delay runs on RxJava's computation scheduler, and observeOn returns the callback to the
        // main thread before it touches views.
        Maybe
                .just(true)
                .delay(550L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    uiStateLoadingThrottled = false
                    conditionalPreloader()
                }.also { subscription(it) }
    }

    /**
     * If ready() ran at 300 ms, the map shows then and the 550 ms call repeats the hide; if it
     * runs at 800 ms, the animation appears at 550 ms and is hidden at 800 ms.
     */
    private fun conditionalPreloader() {
        if (uiStateLoading && !uiStateLoadingThrottled) {
            ui.lottieAnimation.visibility = View.VISIBLE
        } else if (!uiStateLoading) {
            ui.loading.visibility = View.GONE
            ui.lottieAnimation.visibility = View.GONE
            ui.zoomLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Clears the loading flag and runs conditionalPreloader, which always hides the loaders and
     * shows the map here because uiStateLoading is false.
     */
    internal fun ready() {
        // Show main menu
        uiStateLoading = false
        conditionalPreloader()
    }

    /**
     * Only the progress bar is hidden; the map stays invisible and a visible animation stays
     * visible.
     */
    internal fun error() {
        ui.loading.visibility = View.GONE
    }

    /**
     * Starts nextActivity with no extras, using the same fade transition as navigate.
     */
    internal fun redirect() {
        val intent = Intent().apply {
            setClass(applicationContext, nextActivity)
        }

        startActivity(intent)
        overrideTransition(
            enterAnim = R.anim.fade_in,
            exitAnim = R.anim.fade_out
        )
    }

    /**
     * Both branches mark the target as unpublished content in review mode; the chapter branch
     * takes subjectId from the launching intent, while the other takes it from the loaded subject.
     */
    internal fun navigate() {
        val intent = Intent().apply {
            setClass(applicationContext, nextActivity)

            putExtra("contentUnitUnPublished", true)

            // key value pair for navigating and repeating chapters in review mode
            putExtra("review_mode", true)

            // A stored non-zero chapter id sends chapterId and subjectId instead of a content
            // unit.
            if (nextChapterId != 0L) {

                val bundle = Bundle()
                bundle.putLong("chapterId", nextChapterId)
                bundle.putLong("subjectId", this@MainUnPublishedActivity.intent.getLongExtra("subjectId", 0))
                this.putExtras(bundle)

            } else {

                // Pass Subject ID and first Content UNIT ID
                putExtra("subjectId", subject?.id ?: run { 0L })

                // key value pair for navigating and repeating contentUnit in review mode
                putExtra("review_mode_subject", subject?.language ?: run { "empty" })
                // The Long is boxed and passed as a Serializable extra.
                putExtra("contentUnitId", nextContentUnitId as Serializable)

            }
        }

        startActivity(intent)
        overrideTransition(
            enterAnim = R.anim.fade_in,
            exitAnim = R.anim.fade_out
        )
    }

    /**
     * Shows the warning text in the top information bar over the decor view.
     */
    private fun showWarningMessage(@StringRes warningStringRes: Int) {
        onScreenInformation.top.warning(decorView, getString(warningStringRes))
    }

    /**
     * Resolves every view once at construction, so each id must exist in the content view already
     * set when UIObjects is built.
     */
    inner class UIObjects {
        val activityLayout: ConstraintLayout = findViewById(R.id.activityConstraintLayout)
        val lottieAnimation: LottieAnimationView = findViewById(R.id.lottieAnimation)
        val loading: ProgressBar = findViewById(R.id.loading)
        val startContainer: ConstraintLayout = findViewById(R.id.startContainer)
        val backgroundImage: ImageView = findViewById(R.id.backgroundImage)

        val scoreButton: ImageView = findViewById(R.id.scoreButton)
        val levelButton: ImageView = findViewById(R.id.levelButton)
        val teacherButton: ImageView = findViewById(R.id.teacherButton)
        val dictionaryButton: ImageView = findViewById(R.id.dictionaryButton)
        val messagesButton: ImageView = findViewById(R.id.messagesButton)

        val zoomLayout: ZoomLayout = findViewById(R.id.zoomLayout)

        val chapterPathView: View = findViewById(R.id.chapterPathView)

        val button1Index: TextView = findViewById(R.id.button1Index)
        val button2Index: TextView = findViewById(R.id.button2Index)
        val button3Index: TextView = findViewById(R.id.button3Index)
        val button4Index: TextView = findViewById(R.id.button4Index)
        val button5Index: TextView = findViewById(R.id.button5Index)
        val button6Index: TextView = findViewById(R.id.button6Index)
        val button7Index: TextView = findViewById(R.id.button7Index)
        val button8Index: TextView = findViewById(R.id.button8Index)
        val button9Index: TextView = findViewById(R.id.button9Index)
        val button10Index: TextView = findViewById(R.id.button10Index)

        val button1Mask: FrameLayout = findViewById(R.id.button1Mask)
        val button2Mask: FrameLayout = findViewById(R.id.button2Mask)
        val button3Mask: FrameLayout = findViewById(R.id.button3Mask)
        val button4Mask: FrameLayout = findViewById(R.id.button4Mask)
        val button5Mask: FrameLayout = findViewById(R.id.button5Mask)
        val button6Mask: FrameLayout = findViewById(R.id.button6Mask)
        val button7Mask: FrameLayout = findViewById(R.id.button7Mask)
        val button8Mask: FrameLayout = findViewById(R.id.button8Mask)
        val button9Mask: FrameLayout = findViewById(R.id.button9Mask)
        val button10Mask: FrameLayout = findViewById(R.id.button10Mask)

        val buttonTest: ImageView = findViewById(R.id.buttonTest)
        val buttonTestLabel: TextView = findViewById(R.id.buttonTestLabel)
        val buttonTestMask: FrameLayout = findViewById(R.id.buttonTestMask)

        val audioBookImage: ImageView = findViewById(R.id.audioBookImage)
        val audioBookLabel: TextView = findViewById(R.id.audioBookLabel)
        val audioBookMask: FrameLayout = findViewById(R.id.audioBookMask)

        val button1RefreshMask: FrameLayout = findViewById(R.id.button1RefreshMask)
        val button2RefreshMask: FrameLayout = findViewById(R.id.button2RefreshMask)
        val button3RefreshMask: FrameLayout = findViewById(R.id.button3RefreshMask)
    }

}
