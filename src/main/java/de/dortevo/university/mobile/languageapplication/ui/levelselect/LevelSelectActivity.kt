/*
 * Shows a level map of buttons over a large mountain background and lets the user pick a level;
 * the map sits either in a ZoomLayout or in a ScrollView, whichever the inflated layout provides.
 * UIObjects looks up every view once, and view-model streams then fill the map with subjects,
 * score rings, the selected-level marker, the background bitmap and the spot server connection
 * badge. The background is loaded at falling scales until one decodes without failing. A
 * Choreographer frame counter samples frames per second and, every sixth second boundary, either
 * starts the sky and cloud animators or drops to plain backgrounds through onLowMemory. The flags
 * lowEffects and lowMemory are shared by all these paths and only ever switch to true.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect

import de.dortevo.university.mobile.languageapplication.data.tools.Scores
import java.lang.ref.WeakReference
import de.dortevo.university.mobile.languageapplication.ui.common.States
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.ActivityManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.otaliastudios.zoom.ZoomApi
import com.otaliastudios.zoom.ZoomLayout

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import de.dortevo.university.mobile.languageapplication.management.DeviceTier
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.resizeKeepAspectRatio
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max

class LevelSelectActivity : BaseActivity() {

    override val layoutResource = R.layout.activity_level_select
    override val viewModelClass = LevelSelectViewModel::class.java
    /**
     * Casts the base class's view model on first access; it throws ClassCastException if that
     * instance is not a LevelSelectViewModel.
     */
    override val viewModel: LevelSelectViewModel by lazy { super.viewModel as LevelSelectViewModel }

    /* Ui */
    lateinit var ui: UIObjects

    /* Background, colors and resources */
    var backgroundResourceId = 0
    /**
     * Set by the memory check in tryToNormalizeAssetsToDevice or by a non-High device tier, and
     * never reset; while true, initializeAnimations starts nothing.
     */
    var lowEffects = false
    /**
     * Set only in onLowMemory; once true, no animations start and the frame counter stops posting
     * itself.
     */
    var lowMemory = false
    /**
     * The largest allowed zoom is always this factor times the smallest, as computed in
     * applyZoomLimits.
     */
    val zoomMultiplier = 1.8f
    /**
     * Placeholder limits that zoomToView reads until the ZoomLayout has been measured.
     */
    var zoomMinMax = Pair(1f, 1f * zoomMultiplier)

    /* Background scales tried in order until one fits into memory */
    private val backgroundScales by lazy { listOf(1f, 0.75f, 0.5f, 0.25f) }

    /* Available maps */
    var mapLevelButtons: List<Triple<Button, View, TextView>> = emptyList()

    /**
     * Only these four buttons get fixed label text in bindMap; every other button keeps the text
     * from the layout.
     */
    private val buttonLabel by lazy {
        mapOf(
            R.id.button2 to "A1",
            R.id.button4 to "A2",
            R.id.button6 to "B1",
            R.id.button10 to "B2"
        )
    }

    /**
     * Keyed by text view id, so bindMap can look a description up directly from each map entry's
     * TextView.
     */
    private val buttonDescription by lazy {
        mapOf(
            R.id.textButton1 to getString(R.string.level_select_words, 200),
            R.id.textButton2 to getString(R.string.level_select_words, 500),
            R.id.textButton3 to getString(R.string.level_select_words, 800),
            R.id.textButton4 to getString(R.string.level_select_words, 1000),
            R.id.textButton5 to getString(R.string.level_select_words, 1500),
            R.id.textButton6 to getString(R.string.level_select_words, 2000),
            R.id.textButton7 to getString(R.string.level_select_jobs),
            R.id.textButton8 to getString(R.string.level_select_words, 3000),
            R.id.textButton10 to getString(R.string.level_select_words, 4000)
        )
    }

    /**
     * Filled from viewModel.next just before redirect; calling redirect earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var nextActivity: Class<out AppCompatActivity>

    /**
     * UIObjects calls findViewById as it is constructed, so it can only be built once the layout
     * has been inflated; every later ui access needs it.
     */
    override fun initialize() {
        super.initialize()
        ui = UIObjects()
    }

    override fun initializeViewModel() {
        // From API 33 the typed overload is used; older versions use the untyped call with a safe
        // cast, so a missing or non-String extra gives null either way.
        val language = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("language", String::class.java)
        } else {
            intent.getSerializableExtra("language") as? String
        }
        // The language may be null here; the tablet flag comes from a boolean resource that can
        // differ per configuration.
        viewModel.initialize(
            language,
            resources.getBoolean(R.bool.isTablet)
        )
    }

    override fun initializeUi() {

        // Stays visible until ready or error hides it.
        ui.toolbarProgressBar.visibility = VISIBLE

        // Only phone-style layouts have a ScrollView; with a ZoomLayout this block is skipped.
        ui.scrollView?.let { scrollView ->
            scrollView.post {
                // Scrolls so the content's middle lines up with the viewport's middle, e.g. top
                // 100, height 2000 and viewport 800 give 100 + 1000 - 400 = 700.
                val y = ui.zoomLayoutContent.top + ui.zoomLayoutContent.height / 2 - scrollView.height / 2
                // The second post applies scrollY one more message-queue turn later, after the
                // sizes read above were taken.
                scrollView.post {
                    scrollView.scrollY = y
                }
            }
        }

        // Runs before the map and animations are set up, because it may turn on lowEffects.
        tryToNormalizeAssetsToDevice()
        initializeMap()
        // Sets the initial icon visibility; the colour update that follows only acts when the icon
        // is visible.
        setSpotServerConnectionStatus(viewModel.isSpotClientConnected())
        updateUISpotServerIconColor()
    }

    override fun initializeListeners() {

        /* Immediately after it becomes ready */
        viewModel.state
            .filter { it == LevelSelectUiState.Ready }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this, onNext = { ready() })
            .also { subscription(it) }

        /* Show the loading indicator while loading */
        viewModel.state
            .filter { it == LevelSelectUiState.Loading }
            .subscribeUiThread(this, onNext = { loading() })
            .also { subscription(it) }

        /* Back to the learning path once a level is selected */
        viewModel.state
            .filter { it == States.complete }
            .subscribe(LevelSelectNavigationConsumer(WeakReference(this), this))
            .also { subscription(it) }

        /* Requests to redirect to other activity */
        viewModel.next.subscribeUiThread(this, onNext = {
            nextActivity = it
            redirect()
        }).also {
            subscription(it)
        }

        /* List of levels */
        viewModel.subjects.subscribeUiThread(
            this,
            onNext = { subjects -> bindMap(subjects) })
            .also {
                subscription(it)
            }

        /* List of scores linked to levels */
        viewModel.subjectScorePairs.subscribeUiThread(
            this,
            onNext = { subjectScorePairs -> bindScores(subjectScorePairs) })
            .also { subscription(it) }

        /* The level selected on the map */
        viewModel.selectedSubject.subscribeUiThread(
            this,
            onNext = { subjectId ->
                mapLevelButtons.find { it.first.tag == subjectId }?.first.let { button ->
                    setSelectedLevel(button)
                    // The button is null when no map button carries this subject id as its tag;
                    // setSelectedLevel then hides the marker and no focusing happens.
                    button?.let { focusToView(it) }
                }
            })
            .also { subscription(it) }

        /* Update available */
        viewModel.subjectsApiDiffer.subscribeUiThread(
            this,
            onNext = { ui.toolbarSecondOptionBadge.visibility = VISIBLE })
            .also { subscription(it) }

        // Each ping event reads the view model's current spotClientPing rather than the emitted
        // value.
        viewModel.spotPing.subscribeUiThread(
            this,
            onNext = {
                if (PingResponses.isNotLost(viewModel.spotClientPing)) {
                    // Connected: the icon is shown first so the colour update below, which only
                    // touches a visible icon, takes effect.
                    setSpotServerConnectionStatus(true)
                    updateUISpotServerIconColor()
                    ui.spotServerConnectionStatusWarning.visibility = GONE
                } else {
                    // Lost: the icon is hidden, so its colour is left unchanged, and the warning
                    // text is shown instead.
                    setSpotServerConnectionStatus(false)
                    ui.spotServerConnectionStatusWarning.visibility = VISIBLE
                }
            })
            .also { subscription(it) }

        // Every new resource id reloads the background through the falling-scale attempts in
        // initializeBackground.
        viewModel.backgroundResource.subscribeUiThread(this, onNext = {
            backgroundResourceId = it

            initializeBackground()
        }).also { subscription(it) }

        // Starts frame sampling, which later decides through monitorFPS whether animations run.
        viewModel.mountainPerformance.subscribeUiThread(this, onNext = {
            startChoreographerFrameCounter()
        }).also { subscription(it) }

        // Any tier other than High turns on lowEffects; a High tier leaves the flag as it already
        // is.
        viewModel.deviceTierType.subscribeUiThread(this, onNext = {
            if (it != DeviceTier.Tier.High) {
                lowEffects = true
            }
        }).also { subscription(it) }

        // Opening the update panel also clears the badge, so it stays hidden until
        // subjectsApiDiffer emits again.
        ui.toolbarSecondOptionButton.setOnClickListener {
            ui.updateAvailablePanel.visibility = VISIBLE
            ui.toolbarSecondOptionBadge.visibility = GONE
            ui.toolbarSecondOptionBadge.text = ""
        }
        // Only the OK button asks the view model to download; cancel merely closes the panel.
        ui.updateAvailableOk.setOnClickListener {
            ui.updateAvailablePanel.visibility = GONE
            viewModel.downloads()
        }
        ui.updateAvailableCancel.setOnClickListener {
            ui.updateAvailablePanel.visibility = GONE
        }

        // Goes through the dispatcher so any registered back callbacks run before the default
        // handling.
        ui.toolbarBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }

    /**
     * Show the loading indicator
     */
    fun loading() {
        ui.loading.visibility = VISIBLE
    }

    /**
     * Hide the loading indicators
     */
    fun ready() {
        ui.loading.visibility = GONE
        ui.toolbarProgressBar.visibility = GONE
    }

    /**
     * Hide the loading indicator
     */
    fun error() {
        ui.loading.visibility = GONE
        ui.toolbarProgressBar.visibility = GONE
    }

    /**
     * Open the next activity
     */
    fun redirect() {
        // Builds an explicit intent from the class in nextActivity; this activity is not finished
        // and stays on the back stack.
        Intent().let {
            it.setClass(applicationContext, nextActivity)
            startActivity(it)
        }
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    /**
     * Switches to low effects when the device has less than about 1000 MB of memory available.
     */
    private fun tryToNormalizeAssetsToDevice() {
        // getMemoryInfo fills this object in place.
        val memInfo = ActivityManager.MemoryInfo()

        (getSystemService(ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memInfo)

        // availMem is in bytes, and dividing by 0x100000 (1 MiB) gives mebibytes; e.g. 805,306,368
        // bytes gives 768, which is below 1000 and turns on lowEffects.
        if (memInfo.availMem.toDouble() / 0x100000L < 1_000) {
            lowEffects = true
        }
    }

    /**
     * any stops at the first scale that returns true, trying 1, 0.75, 0.5 and 0.25 in order; if
     * all four fail, the mountain keeps whatever it showed before.
     */
    fun initializeBackground() {

        backgroundScales.any {

            tryToInitializeBackground(backgroundResourceId, it)
        }
    }

    /**
     * Settle background bitmap into the UI mount
     */
    private fun tryToInitializeBackground(resourceId: Int, scale: Float): Boolean {
        // Catching Throwable makes an OutOfMemoryError, or a ClassCastException when the drawable
        // is not a BitmapDrawable, count as a failed attempt so the next smaller scale is tried.
        try {
            // The full-size bitmap is decoded on every attempt; only the copy handed to the view
            // is scaled down.
            val drawable = ResourcesCompat.getDrawable(
                resources,
                resourceId,
                applicationContext.theme
            )
            (drawable as BitmapDrawable).bitmap.let {

                val bitW = it.width
                val bitH = it.height

                // At scale 1 the decoded bitmap is used as is; otherwise both sides are
                // multiplied, e.g. 4000x3000 at 0.5 becomes 2000x1500.
                if (scale == 1f) {
                    // Depending on the layout, the mountain is either an ImageView that gets the
                    // bitmap as its image, or a plain view that gets it as its background.
                    if (ui.mountain is ImageView) {
                        (ui.mountain as ImageView).setImageDrawable(
                            BitmapDrawable(
                                resources,
                                it
                            )
                        )
                    } else {
                        ui.mountain.background = (BitmapDrawable(resources, it))
                    }
                } else {
                    if (ui.mountain is ImageView) {
                        (ui.mountain as ImageView).setImageDrawable(
                            BitmapDrawable(
                                resources,
                                resizeKeepAspectRatio(
                                    it,
                                    (bitW * scale).toInt(),
                                    (bitH * scale).toInt()
                                )
                            )
                        )
                    } else {
                        ui.mountain.background =
                            BitmapDrawable(
                                resources, resizeKeepAspectRatio(
                                    it,
                                    (bitW * scale).toInt(),
                                    (bitH * scale).toInt()
                                )
                            )
                    }
                }
            }
            return true
        } catch (ex: Throwable) {
            return false
        }
    }

    /**
     * Settle the map alongside resources
     */
    private fun initializeMap() {
        // List position must match Subject.index in bindMap; there is no button9, so index 8 maps
        // to button10.
        mapLevelButtons = listOf(
            Triple(ui.button1, ui.buttonProgress1, ui.textButton1),
            Triple(ui.button2, ui.buttonProgress2, ui.textButton2),
            Triple(ui.button3, ui.buttonProgress3, ui.textButton3),
            Triple(ui.button4, ui.buttonProgress4, ui.textButton4),
            Triple(ui.button5, ui.buttonProgress5, ui.textButton5),
            Triple(ui.button6, ui.buttonProgress6, ui.textButton6),
            Triple(ui.button7, ui.buttonProgress7, ui.textButton7),
            Triple(ui.button8, ui.buttonProgress8, ui.textButton8),
            Triple(ui.button10, ui.buttonProgress10, ui.textButton10)
        )
        // Zoom limits apply only to the ZoomLayout variant.
        ui.zoomLayout?.let { layout ->

            fun applyZoomLimits() {
                val zoomWidth = layout.width
                val zoomHeight = layout.height
                val backWidth = ui.mountain.width
                val backHeight = ui.mountain.height

                // The smallest zoom is the larger of two width/height ratios between viewport and
                // background; e.g. a 1080x1920 viewport over a 2000x2000 background gives 0.5625
                // and 1.778, so the zoom range is 1.778 to 3.2.
                zoomMinMax = Pair(
                    max(((backHeight.toFloat() / zoomHeight * zoomWidth) / backWidth), ((backWidth.toFloat() / zoomWidth * zoomHeight) / backHeight)),
                    max(((backHeight.toFloat() / zoomHeight * zoomWidth) / backWidth), ((backWidth.toFloat() / zoomWidth * zoomHeight) / backHeight)) * zoomMultiplier
                )

                layout.setMaxZoom(zoomMinMax.second, ZoomApi.TYPE_ZOOM)
                layout.setMinZoom(zoomMinMax.first, ZoomApi.TYPE_ZOOM)
            }

            // Sizes are only valid after layout, so unmeasured views wait for the first global
            // layout; the listener removes itself so the limits are applied once.
            if (layout.isLaidOut) {

                applyZoomLimits()
            } else {
                layout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                    override fun onGlobalLayout() {

                        layout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                        applyZoomLimits()
                    }
                })
            }

        }
    }

    /**
     * Relies on bindMap having stored a Long subject id in the tag before this listener is
     * attached.
     */
    private val levelClickListener = View.OnClickListener {
        viewModel.selectSubject(it.tag as Long)
    }

    /**
     * Attached in bindMap to buttons that have no subject at their index.
     */
    private val levelEmptyClickListener = View.OnClickListener {
        viewModel.clickOnEmptySubject()
    }

    /**
     * Start level select animations most related animation set to the current background.
     * This uses a quite advanced techniques that consumes a lot of resources, for this reason,
     * only going to run if the device has been detected as not in a low memory state.
     */
    private fun initializeAnimations() {
        // Animations need all three gates to pass: no low memory, no low effects, and not started
        // before.
        if (!lowMemory) {
            if (!lowEffects) {
                // Prevent double initialization
                if (!animationsInitialized) {
                    // Set before starting because monitorFPS calls this every sixth second while
                    // the frame rate holds up.
                    animationsInitialized = true
                    initializeSkyAnimation()
                    initializeCloudAnimations()
                }
            }
        }
    }

    private var skyAnimator: ValueAnimator? = null
    private var backSmallCloudAnimator: ValueAnimator? = null
    private var backBigCloudAnimator: ValueAnimator? = null
    private var frontCloudAnimator: ValueAnimator? = null

    private fun initializeSkyAnimation() {

        (ui.zoomLayout ?: ui.scrollView ?: run { return }).let {

            // The colours run from 1 up to 6 and back to 1, so the RESTART repeat has no visible
            // jump.
            skyAnimator = ObjectAnimator.ofInt(
                it,
                "backgroundColor",
                ContextCompat.getColor(baseContext, R.color.ak_sky_1),
                ContextCompat.getColor(baseContext, R.color.ak_sky_2),
                ContextCompat.getColor(baseContext, R.color.ak_sky_3),
                ContextCompat.getColor(baseContext, R.color.ak_sky_4),
                ContextCompat.getColor(baseContext, R.color.ak_sky_5),
                ContextCompat.getColor(baseContext, R.color.ak_sky_6),
                ContextCompat.getColor(baseContext, R.color.ak_sky_5),
                ContextCompat.getColor(baseContext, R.color.ak_sky_4),
                ContextCompat.getColor(baseContext, R.color.ak_sky_3),
                ContextCompat.getColor(baseContext, R.color.ak_sky_2),
                ContextCompat.getColor(baseContext, R.color.ak_sky_1)
            )

            // One full sky cycle takes 600,000 ms, that is ten minutes; ArgbEvaluator blends each
            // colour channel instead of interpolating the packed int.
            skyAnimator?.duration = 600_000L
            skyAnimator?.repeatCount = ValueAnimator.INFINITE
            skyAnimator?.repeatMode = ValueAnimator.RESTART
            skyAnimator?.setEvaluator(ArgbEvaluator())
            skyAnimator?.start()
        }
    }

    private fun initializeCloudAnimations() {

        // 2. Move the back clouds from the left to the right and again - smaller
        val limit = (ui.scrollView?.width ?: resources.getDimensionPixelSize(R.dimen.level_select_map_width))
        resources.getDimensionPixelSize(R.dimen.level_select_map_height)
        // The front cloud is most transparent near this x margin, e.g. a limit of 1080 gives 540 -
        // 300 = 240.
        val midLine = limit / 2 - 300
        // The same LayoutParams object is changed in place on every animation frame.
        val backSmallCloudParams = ui.backSmallCloud.layoutParams as ConstraintLayout.LayoutParams
        // The path starts and ends at the original margin so each restart is seamless; e.g. margin
        // 100 and limit 1080 give 100, 0, 100, 200, 300, 400, 1080, 400, 300, 200, 100.
        backSmallCloudAnimator = ValueAnimator.ofInt(
            backSmallCloudParams.leftMargin,
            0,
            backSmallCloudParams.leftMargin,
            backSmallCloudParams.leftMargin * 2,
            backSmallCloudParams.leftMargin * 3,
            backSmallCloudParams.leftMargin * 4,
            limit,
            backSmallCloudParams.leftMargin * 4,
            backSmallCloudParams.leftMargin * 3,
            backSmallCloudParams.leftMargin * 2,
            backSmallCloudParams.leftMargin
        )
        backSmallCloudAnimator?.addUpdateListener { animation ->
            animation.animatedValue.let {
                backSmallCloudParams.leftMargin = it as Int
                // Changing a margin does not trigger a relayout by itself, so the cloud would not
                // move without requestLayout.
                ui.backSmallCloud.requestLayout()
            }
        }

        // Eight, seven and six minute cycles for the three clouds keep them from moving in step.
        backSmallCloudAnimator?.duration = 480_000L
        backSmallCloudAnimator?.repeatCount = ValueAnimator.INFINITE
        backSmallCloudAnimator?.repeatMode = ValueAnimator.RESTART
        backSmallCloudAnimator?.setInterpolator(LinearInterpolator())
        backSmallCloudAnimator?.start()

        // 1. Move the back clouds from the left to the right and again
        val backBigCloudParams = ui.backBigCloud.layoutParams as ConstraintLayout.LayoutParams
        // Same kind of loop as the small cloud, but it reaches the limit first and touches 0 near
        // the end.
        backBigCloudAnimator = ValueAnimator.ofInt(
            backBigCloudParams.leftMargin,
            backBigCloudParams.leftMargin * 2,
            backBigCloudParams.leftMargin * 3,
            limit,
            backBigCloudParams.leftMargin * 3,
            backBigCloudParams.leftMargin * 2,
            backBigCloudParams.leftMargin,
            0,
            backBigCloudParams.leftMargin
        )
        backBigCloudAnimator?.addUpdateListener { animation ->
            animation.animatedValue.let {
                backBigCloudParams.leftMargin = it as Int
                ui.backBigCloud.requestLayout()
            }
        }

        backBigCloudAnimator?.duration = 420_000L
        backBigCloudAnimator?.repeatCount = ValueAnimator.INFINITE
        backBigCloudAnimator?.repeatMode = ValueAnimator.RESTART
        backBigCloudAnimator?.setInterpolator(LinearInterpolator())
        backBigCloudAnimator?.start()

        // 3. Front cloud from left to right and again
        val frontCloudParams = ui.frontCloud.layoutParams as ConstraintLayout.LayoutParams
        // Halves the margin on the way to 0 before crossing to the limit, then returns to the
        // start value.
        frontCloudAnimator = ValueAnimator.ofInt(
            frontCloudParams.leftMargin,
            frontCloudParams.leftMargin / 2,
            0,
            frontCloudParams.leftMargin / 2,
            frontCloudParams.leftMargin,
            limit,
            frontCloudParams.leftMargin
        )
        frontCloudAnimator?.addUpdateListener { animation ->
            animation.animatedValue.let {

                // Alpha grows with distance from midLine and is clamped to 0.4..1; e.g. midLine
                // 240 and margin 540 give 300/750 = 0.4, while margin 1080 gives 840/750, clamped
                // to 1.
                ui.frontCloud.alpha = (abs(midLine - (it as Int)).toFloat() / 750).let {
                    return@let if (it > 1f) 1f else if (it < 0.4f) 0.4f else it
                }
                frontCloudParams.leftMargin = it
                ui.frontCloud.requestLayout()
            }
        }

        frontCloudAnimator?.duration = 360_000L
        frontCloudAnimator?.repeatCount = ValueAnimator.INFINITE
        frontCloudAnimator?.repeatMode = ValueAnimator.RESTART
        frontCloudAnimator?.setInterpolator(LinearInterpolator())
        frontCloudAnimator?.start()
    }

    fun bindMap(subjects: List<Subject>) {

        // The list index stands for the subject index looked up below.
        mapLevelButtons.forEachIndexed { index, trio ->

            trio.third.let {
                // A text view whose id is not in the map gets null, which clears its text.
                it.text = buttonDescription[it.id]
            }

            trio.first.also {

                if (buttonLabel.containsKey(it.id)) {
                    it.text = buttonLabel[it.id]
                }
            }

            // A subject matches when its index equals the button's list position; both the button
            // and its text get the id as tag and share the click listener.
            subjects.find { it.index == index }?.let {

                trio.first.also { button ->
                    button.alpha = 1f
                    button.tag = it.id
                    button.setOnClickListener(levelClickListener)
                }
                trio.third.also { text ->
                    text.tag = it.id
                    text.setOnClickListener(levelClickListener)
                }
            } ?: kotlin.run {
                // Buttons without a subject only report the click to the view model.
                trio.first.setOnClickListener(levelEmptyClickListener)
            }
        }
    }

    /**
     * Each container variant handles focusing in its own way, and only the one present in the
     * layout acts.
     */
    fun focusToView(view: Button) {

        ui.zoomLayout?.let { zoomToView(view) }
        ui.scrollView?.let { scrollToView(it, view) }
    }

    private fun zoomToView(view: Button) {
        ui.zoomLayout?.let {
            it.post {
                // Zooms to 1.2 times the minimum and pans by the negated offset that puts the
                // button's position at the viewport centre; the move is animated.
                it.moveTo(
                    zoomMinMax.first * 1.2f,
                    (ui.constraintLayout.x + view.x - (it.width / 2)) * -1,
                    ((view.y) - (it.height / 2)) * -1,
                    true
                )
            }
        }
    }

    private fun scrollToView(scrollView: ScrollView, view: View) {
        scrollView.run {
            // Centre the view vertically inside the scroll view
            (view.top - (height - view.height) / 2).let {
                post { smoothScrollTo(0, it) }
            }
        }
    }

    /**
     * A null button hides the marker and returns early; otherwise the marker is shown and moved.
     */
    fun setSelectedLevel(view: Button?) {
        (view ?: run {
            ui.selectedView.visibility = GONE
            return
        }).also {
            ui.selectedView.visibility = VISIBLE
        }

        // Small buttons get the small square marker; all others get the larger mountain marker.
        val properties = getSelectorProperties(view)

        ui.selectedView.setBackgroundResource(properties.selectorDrawable)

        // Cloning keeps every other constraint; linking all four sides to the button centres the
        // marker on it at a fixed square size.
        ConstraintSet().let {
            it.clone(ui.constraintLayout)
            it.connect(ui.selectedView.id, START, view.id, START)
            it.connect(ui.selectedView.id, END, view.id, END)
            it.connect(ui.selectedView.id, TOP, view.id, TOP)
            it.connect(ui.selectedView.id, BOTTOM, view.id, BOTTOM)
            it.constrainWidth(ui.selectedView.id, resources.getDimensionPixelSize(properties.selectorSize))
            it.constrainHeight(ui.selectedView.id, resources.getDimensionPixelSize(properties.selectorSize))
            it.applyTo(ui.constraintLayout)
        }
    }

    private fun getSelectorProperties(view: View): MapButtonData {
        // Progress view ids are listed too, so bindScores can pass a progress view and still get
        // the small or big result.
        return when (view.id) {
            R.id.button1, R.id.button3, R.id.button5, R.id.button7, R.id.button8,
            R.id.buttonProgress1, R.id.buttonProgress3, R.id.buttonProgress5, R.id.buttonProgress7, R.id.buttonProgress8 ->
                MapButtonData(R.dimen.map_new_selector_s, R.drawable.shape_rounded_square_blue_s, false)
            else ->
                MapButtonData(
                    if (resources.getBoolean(R.bool.isTablet)) R.dimen.map_tablet_mountain_selector_m else R.dimen.map_new_selector_m,
                    R.drawable.shape_rounded_square_blue_mountain_m,
                    true
                )
        }
    }

    /**
     * An unbound button has tag -1, so it only matches a score whose subjectId is -1; if several
     * scores match, the last one wins.
     */
    fun bindScores(levelScores: List<LevelScoreData>) {
        mapLevelButtons.forEach { levelButtons ->
            val levelId = (levelButtons.first.tag as? Long) ?: -1L
            levelScores.lastOrNull { it.subjectId == levelId }?.let { levelScore ->
                val isButtonBig = getSelectorProperties(levelButtons.second).isBigButton
                // An unknown colour yields 0, which makes setBackgroundResource remove the ring
                // background.
                levelButtons.second.setBackgroundResource(getProgressViewDrawable(levelScore.scoreColor, isButtonBig))
            }
        }
    }

    private fun getProgressViewDrawable(colorType: Int, isButtonBig: Boolean): Int {
        return when {
            colorType == Scores.COLOR_DARK_GREEN && isButtonBig -> R.drawable.shape_rounded_ring_dark_green_m
            colorType == Scores.COLOR_DARK_GREEN && !isButtonBig -> R.drawable.shape_rounded_ring_dark_green_s
            colorType == Scores.COLOR_LIGHT_GREEN && isButtonBig -> R.drawable.shape_rounded_ring_light_green_m
            colorType == Scores.COLOR_LIGHT_GREEN && !isButtonBig -> R.drawable.shape_rounded_ring_light_green_s
            colorType == Scores.COLOR_YELLOW && isButtonBig -> R.drawable.shape_rounded_ring_yellow_m
            colorType == Scores.COLOR_YELLOW && !isButtonBig -> R.drawable.shape_rounded_ring_yellow_s
            colorType == Scores.COLOR_LIGHT_ORANGE && isButtonBig -> R.drawable.shape_rounded_ring_light_orange_m
            colorType == Scores.COLOR_LIGHT_ORANGE && !isButtonBig -> R.drawable.shape_rounded_ring_light_orange_s
            colorType == Scores.COLOR_DARK_ORANGE && isButtonBig -> R.drawable.shape_rounded_ring_dark_orange_m
            colorType == Scores.COLOR_DARK_ORANGE && !isButtonBig -> R.drawable.shape_rounded_ring_dark_orange_s
            colorType == Scores.COLOR_RED && isButtonBig -> R.drawable.shape_rounded_ring_red_m
            colorType == Scores.COLOR_RED && !isButtonBig -> R.drawable.shape_rounded_ring_red_s
            else -> 0
        }
    }

    /**
     * Cancels all running animations and releases them.
     */
    fun destroyAnimations() {

        // Cancelling stops the update listeners from changing margins; clearing the fields lets
        // the animators be collected.
        skyAnimator?.cancel()
        backSmallCloudAnimator?.cancel()
        backBigCloudAnimator?.cancel()
        frontCloudAnimator?.cancel()

        skyAnimator = null
        backSmallCloudAnimator = null
        backBigCloudAnimator = null
        frontCloudAnimator = null
    }

    /**
     * Manually calculate a reference of frames per second of the device history and start to call frames
     */
    private var choreographerSecondsFirstPass = false
    /**
     * Frames counted so far in the current wall-clock second.
     */
    private var choreographerFramesSoFar = 0
    /**
     * Per-second frame counts, capped at 512 entries by dropping the oldest.
     */
    private var choreographerFrames = ArrayList<Int>()
    /**
     * The whole second, from elapsedRealtime, that the running count belongs to.
     */
    private var choreographerSecondsFrag = 0L
    /**
     * Counts second boundaries; monitorFPS runs at every sixth boundary.
     */
    private var choreographerReporterFlag = 0
    fun startChoreographerFrameCounter() {

        // The lambda is replaced on every start; the stable frameCallback below always calls the
        // current one.
        choreographerCallback = { timeInNanoseconds ->

            (SystemClock.elapsedRealtime().div(1_000)).also { current ->

                if (choreographerFramesSoFar == 0 || choreographerSecondsFrag != current) {

                    // The very first frame counts as a boundary but stores nothing, because no
                    // count exists yet.
                    if (choreographerSecondsFirstPass)
                        choreographerFrames.add(choreographerFramesSoFar)
                    if (choreographerFrames.size > 512)
                        choreographerFrames.removeAt(0)

                    choreographerFramesSoFar = 0
                    choreographerSecondsFrag = current
                    // The first frame's boundary is counted too, so the first report comes after
                    // five further second changes.
                    choreographerReporterFlag ++

                    if (choreographerReporterFlag >= 6) {
                        choreographerReporterFlag = 0
                        monitorFPS()
                    }
                }

                if (!choreographerSecondsFirstPass)
                    choreographerSecondsFirstPass = true
                // Choreographer frame callbacks fire only once, so the counter reposts itself each
                // frame until lowMemory is set.
                choreographerFramesSoFar ++

                if (!lowMemory) {
                    Choreographer.getInstance().postFrameCallback(choreographerFrameCallback)
                }
            }
        }
        // Posts the first frame callback to start the self-reposting loop.
        Choreographer.getInstance().postFrameCallback(choreographerFrameCallback)
    }

    /**
     * No-op by default and after stopping, so a callback that is already queued does nothing.
     */
    private var choreographerCallback: (Long) -> Unit = { }

    /**
     * One fixed callback object, so removeFrameCallback can find the same instance that was
     * posted.
     */
    private val choreographerFrameCallback = Choreographer.FrameCallback { choreographerCallback(it) }

    /**
     * Average of the recorded frames per second
     */
    private fun averageChoreographerFrameCounter(): Int {
        // Integer average that rounds down, e.g. 60, 58 and 59 give 177 / 3 = 59; an empty history
        // gives 0.
        return (if (choreographerFrames.size == 0) 0 else (choreographerFrames.sum() / choreographerFrames.size))
    }

    /**
     * When the device is in a state successful to health perform the highest estate components
     * initializeAnimations will be called, otherwise the application will run a lighter
     * presentation of the main UI components.
     */
    private fun monitorFPS() {
        // Strictly above 24; an average of exactly 24 takes the light path.
        if (averageChoreographerFrameCounter() > 24) {
            initializeAnimations()
        } else {
            // Uses the low-memory handler directly to switch to the lighter presentation.
            onLowMemory()
        }
    }

    /**
     * The method to stop the choreographer frame counter
     */
    private fun stopChoreographerFrameCounter() {
        // Removing the queued callback and blanking the lambda together stop the loop.
        Choreographer.getInstance().removeFrameCallback(choreographerFrameCallback)
        choreographerCallback = { }
    }

    /**
     * Drops the animations and switches to plain backgrounds to lighten the load on the device.
     */
    override fun onLowMemory() {
        // Replaces the background bitmap with a flat colour and clears the cloud backgrounds, then
        // sets lowMemory so animations and frame counting stay off.
        destroyAnimations()
        ui.mountain.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.ak_progress_light_green))
        ui.frontCloud.setBackgroundColor(ContextCompat.getColor(applicationContext, android.R.color.transparent))
        ui.backBigCloud.setBackgroundColor(ContextCompat.getColor(applicationContext, android.R.color.transparent))
        ui.backSmallCloud.setBackgroundColor(ContextCompat.getColor(applicationContext, android.R.color.transparent))
        lowMemory = true
        super.onLowMemory()
    }

    /**
     * Only ever set to true in initializeAnimations; nothing here resets it.
     */
    private var animationsInitialized = false

    private fun setSpotServerConnectionStatus(isConnected: Boolean) {
        // Hiding the icon also stops updateUISpotServerIconColor from changing it.
        ui.spotServerIcon.visibility = if (isConnected) VISIBLE else GONE

        val spacing = resources.getDimensionPixelSize(R.dimen.header_badge_spot_margin_center)
        val spacingEnd = resources.getDimensionPixelSize(R.dimen.header_badge_spot_margin_end)
        val parentLayout = ui.spotServerIcon.parent as ConstraintLayout
        ConstraintSet().also {
            it.clone(parentLayout)
            // Applies the end constraint and top margin every time, whether the icon is shown or
            // hidden.
            it.connect(
                ui.spotServerIcon.id,
                END,
                ui.toolbarProgressBar.id,
                START,
                spacingEnd
            ) // pull the spot icon towards progress bar
            it.setMargin(ui.spotServerIcon.id, TOP, spacing)
            it.applyTo(parentLayout)
        }
    }

    /**
     * Shows the OK badge while the last ping is not lost and the warning badge otherwise.
     */
    fun updateUISpotServerIconColor() {
        if (ui.spotServerIcon.visibility == VISIBLE) {
            ui.spotServerIcon.setImageResource(
                if (PingResponses.isNotLost(viewModel.spotClientPing))
                    R.drawable.shape_badge_spot_server_connection_ok
                else
                    R.drawable.shape_badge_spot_server_connection_warning
            )
        }
    }

    /**
     * All views are looked up at construction; a required view missing from the layout makes the
     * non-null property throw right away, while zoomLayout and scrollView are nullable because
     * each layout variant has only one of them.
     */
    inner class UIObjects {
        val activityLayout: ConstraintLayout = findViewById(R.id.activityLayout)
        val backBigCloud: View = findViewById(R.id.backBigCloud)
        val backgroundLayer: ConstraintLayout = findViewById(R.id.backgroundLayer)
        val backSmallCloud: View = findViewById(R.id.backSmallCloud)
        val button1: Button = findViewById(R.id.button1)
        val button2: Button = findViewById(R.id.button2)
        val button3: Button = findViewById(R.id.button3)
        val button4: Button = findViewById(R.id.button4)
        val button5: Button = findViewById(R.id.button5)
        val button6: Button = findViewById(R.id.button6)
        val button7: Button = findViewById(R.id.button7)
        val button8: Button = findViewById(R.id.button8)
        val button10: Button = findViewById(R.id.button10)
        val buttonProgress1: View = findViewById(R.id.buttonProgress1)
        val buttonProgress2: View = findViewById(R.id.buttonProgress2)
        val buttonProgress3: View = findViewById(R.id.buttonProgress3)
        val buttonProgress4: View = findViewById(R.id.buttonProgress4)
        val buttonProgress5: View = findViewById(R.id.buttonProgress5)
        val buttonProgress6: View = findViewById(R.id.buttonProgress6)
        val buttonProgress7: View = findViewById(R.id.buttonProgress7)
        val buttonProgress8: View = findViewById(R.id.buttonProgress8)
        val buttonProgress10: View = findViewById(R.id.buttonProgress10)
        val constraintLayout: ConstraintLayout = findViewById(R.id.constraintLayout)
        val frontCloud: View = findViewById(R.id.frontCloud)
        val loading: ProgressBar = findViewById(R.id.loading)
        val mountain: View = findViewById(R.id.mountain)
        val zoomLayoutContent: ConstraintLayout = findViewById(R.id.zoomLayoutContent)
        val selectedView: View = findViewById(R.id.selectedView)
        val textButton1: TextView = findViewById(R.id.textButton1)
        val textButton2: TextView = findViewById(R.id.textButton2)
        val textButton3: TextView = findViewById(R.id.textButton3)
        val textButton4: TextView = findViewById(R.id.textButton4)
        val textButton5: TextView = findViewById(R.id.textButton5)
        val textButton6: TextView = findViewById(R.id.textButton6)
        val textButton7: TextView = findViewById(R.id.textButton7)
        val textButton8: TextView = findViewById(R.id.textButton8)
        val textButton10: TextView = findViewById(R.id.textButton10)
        val toolbarBack: ImageButton = findViewById(R.id.toolbarBack)
        val toolbarProgressBar: ProgressBar = findViewById(R.id.toolbarProgressBar)
        val toolbarSecondOptionBadge: TextView = findViewById(R.id.toolbarSecondOptionBadge)
        val toolbarSecondOptionButton: ImageButton = findViewById(R.id.toolbarSecondOptionButton)
        val updateAvailableBody: TextView = findViewById(R.id.updateAvailableBody)
        val updateAvailableCancel: TextView = findViewById(R.id.updateAvailableCancel)
        val updateAvailableOk: TextView = findViewById(R.id.updateAvailableOk)
        val updateAvailablePanel: ConstraintLayout = findViewById(R.id.updateAvailablePanel)
        val updateAvailableTitle: TextView = findViewById(R.id.updateAvailableTitle)
        val zoomLayout: ZoomLayout? = findViewById(R.id.zoomLayout)
        val scrollView: ScrollView? = findViewById(R.id.scrollView)
        val spotServerIcon: ImageView = findViewById(R.id.topMenuSpotServerIcon)
        val spotServerConnectionStatusWarning: TextView = findViewById(R.id.spotServerConnectionStatusWarning)
    }

    override fun onDestroy() {
        // Stops the animators and the frame loop before the base class tears down.
        destroyAnimations()
        stopChoreographerFrameCounter()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the warning from the latest ping each time the activity comes back to the
        // foreground.
        ui.spotServerConnectionStatusWarning.visibility = if (PingResponses.isLost(viewModel.spotClientPing)) VISIBLE else GONE
    }
}
