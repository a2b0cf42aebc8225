/*
 * Shows a chapter map inside a pannable, zoomable ZoomLayout over a background image, with a
 * navigation drawer, toolbar and bottom bar, and drives it from MainViewModel streams.
 * initialize() builds UIObjects and the index-keyed maps of chapter buttons, selection masks and
 * progress views, and every later step depends on them. initializeListeners() copies view-model
 * values into fields such as nextActivity, nextChapterId and redirectParameters, and turns state
 * events into loading, ready, error, redirect or navigation handling that reads those fields. Zoom
 * limits come from the layout's aspect ratio and are recomputed after rotation. On phones a tap on
 * the background hides or shows the toolbar and side and bottom bars through a debounced subject,
 * and a timer started in onResume and stopped in onPause brings them back while the map is idle.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.navigation.NavigationView
import com.otaliastudios.zoom.ZoomEngine
import com.otaliastudios.zoom.ZoomLayout
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.Settings
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import de.dortevo.university.mobile.languageapplication.data.tools.Scores
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.consumer.ConsumerKitWrapperActivity
import de.dortevo.university.mobile.languageapplication.ui.diploma.student.StudentDiplomasActivity
import de.dortevo.university.mobile.languageapplication.ui.diploma.student.StudentDiplomasActivity.Companion.setSubjectId
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.resizeKeepAspectRatio
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.util.watchLayoutOnce
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main.MainController
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.lang.ref.WeakReference
import java.io.Serializable
import java.util.HashMap
import java.util.concurrent.TimeUnit

class MainActivity : BaseActivity() {

    /**
     * Target of the next redirect, navigation or clean redirect, set from viewModel.next; being
     * lateinit, it must receive a value before any of those state events is handled, or the read
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var nextActivity: Class<out AppCompatActivity>
    /**
     * Extras for redirect() and the url for externalLink(); both replace it with an empty map
     * after reading so values never carry over into a later launch.
     */
    internal var redirectParameters: Map<String, Serializable> = HashMap()

    /**
     * 0L means no chapter id; navigate() then sends nextContentUnitId instead, and
     * navigateWithResult() likewise treats a 0L content unit id as absent.
     */
    internal var nextChapterId: Long = 0L
    internal var nextContentUnitId: Long = 0L

    override val layoutResource = R.layout.activity_main_drawer
    override val viewModelClass = MainViewModel::class.java
    override val viewModel: MainViewModel by lazy { super.viewModel as MainViewModel }
    override val toolbar: Toolbar by lazy { findViewById(R.id.topMenu) }
    public override val toolbarController: MainController by lazy { super.toolbarController as MainController }

    private var mapConfigurationDisposable: Disposable? = null

    private val handler = Handler(Looper.getMainLooper())

    internal var subject: Subject? = null

    internal lateinit var ui: UIObjects

    /**
     * First is the smallest zoom (long side over short side of the zoom layout), second is that
     * value times zoomMultiplier; it stays unset until the layout has a size, and zoomToView
     * checks isInitialized.
     */
    private lateinit var zoomMinMax: Pair<Float, Float>
    /**
     * Also reused by tryToLoadBackground to size the second, reduced background attempt.
     */
    private val zoomMultiplier: Float = 1.7F

    /**
     * Becomes true once the avatar bitmap has been put on the selection decoration.
     */
    internal var avatarDrawn: Boolean = false

    /**
     * Keys 1 to 10 match Chapter.index, which is how a tapped button finds its chapter and how
     * bindScores finds a progress view's chapter.
     */
    internal lateinit var buttonsIndexed: Map<Int, TextView>
    /**
     * Keys 1 to 10 are chapter indices, 11 the test mask and 101 to 103 the refresh masks; a
     * chapter whose index has no key gives null, which hides the selector and skips the zoom.
     */
    internal lateinit var masks: Map<Int, FrameLayout>
    private lateinit var progresses: Map<Int, View>

    internal lateinit var refreshSkillButtons: List<FrameLayout>

    /**
     * Id of the TextView that is the first child of the mask most recently passed to
     * setSelectedLevel.
     */
    internal var buttonWithAvatarId: Int = 0

    internal var chapters: List<Chapter>? = null

    internal var refreshSkills: List<Chapter>? = null
    internal var audioBook: Chapter? = null

    internal var latestChapter: Chapter? = null

    internal var test: Chapter? = null

    /**
     * Remembered by zoomToView so rotation and the five-second autofocus can re-centre on the same
     * view.
     */
    internal var lastZoomedView: View? = null

    /**
     * Whether the toolbar and bars are currently shown; it changes only when the debounced subject
     * delivers, not when a tap is made.
     */
    internal var controllerButtonsVisibilityState = true

    /**
     * Every show/hide request goes through this subject so the 400 ms debounce in
     * initializeListeners merges bursts into a single animation.
     */
    internal val controllerButtonsVisibilitySubject by lazy { PublishSubject.create<Boolean>() }

    private var disposableControllerButtonSubject: Disposable? = null

    internal val chapterTooltip by lazy { ChapterTooltip() }

    /**
     * Written by zoomLayoutEngineListener: false while the zoom engine is updating its matrix,
     * true once it reports idle; the auto-show timer only fires while it is true.
     */
    internal var isZoomIdle = true

    /**
     * uiStateLoading tracks whether a load is in progress; uiStateLoadingThrottled stays true for
     * the first 550 ms of a load so the Lottie animation appears only for loads that last longer.
     */
    private var uiStateLoading: Boolean = false
    private var uiStateLoadingThrottled: Boolean = false

    private var autofocusLastChapterDisposable: Disposable? = null

    internal var icons: Map<Long, Bitmap>? = null

    /**
     * Passed to viewModel.startAppUpdate from both update dialogs; its callback reads the result
     * code and does nothing else with it.
     */
    private val activityResultLauncher: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(
            ActivityResultContracts
                .StartIntentSenderForResult()
        ) { result ->
            result.resultCode
        }

    /**
     * Registered in a property initializer, so it exists when the activity is constructed, before
     * it is started as registerForActivityResult requires; any result other than RESULT_OK,
     * including a cancel, is ignored.
     */
    private var levelTestActivityResult =
        registerForActivityResult(
            ActivityResultContracts
                .StartActivityForResult()
        ) { result ->
            if (result.resultCode != AppCompatActivity.RESULT_OK) return@registerForActivityResult

            // A level test that ends with showDiploma set opens the diploma and skips level
            // selection; without the extra the user goes back to choosing a level.
            if (result.data?.getBooleanExtra("showDiploma", false) == true) {
                viewModel.showLevelTestDiploma()
                return@registerForActivityResult
            }
            viewModel.selectLevel()
        }

    /**
     * Started by navigateWithResult for StudentDiplomasActivity; only RESULT_OK leads back to
     * level selection.
     */
    private var levelTestDiplomaActivityResult =
        registerForActivityResult(
            ActivityResultContracts
                .StartActivityForResult()
        ) { result ->
            if (result.resultCode != AppCompatActivity.RESULT_OK) return@registerForActivityResult
            viewModel.selectLevel()
        }

    /**
     * ui and progresses are lateinit and set in initialize(), so this needs initialize() to have
     * run before the first resume.
     */
    override fun onResume() {
        super.onResume()

        // Resets every chapter progress view to the drawable for colour type 0 until bindScores
        // applies real scores; if no Scores colour equals 0, getProgressViewDrawable returns 0 and
        // the background is removed.
        progresses.forEach {
            val resource = it.value
            resource.setBackgroundResource(getProgressViewDrawable(0, resource.id == R.id.buttonProgressTest))
        }
        // Shows the stored ping result at once, before the spotPing stream sends a new value.
        ui.spotServerConnectionStatusWarning.visibility =
            if (PingResponses.isLost(viewModel.spotClientPing)) View.VISIBLE else View.GONE

        viewModel.fetchLatestChapter()
        viewModel.populateChapterTestScores()
        viewModel.fetchUserAvatar()
        viewModel.fetchUserVirtualMoney()

        // Paired with controllerButtonsDispose in onPause, so the auto-show timer and the zoom
        // listener only run while the activity is resumed.
        controllerButtonsSubscribe()
    }

    /**
     * Returns true once the zoom layout's longer side matches the current orientation; in
     * landscape a 1920x1080 layout gives true, while a layout still measured 1080x1920 gives
     * false.
     */
    private fun isZoomLayoutOrientationChanged(): Boolean {

        val configuration = resources.configuration
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return ui.zoomLayout.width > ui.zoomLayout.height
        }
        return ui.zoomLayout.height > ui.zoomLayout.width
    }

    /**
     * Layout dimensions still hold the old orientation when this is called, so zoom limits are
     * recomputed only after polling shows the new size.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Cancels a poll still running from an earlier rotation so two polls never both reset the
        // zoom.
        mapConfigurationDisposable?.dispose()

        // Wait until the zoom layout has been laid out in the new orientation
        mapConfigurationDisposable = Observable.just(true)
            .delay(100, TimeUnit.MILLISECONDS)
            .repeatUntil { isZoomLayoutOrientationChanged() }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete {
                // Runs only when the repeat completes, that is after
                // isZoomLayoutOrientationChanged returned true, so the ratio uses the new
                // dimensions.
                updateZoomLayoutMinMax()
                // Jumps without animation to the view last centred so the map keeps its focus
                // after rotation; nothing moves if no view was zoomed yet.
                zoomToView(lastZoomedView, false)
            }
            .subscribe()
        mapConfigurationDisposable!!.subscription()
    }

    /**
     * Stops the auto-show timer and zoom listener, and closes the chapter tooltip so it is not
     * left open over another screen.
     */
    override fun onPause() {
        super.onPause()
        controllerButtonsDispose()
        chapterTooltip.close()
    }

    /**
     * Back first closes an open drawer; only with the drawer closed does it finish the activity.
     */
    private fun onBackPressedAction() {
        if (ui.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            ui.drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            finish()
        }
    }

    /**
     * The view model is initialized before offline progress sync is requested.
     */
    override fun initializeViewModel() {
        viewModel.initialize()
        viewModel.syncOfflineProgress()
    }

    /**
     * Must run before initializeUi, initializeListeners and onResume, since they all read ui and
     * the maps built here.
     */
    override fun initialize() {
        super.initialize()

        // UIObjects looks up all views when it is built, so it is created here, after the base
        // initialization, instead of as a field initializer.
        ui = UIObjects()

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

        // One map for every selectable area so a chapter index from the view model (1 to 11, or
        // 101 to 103) leads straight to the view the selector and zoom should target.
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

        progresses = hashMapOf(
            1 to ui.buttonProgress1,
            2 to ui.buttonProgress2,
            3 to ui.buttonProgress3,
            4 to ui.buttonProgress4,
            5 to ui.buttonProgress5,
            6 to ui.buttonProgress6,
            7 to ui.buttonProgress7,
            8 to ui.buttonProgress8,
            9 to ui.buttonProgress9,
            10 to ui.buttonProgress10
        )

        // List position matters: the button at position i selects refreshSkills[i] in
        // initializeListeners.
        refreshSkillButtons = listOf(
            ui.button1RefreshMask,
            ui.button2RefreshMask,
            ui.button3RefreshMask
        )
    }

    /**
     * The toolbar shows coins, profile and language controls but no back button on this screen.
     */
    override fun initializeUi() {
        val toolbar = toolbarController
        toolbar.backVisible = false
        toolbar.coinsVisible = true
        toolbar.profileVisible = true
        toolbar.languageVisible = true

        // Width and height are 0 before the first layout pass, which would make the zoom ratio
        // 0/0, so the computation waits for layout when needed.
        val zoomLayout = ui.zoomLayout
        if (zoomLayout.isLaidOut) {
            updateZoomLayoutMinMax()
        } else {
            zoomLayout.watchLayoutOnce { updateZoomLayoutMinMax() }
        }
    }

    override fun initializeListeners() {
        // throttleFirst lets the first loading, ready or error state through and drops the others
        // for 500 ms; loading() is called only from this subscription.
        viewModel.state
            .filter { it.isLoading() || it.isReady() || it.isError() }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) {
                if (it.isLoading()) loading()
                if (it.isReady()) ready()
                if (it.isError()) error()
            }.subscription()

        viewModel.state
            .filter { it.isRedirect() || it.isCleanRedirect() || it.isNavigate() || it.isNavigateWithResult() || it.isReady() || it.isError() || it.isExternal() }
            .subscribeUiThread(this) {
                // A ready or error within 500 ms of loading is dropped by the throttle above; both are handled here.
                if (it.isReady()) ready()
                if (it.isError()) error()
                if (it.isRedirect()) redirect()
                if (it.isCleanRedirect()) startCleanRedirect(nextActivity)
                if (it.isNavigate()) navigate()
                if (it.isNavigateWithResult()) navigateWithResult()
                if (it.isExternal()) externalLink()
            }.subscription()

        // These values are cached so the handlers for later state events (redirect, navigate,
        // externalLink) can read them.
        viewModel.next.subscribeUiThread(this) { nextActivity = it }.subscription()
        viewModel.nextChapterId.subscribeUiThread(this) { nextChapterId = it }.subscription()
        viewModel.nextContentUnitId.subscribeUiThread(this) { nextContentUnitId = it }.subscription()
        viewModel.redirectParameters.subscribeUiThread(this) { redirectParameters = it }.subscription()

        // The bitmap is placed on the decoration above the selected chapter, which
        // setSelectedLevel moves and sizes.
        viewModel.avatar.subscribeUiThread(this) {
            ui.selectedViewAvatarDecoration.setImageBitmap(it)
            avatarDrawn = true
        }.subscription()
        // Subject and chapter lists are handed to consumer objects that hold the activity only
        // through a WeakReference.
        viewModel.subject.subscribe(SubjectConsumer(WeakReference(this), this)).subscription()
        viewModel.chapters.subscribe(ChaptersConsumer(WeakReference(this), this)).subscription()
        // Each latest chapter moves the selector onto its mask and centres the map on it, then
        // restarts the five-second check that re-centres if no chapter ends up visible.
        viewModel.chapter.subscribeUiThread(this) {
            latestChapter = it
            setSelectedLevel(masks[it.index])
            zoomToView(masks[it.index])
            triggerAutofocusZoomLayout()
        }.subscription()
        viewModel.test.subscribeUiThread(this) { this.test = it }.subscription()
        viewModel.audioBook.subscribeUiThread(this) { this.audioBook = it }.subscription()
        viewModel.refreshSkills.subscribeUiThread(this) { this.refreshSkills = it }.subscription()
        viewModel.background.subscribeUiThread(this) { tryToLoadBackground(it) }.subscription()
        viewModel.icons.subscribeUiThread(this) { this.icons = it }.subscription()
        viewModel.crashReportAccepted.subscribeUiThread(this) { }.subscription()
        viewModel.applicationUpdateAvailable.subscribeUiThread(this) { showOneMonthUpdateDialog() }.subscription()

        viewModel.subjectLanguage.subscribeUiThread(this) { }.subscription()
        // Scores are matched to buttons by chapter id in bindScores; until chapters arrive the ten
        // chapter progress views are left unchanged.
        viewModel.chapterScorePairs.subscribeUiThread(this) { bindScores(it) }.subscription()

        // The badge is shown only for a positive count; zero or less hides it and clears its text.
        viewModel.unreadMessages.subscribeUiThread(this) { messages: Int ->
            if (messages > 0) {
                ui.messageBadgeView.text = messages.toString();
                ui.messageBadgeView.visibility = View.VISIBLE;
            } else {
                ui.messageBadgeView.visibility = View.GONE;
                ui.messageBadgeView.text = "";
            }
        }.subscription()

        // These streams use plain subscribe, so each change to the drawer menu is posted to the
        // main thread with runOnUiThread.
        viewModel.canGoToDownloads.subscribe {
            runOnUiThread {
                ui.navigationView.menu.findItem(R.id.mainDrawerDownloads).isVisible = it
            }
        }.subscription()

        viewModel.canGoToTeacherMode.subscribe {
            runOnUiThread {
                ui.navigationView.menu.findItem(R.id.mainDrawerTeacherMode).isVisible = it
            }
        }.subscription()

        viewModel.canAccessUnpublishedContent.subscribe {
            runOnUiThread {
                ui.navigationView.menu.findItem(R.id.unpublishedContent).isVisible = it
            }
        }.subscription()

        // Only true shows the retry button; false does not hide one already shown.
        viewModel.canRetryLrsProgressFailed.subscribeUiThread(this) {
            if (it) showRetryLrsProgressFailedButton()
        }.subscription()

        viewModel.spotPing.subscribeUiThread(this) {
            ui.spotServerConnectionStatusWarning.visibility =
                if (PingResponses.isLost(it)) View.VISIBLE else View.GONE
        }.subscription()

        viewModel.languageGlobeVisibility.subscribeUiThread(this) {
            toolbarController.languageVisible = it
        }.subscription()

        // An error raised on the top on-screen information area restarts view model
        // initialization.
        onScreenInformation.top.onError.subscribe {
            viewModel.initialize()
        }.subscription()

        controllerButtonsVisibilitySubject
            .debounce(400, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) { changeControllerButtonsVisibility(showViews = it) }
            .subscription()

        viewModel.showOneYearUpdate.subscribeUiThread(this) {
            showOneYearUpdateDialog()
        }.subscription()

        viewModel.dialog.subscribeUiThread(this) { it?.let { message -> showDialogWithMessage(message) } }.subscription()

        ui.topMenuMenu.setOnClickListener {
            if (ui.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                ui.drawerLayout.closeDrawer(GravityCompat.START)
                return@setOnClickListener
            }
            ui.drawerLayout.openDrawer(GravityCompat.START)
        }

        ui.scoreButton.setOnClickListener { viewModel.openScores() }
        ui.levelButton.setOnClickListener { viewModel.selectLevel() }
        ui.teacherButton.setOnClickListener { viewModel.teacherScreen() }
        ui.dictionaryButton.setOnClickListener { viewModel.dictionary() }
        ui.messagesButton.setOnClickListener {
            viewModel.openMessages()
            ui.messageBadgeView.visibility = View.GONE;
            ui.messageBadgeView.text = "";
        }

        ui.retryLrsProgressFailedButton.setOnClickListener {
            viewModel.retryLrsProgressFailed()
        }

        // The tap-to-toggle of the bars is only wired when the isTablet resource is false.
        if (!resources.getBoolean(R.bool.isTablet)) {
            ui.backgroundImage.setOnClickListener {
                // Uses the state from before the debounce, so two taps within 400 ms both send the
                // same value; shown bars and a double tap give two false values and a single hide.
                controllerButtonsVisibilitySubject.onNext(!controllerButtonsVisibilityState)
            }
        }

        // Returning true marks the item as handled and selected in the drawer; unknown ids return
        // false.
        ui.navigationView.setNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.mainDrawerIndex -> {
                    viewModel.index()
                    return@setNavigationItemSelectedListener true
                }
                R.id.mainDrawerSettings -> {
                    viewModel.settings()
                    return@setNavigationItemSelectedListener true
                }
                R.id.mainDrawerPolicies -> {
                    viewModel.policies()
                    return@setNavigationItemSelectedListener true
                }
                R.id.mainDrawerContact -> {
                    viewModel.contact()
                    return@setNavigationItemSelectedListener true
                }
                R.id.mainDrawerTeacherMode -> {
                    viewModel.teacherMode()
                    return@setNavigationItemSelectedListener true
                }
                R.id.mainDrawerDownloads -> {
                    viewModel.downloads()
                    return@setNavigationItemSelectedListener true
                }
                R.id.mainDrawerMyCourses -> {
                    viewModel.myCourses()
                    return@setNavigationItemSelectedListener true
                }
                R.id.mainDrawerScanQrCode -> {
                    viewModel.scanQrCode()
                    return@setNavigationItemSelectedListener true
                }

                R.id.mainDrawerNearbyClassroom -> {
                    viewModel.openNearbyClassroom()
                    return@setNavigationItemSelectedListener true
                }
                R.id.unpublishedContent -> {
                    viewModel.unpublishedContent()
                    return@setNavigationItemSelectedListener true
                }
                else -> return@setNavigationItemSelectedListener false
            }
        }

        // The close button sits in the first header view of the drawer and only acts while the
        // drawer is open.
        val navigationView = findViewById<NavigationView>(R.id.navigationView)

        val closeButton = navigationView
            .getHeaderView(0)
            .findViewById<ImageButton>(R.id.mainDrawerClose)

        closeButton.setOnClickListener {
            if (ui.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                ui.drawerLayout.closeDrawer(GravityCompat.START)
            }
        }

        // Each index button looks up its chapter at click time, so it works with the chapter list
        // current at that moment and does nothing while chapters is null or holds no chapter with
        // that index.
        buttonsIndexed.forEach {
            val index = it.key
            val button = it.value

            button.setOnClickListener {
                chapters?.find { chapter -> chapter.index == index }?.let { chapter ->
                    viewModel.select(chapter)
                }
            }
        }

        ui.buttonTest.setOnClickListener {
            test?.let { viewModel.select(it) }
        }

        ui.audioBookImage.setOnClickListener {
            audioBook?.let { viewModel.select(it) }
        }

        // If refreshSkills has fewer than three entries, getOrNull makes the remaining buttons do
        // nothing.
        refreshSkillButtons.forEachIndexed { index, button ->
            button.setOnClickListener {
                refreshSkills?.getOrNull(index)?.let {
                    viewModel.select(it)
                }
            }
        }

        onScreenInformation.top.onError.subscribe {
            viewModel.initialize()
        }.subscription()

        // Registered with this activity as lifecycle owner, so back handling follows the
        // activity's lifecycle and uses onBackPressedAction.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackPressedAction()
            }
        })
    }

    override fun initialized() {
        super.initialized()

        // The notification permission check is only scheduled when Settings enables it.
        if (Settings.shouldShowNotificationRunTimePermission) {
            checkAndRequestPermissionAfterDelay()
        }
    }

    /**
     * Drops the delayed permission request if it has not fired yet.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Asks only on Android 13 (TIRAMISU) and later, only while the permission is not granted, and
     * not when the system says a rationale should be shown first.
     */
    private fun checkAndRequestPermissionAfterDelay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED &&
            !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        ) {

            // The request waits REQUEST_PERMISSION_DELAY and is only launched if isOnResume is
            // true at that moment, so a user who has left the screen is not prompted.
            handler.postDelayed({
                if (isOnResume) {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }, REQUEST_PERMISSION_DELAY)
        }
    }

    /**
     * A grant posts a success message through the view model's top message stream; a denial
     * produces no message.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                viewModel.messages.top.success.onNext(
                    ParameterizedMessage(R.string.notification_permission_granted)
                )
            }
        }

    /**
     * Sets the zoom range from the layout's aspect ratio so the map at minimum zoom still fills
     * the longer side.
     */
    internal fun updateZoomLayoutMinMax() {

        val width: Int
        val height: Int

        val configuration = resources.configuration
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = ui.zoomLayout.height
            height = ui.zoomLayout.width
        } else {
            width = ui.zoomLayout.width
            height = ui.zoomLayout.height
        }

        // Always divides the longer side by the shorter, so zoomMin is at least 1; a 1080x1920
        // layout gives 1920/1080 ≈ 1.78.
        val zoomMin = if (width > height) {
            (width.toFloat()) / (height.toFloat())
        } else {
            (height.toFloat()) / (width.toFloat())
        }

        // With zoomMultiplier 1.7, the 1.78 example allows zoom between about 1.78 and 3.02.
        zoomMinMax = Pair(zoomMin, zoomMin * zoomMultiplier)

        ui.zoomLayout.setMaxZoom(zoomMinMax.second, 0)
        ui.zoomLayout.setMinZoom(zoomMinMax.first, 0)
    }

    /**
     * Each call cancels the pending check and starts a new five-second one, so only the last
     * chapter update leads to a re-centre.
     */
    internal fun triggerAutofocusZoomLayout() {
        autofocusLastChapterDisposable?.dispose()
        autofocusLastChapterDisposable = Maybe.just(true)
            .delay(5, TimeUnit.SECONDS)
            .subscribeUiThread(this) {
                if (chaptersNotVisible()) zoomToView(lastZoomedView)
            }
        autofocusLastChapterDisposable!!.subscription()
    }

    /**
     * True only when none of the ten chapter masks overlaps the screen; the test, audiobook and
     * refresh masks are not checked.
     */
    internal fun chaptersNotVisible(): Boolean {
        return !isVisibleOnTheScreen(ui.button1Mask) &&
                !isVisibleOnTheScreen(ui.button2Mask) &&
                !isVisibleOnTheScreen(ui.button3Mask) &&
                !isVisibleOnTheScreen(ui.button4Mask) &&
                !isVisibleOnTheScreen(ui.button5Mask) &&
                !isVisibleOnTheScreen(ui.button6Mask) &&
                !isVisibleOnTheScreen(ui.button7Mask) &&
                !isVisibleOnTheScreen(ui.button8Mask) &&
                !isVisibleOnTheScreen(ui.button9Mask) &&
                !isVisibleOnTheScreen(ui.button10Mask)
    }

    /**
     * A null view or one not shown (isShown false) counts as invisible before any geometry is
     * computed.
     */
    private fun isVisibleOnTheScreen(view: View?): Boolean {
        if (view == null || !view.isShown) return false
        val actualPosition = Rect()
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels

        view.getGlobalVisibleRect(actualPosition)
        val screen = Rect(0, 0, screenWidth, screenHeight)
        // intersect returns whether the view's global visible rect overlaps the full display,
        // taken from the system display metrics.
        return actualPosition.intersect(screen)
    }

    /**
     * The state flag is set at once while the animations run for default_transition_time.
     */
    internal fun changeControllerButtonsVisibility(showViews: Boolean) {

        val toolbar = this.toolbar

        if (showViews) {
            // Showing animates each view back by the opposite of its current translation and then
            // sets translation to 0; a toolbar hidden at -120 px moves down 120 px and ends at 0.
            setButtonTranslationAnimation(toolbar, 0F, -1 * toolbar.translationY, onEndY = 0F)
            ui.startContainer?.let { setButtonTranslationAnimation(it, -1F * it.translationX, 0F, onEndX = 0F) }
            setButtonTranslationAnimation(ui.bottomBarContainer, 0F, -1F * ui.bottomBarContainer.translationY, onEndY = 0F)

        } else {
            // Hiding moves the toolbar up by its height, the start container left by its width and
            // the bottom bar down by its height; a 120 px toolbar ends with translationY -120.
            setButtonTranslationAnimation(toolbar, 0F, -1F * toolbar.height)
            ui.startContainer?.let { setButtonTranslationAnimation(it, -1F * it.width, 0F) }
            setButtonTranslationAnimation(ui.bottomBarContainer, 0F, ui.bottomBarContainer.height.toFloat())
        }

        controllerButtonsVisibilityState = showViews
    }

    /**
     * A TranslateAnimation only moves the drawing, so the listener writes the final position into
     * translationX and translationY when it ends; onEndX and onEndY default to the animated
     * deltas.
     */
    private fun setButtonTranslationAnimation(view: View, toXDelta: Float, toYDelta: Float, onEndX: Float = toXDelta, onEndY: Float = toYDelta) {
        // Clears a running animation so a quick show after hide starts from the view's current
        // translation.
        view.clearAnimation()
        TranslateAnimation(0F, toXDelta, 0F, toYDelta).also {
            it.duration = resources.getInteger(R.integer.default_transition_time).toLong()
            it.interpolator = AccelerateInterpolator()
            it.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    view.translationX = onEndX
                    view.translationY = onEndY
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
            view.startAnimation(it)
        }
    }

    /**
     * Created lazily once and reused so removeListener in controllerButtonsDispose removes the
     * same object that was added.
     */
    private val zoomLayoutEngineListener by lazy {
        object : ZoomEngine.Listener {
            override fun onIdle(engine: ZoomEngine) {
                isZoomIdle = true
            }

            override fun onUpdate(engine: ZoomEngine, matrix: Matrix) {
                isZoomIdle = false
            }
        }
    }

    private fun controllerButtonsSubscribe() {
        // Adds the idle listener again on each resume; controllerButtonsDispose removes it on
        // pause.
        ui.zoomLayout.engine.addListener(zoomLayoutEngineListener)

        // Brings the hidden controller buttons back when the map is idle
        disposableControllerButtonSubject = Flowable.just(0)
            .repeatWhen { it.delay(10, TimeUnit.SECONDS) }
            .throttleLast(30, TimeUnit.SECONDS)
            .filter { !controllerButtonsVisibilityState && isZoomIdle }
            .subscribeUiThread(this) { controllerButtonsVisibilitySubject.onNext(true) }
    }

    /**
     * Cancels the periodic auto-show timer and detaches the zoom listener that feeds isZoomIdle.
     */
    private fun controllerButtonsDispose() {
        disposableControllerButtonSubject?.dispose()
        ui.zoomLayout.engine.removeListener(zoomLayoutEngineListener)
    }

    /**
     * Sets both flags, shows the spinner and hides the map and Lottie animation at once.
     */
    internal fun loading() {
        uiStateLoading = true
        uiStateLoadingThrottled = true

        ui.loading.visibility = View.VISIBLE
        ui.zoomLayout.visibility = View.INVISIBLE
        ui.lottieAnimation.visibility = View.GONE

        // After 550 ms the throttle ends; if the load is still running, conditionalPreloader shows
        // the Lottie animation, and if it has finished the map stays visible.
        Maybe.just(true)
            .delay(550, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe {
                uiStateLoadingThrottled = false
                conditionalPreloader()
            }.subscription()
    }

    /**
     * Clears the loading flag and shows the map; it can be called twice for one ready state, once
     * from each state subscription, with the same result.
     */
    internal fun ready() {
        uiStateLoading = false
        conditionalPreloader()
    }

    /**
     * Hides only the spinner; the map and Lottie visibility stay as they were.
     */
    internal fun error() {
        ui.loading.visibility = View.GONE
    }

    /**
     * Builds an explicit intent to nextActivity, copies every redirect parameter as an extra, then
     * launches with a fade transition and closes an open drawer.
     */
    internal fun redirect() {

        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)

        redirectParameters.forEach {
            intent.putExtra(it.key, it.value)
        }

        // Emptied before launching so a later redirect or externalLink never sends these extras
        // again.
        redirectParameters = HashMap()

        startActivity(intent)

        overrideTransition(
            enterAnim = R.anim.fade_in,
            exitAnim = R.anim.fade_out
        )

        if (ui.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            ui.drawerLayout.closeDrawer(GravityCompat.START)
        }
    }

    /**
     * Sends exactly one id: chapterId when nextChapterId is not 0L, otherwise contentUnitId, which
     * may itself be 0L.
     */
    internal fun navigate() {

        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)

        if (nextChapterId != 0L) {
            intent.putExtra("chapterId", nextChapterId as Serializable);
        } else {
            intent.putExtra("contentUnitId", nextContentUnitId as Serializable);
        }

        startActivity(intent)

        overrideTransition(
            enterAnim = R.anim.fade_in,
            exitAnim = R.anim.fade_out
        )

        if (ui.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            ui.drawerLayout.closeDrawer(GravityCompat.START)
        }
    }

    /**
     * Content units opened in ConsumerKitWrapperActivity start as a level test through
     * levelTestActivityResult; StudentDiplomasActivity opens with the current subject id (0L if no
     * subject); any other target starts nothing, though the transition and drawer close still run.
     */
    internal fun navigateWithResult() {

        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)

        if (nextContentUnitId != 0L && nextActivity == ConsumerKitWrapperActivity::class.java) {

            intent.putExtra("contentUnitId", nextContentUnitId as Serializable)
            intent.putExtra("isLevelTest", true)

            levelTestActivityResult.launch(intent)
        } else if (nextActivity == StudentDiplomasActivity::class.java) {
            intent.setSubjectId(
                subject?.id ?: 0L
            )
            levelTestDiplomaActivityResult.launch(intent)
        }

        // Applies the fade transition after the launch call, as redirect and navigate do.
        overrideTransition(
            enterAnim = R.anim.fade_in,
            exitAnim = R.anim.fade_out
        )

        if (ui.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            ui.drawerLayout.closeDrawer(GravityCompat.START)
        }
    }

    /**
     * Reads the url parameter as a String, empties the parameters, and opens the URI with
     * ACTION_VIEW.
     */
    internal fun externalLink() {

        val url = redirectParameters.get("url") as String
        val uri = Uri.parse(url)

        redirectParameters = HashMap()

        // Any exception from startActivity, such as no app handling the URI, is caught and nothing
        // else happens.
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = uri
            startActivity(intent)
        } catch (exception: Exception) {

        }
    }

    /**
     * Three cases: still loading after the throttle shows the Lottie animation; finished loading
     * hides spinner and animation and shows the map; still loading within the throttle changes
     * nothing.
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
     * Places the selector over the given mask, sizes it and its avatar decoration for that mask
     * type; null hides both.
     */
    internal fun setSelectedLevel(view: View?) {

        if (view == null) {
            ui.selectedView.visibility = View.GONE
            ui.selectedViewAvatarDecoration.visibility = View.GONE
            return
        }

        ui.selectedView.visibility = View.VISIBLE
        ui.selectedViewAvatarDecoration.visibility = View.VISIBLE

        // Starts from a clone of the current constraints so only the selector's four edges change
        // and all other views keep their constraints.
        val set = ConstraintSet()
        set.clone(ui.constraintLayout)

        // Tying all four edges of the selector to the same edges of the target centres the
        // selector on it whatever their sizes.
        set.connect(ui.selectedView.id, ConstraintSet.START, view.id, ConstraintSet.START)
        set.connect(ui.selectedView.id, ConstraintSet.END, view.id, ConstraintSet.END)
        set.connect(ui.selectedView.id, ConstraintSet.TOP, view.id, ConstraintSet.TOP)
        set.connect(ui.selectedView.id, ConstraintSet.BOTTOM, view.id, ConstraintSet.BOTTOM)

        set.applyTo(ui.constraintLayout)

        // Masks are FrameLayouts, so the cast holds for them; only a TextView as first child
        // updates buttonWithAvatarId.
        val layout = (view as ViewGroup)
        val title = layout.getChildAt(0)
        if (title is TextView) buttonWithAvatarId = title.id

        val selectedViewLayoutParams = ui.selectedView.layoutParams
        // Size depends on the mask: the test mask uses the xxl dimens, the three refresh masks the
        // small one, every chapter mask the medium one.
        selectedViewLayoutParams.width = resources.getDimensionPixelSize(
            if (view == ui.buttonTestMask) R.dimen.map_selector_width_xxl else
                if (listOf(
                        ui.button1RefreshMask,
                        ui.button2RefreshMask,
                        ui.button3RefreshMask
                    ).contains(view)
                ) R.dimen.map_selector_s
                else R.dimen.map_selector_m
        )
        selectedViewLayoutParams.height = resources.getDimensionPixelSize(
            if (view == ui.buttonTestMask) R.dimen.map_selector_height_xxl else
                if (listOf(
                        ui.button1RefreshMask,
                        ui.button2RefreshMask,
                        ui.button3RefreshMask
                    ).contains(view)
                ) R.dimen.map_selector_s
                else R.dimen.map_selector_m
        )
        ui.selectedView.layoutParams = selectedViewLayoutParams

        // Only the bottom margin is set, with the same test, refresh or chapter choice as the
        // size, so the avatar sits at a matching height above the selector.
        val selectedViewAvatarControllerDecorationLayoutParams =
            ui.selectedViewAvatarDecoration.layoutParams as ViewGroup.MarginLayoutParams
        selectedViewAvatarControllerDecorationLayoutParams.setMargins(
            0,
            0,
            0,
            resources.getDimension(
                if (view == ui.buttonTestMask) R.dimen.map_selector_avatar_margin_bottom_xxl else
                    if (listOf(
                            ui.button1RefreshMask,
                            ui.button2RefreshMask,
                            ui.button3RefreshMask
                        ).contains(view)
                    ) R.dimen.map_selector_avatar_margin_bottom_s
                    else R.dimen.map_selector_avatar_margin_bottom_m
            ).toInt()
        )
        ui.selectedViewAvatarDecoration.layoutParams =
            selectedViewAvatarControllerDecorationLayoutParams
    }

    private fun getSelectorProperties(selectionMask: View): Pair<Int, Int> {
        return when (selectionMask.id) {
            R.id.buttonTestMask -> {
                Pair(R.dimen.chapter_test_selector_width, R.dimen.chapter_test_selector_height)
            }

            else -> {
                Pair(R.dimen.map_selector_m, R.dimen.map_selector_m)
            }
        }
    }

    /**
     * Does nothing for a null view or before the zoom range is set, and then lastZoomedView also
     * keeps its old value.
     */
    internal fun zoomToView(view: View?, animation: Boolean = true) {

        if (view != null && ::zoomMinMax.isInitialized) {
            lastZoomedView = view

            // Posting waits for the layout's queue so the view's x and y are read after pending
            // layout work.
            ui.zoomLayout.post {

                // Zooms to 1.2 times the minimum and pans by the view's offset from the layout
                // centre; view.x 900 in a 1080 px wide layout gives -(900 - 540) = -360.
                ui.zoomLayout.moveTo(
                    zoomMinMax.first * 1.2F,
                    -1F * (view.x - ui.zoomLayout.width / 2),
                    -1F * (view.y - ui.zoomLayout.height / 2),
                    animation
                )
            }
        }
    }

    /**
     * Colours each chapter progress view from the score with the same chapter id, and the test
     * progress view from the test chapter's score; no score gives Scores.NO_COLOR.
     */
    internal fun bindScores(chapterScores: List<ChapterScoreData>) {

        // Chapter progress views are left untouched while chapters is null, since a button index
        // cannot be mapped to a chapter id yet.
        chapters?.let {
            progresses.forEach {

                val buttonIndex = it.key
                val progressView = it.value

                // Button index is matched to Chapter.index first, then that chapter's id to
                // ChapterScoreData.chapterId.
                val chapterId = chapters?.find { chapter -> chapter.index == buttonIndex }?.id
                val score = if (chapterId == null) null else
                    chapterScores.find { chapterScore -> chapterScore.chapterId == chapterId }

                progressView.setBackgroundResource(getProgressViewDrawable(score?.scoreColor ?: Scores.NO_COLOR, false))
            }
        }

        // The test view uses the test variant of each colour drawable.
        if (test != null) {

            val chapterId = test?.id
            val score = if (chapterId == null) null else
                chapterScores.find { chapterScore -> chapterScore.chapterId == chapterId }

            ui.buttonProgressTest.setBackgroundResource(getProgressViewDrawable(score?.scoreColor ?: Scores.NO_COLOR, true))
        }
    }

    /**
     * Picks one drawable per pair of colour and button type, such as COLOR_RED for the test button
     * giving shape_test_progress_red.
     */
    private fun getProgressViewDrawable(colorType: Int, isTestButton: Boolean): Int {

        return if (colorType == Scores.COLOR_DARK_GREEN && isTestButton) {
            R.drawable.shape_test_progress_dark_green
        } else if (colorType == Scores.COLOR_DARK_GREEN && !isTestButton) {
            R.drawable.shape_chapter_progress_dark_green
        } else if (colorType == Scores.COLOR_LIGHT_GREEN && isTestButton) {
            R.drawable.shape_test_progress_light_green
        } else if (colorType == Scores.COLOR_LIGHT_GREEN && !isTestButton) {
            R.drawable.shape_chapter_progress_light_green
        } else if (colorType == Scores.COLOR_YELLOW && isTestButton) {
            R.drawable.shape_test_progress_yellow
        } else if (colorType == Scores.COLOR_YELLOW && !isTestButton) {
            R.drawable.shape_chapter_progress_yellow
        } else if (colorType == Scores.COLOR_DARK_ORANGE && isTestButton) {
            R.drawable.shape_test_progress_dark_orange
        } else if (colorType == Scores.COLOR_DARK_ORANGE && !isTestButton) {
            R.drawable.shape_chapter_progress_dark_orange
        } else if (colorType == Scores.COLOR_LIGHT_ORANGE && isTestButton) {
            R.drawable.shape_test_progress_light_orange
        } else if (colorType == Scores.COLOR_LIGHT_ORANGE && !isTestButton) {
            R.drawable.shape_chapter_progress_light_orange
        } else if (colorType == Scores.COLOR_RED && isTestButton) {
            R.drawable.shape_test_progress_red
        } else if (colorType == Scores.COLOR_RED && !isTestButton) {
            R.drawable.shape_chapter_progress_red
        } else {
            // Any other colour, including NO_COLOR unless it equals a listed constant, returns 0,
            // which makes setBackgroundResource remove the background.
            0
        }
    }

    /**
     * Looks up every view once when built; each non-null property throws a NullPointerException at
     * construction if the current layout lacks that id, so only nullable entries may be missing.
     */
    internal inner class UIObjects {

        val audioBookImage: ImageView = findViewById(
            R.id.audioBookImage
        )

        val audioBookLabel: TextView = findViewById(
            R.id.audioBookLabel
        )

        val audioBookMask: FrameLayout = findViewById(
            R.id.audioBookMask
        )

        val backgroundImage: ImageView = findViewById(
            R.id.backgroundImage
        )

        val bottomBarContainer: ConstraintLayout = findViewById(
            R.id.bottomBarContainer
        )

        val button10Index: TextView = findViewById(
            R.id.button10Index
        )

        val button10Mask: FrameLayout = findViewById(
            R.id.button10Mask
        )

        val button1Index: TextView = findViewById(
            R.id.button1Index
        )

        val button1Mask: FrameLayout = findViewById(
            R.id.button1Mask
        )

        val button1RefreshMask: FrameLayout = findViewById(
            R.id.button1RefreshMask
        )

        val button2Index: TextView = findViewById(
            R.id.button2Index
        )

        val button2Mask: FrameLayout = findViewById(
            R.id.button2Mask
        )

        val button2RefreshMask: FrameLayout = findViewById(
            R.id.button2RefreshMask
        )

        val button3Index: TextView = findViewById(
            R.id.button3Index
        )

        val button3Mask: FrameLayout = findViewById(
            R.id.button3Mask
        )

        val button3RefreshMask: FrameLayout = findViewById(
            R.id.button3RefreshMask
        )

        val button4Index: TextView = findViewById(
            R.id.button4Index
        )

        val button4Mask: FrameLayout = findViewById(
            R.id.button4Mask
        )

        val button5Index: TextView = findViewById(
            R.id.button5Index
        )

        val button5Mask: FrameLayout = findViewById(
            R.id.button5Mask
        )

        val button6Index: TextView = findViewById(
            R.id.button6Index
        )

        val button6Mask: FrameLayout = findViewById(
            R.id.button6Mask
        )

        val button7Index: TextView = findViewById(
            R.id.button7Index
        )

        val button7Mask: FrameLayout = findViewById(
            R.id.button7Mask
        )

        val button8Index: TextView = findViewById(
            R.id.button8Index
        )

        val button8Mask: FrameLayout = findViewById(
            R.id.button8Mask
        )

        val button9Index: TextView = findViewById(
            R.id.button9Index
        )

        val button9Mask: FrameLayout = findViewById(
            R.id.button9Mask
        )

        val buttonProgress10: View = findViewById(
            R.id.buttonProgress10
        )

        val buttonProgress1: View = findViewById(
            R.id.buttonProgress1
        )

        val buttonProgress2: View = findViewById(
            R.id.buttonProgress2
        )

        val buttonProgress3: View = findViewById(
            R.id.buttonProgress3
        )

        val buttonProgress4: View = findViewById(
            R.id.buttonProgress4
        )

        val buttonProgress5: View = findViewById(
            R.id.buttonProgress5
        )

        val buttonProgress6: View = findViewById(
            R.id.buttonProgress6
        )

        val buttonProgress7: View = findViewById(
            R.id.buttonProgress7
        )

        val buttonProgress8: View = findViewById(
            R.id.buttonProgress8
        )

        val buttonProgress9: View = findViewById(
            R.id.buttonProgress9
        )

        val buttonProgressTest: View = findViewById(
            R.id.buttonProgressTest
        )

        val buttonTest: ImageView = findViewById(
            R.id.buttonTest
        )

        val buttonTestLabel: TextView = findViewById(
            R.id.buttonTestLabel
        )

        val buttonTestMask: FrameLayout = findViewById(
            R.id.buttonTestMask
        )

        val chapterPathView: View = findViewById(
            R.id.chapterPathView
        )

        val constraintLayout: ConstraintLayout = findViewById(
            R.id.constraintLayout
        )

        val dictionaryButton: ImageView = findViewById(
            R.id.dictionaryButton
        )

        val drawerLayout: DrawerLayout = findViewById(
            R.id.drawerLayout
        )

        val levelButton: ImageView = findViewById(
            R.id.levelButton
        )

        val loading: ProgressBar = findViewById(
            R.id.loading
        )

        val lottieAnimation: LottieAnimationView = findViewById(
            R.id.lottieAnimation
        )

        val messageBadgeView: TextView = findViewById(
            R.id.messageBadgeView
        )

        val messagesButton: ImageView = findViewById(
            R.id.messagesButton
        )

        val navigationView: NavigationView = findViewById(
            R.id.navigationView
        )

        val retryLrsProgressFailedButton: ImageView = findViewById(
            R.id.retryLrsProgressFailedButton
        )

        val scoreButton: ImageView = findViewById(
            R.id.scoreButton
        )

        val selectedView: View = findViewById(
            R.id.selectedView
        )

        val selectedViewAvatarDecoration: ImageView = findViewById(
            R.id.selectedViewAvatarDecoration
        )

        val spotServerConnectionStatusWarning: TextView = findViewById(
            R.id.spotServerConnectionStatusWarning
        )

        // Not present in every layout variant
        val startContainer: ConstraintLayout? = findViewById(
            R.id.startContainer
        )

        val teacherButton: ImageView = findViewById(
            R.id.teacherButton
        )

        val topMenuMenu: ImageButton = findViewById(
            R.id.topMenuMenu
        )

        val zoomLayout: ZoomLayout = findViewById(
            R.id.zoomLayout
        )
    }

    /**
     * Makes the button visible at alpha 0 and then fades it in linearly after
     * extended_transition_time, over default_transition_time.
     */
    internal fun showRetryLrsProgressFailedButton() {
        ui.retryLrsProgressFailedButton.alpha = 0F
        ui.retryLrsProgressFailedButton.visibility = View.VISIBLE
        ui.retryLrsProgressFailedButton.animate()
            .alpha(1F)
            .setInterpolator(LinearInterpolator())
            .setStartDelay(resources.getInteger(R.integer.extended_transition_time).toLong())
            .setDuration(resources.getInteger(R.integer.default_transition_time).toLong())
    }

    /**
     * Persists across calls, so after a failure later backgrounds also start with the reduced
     * size.
     */
    private var loadingBackgroundErrorIndex: Int = 0

    // Each failed attempt retries with a smaller bitmap
    internal fun tryToLoadBackground(background: Bitmap) {
        // Step 0 uses the bitmap as is, step 1 fits it into 1.7 times the measured view size, and
        // later steps fit it into the view size itself; a 1000x2000 view gives 1700x3400 at step 1
        // and 1000x2000 afterwards.
        val scaledBackground = when (loadingBackgroundErrorIndex) {
            0 -> {
                background
            }
            1 -> {
                resizeKeepAspectRatio(
                    background,
                    (ui.backgroundImage.measuredWidth * zoomMultiplier).toInt(),
                    (ui.backgroundImage.measuredHeight * zoomMultiplier).toInt()
                )
            }

            else -> {
                resizeKeepAspectRatio(
                    background,
                    ui.backgroundImage.measuredWidth,
                    ui.backgroundImage.measuredHeight
                )
            }
        }

        // Only setImageBitmap is inside the try; an OutOfMemoryError or any other throwable moves
        // on to the next smaller step.
        try {
            ui.backgroundImage.setImageBitmap(scaledBackground)
            return
        } catch (outOfMemoryError: OutOfMemoryError) {
            loadingBackgroundErrorIndex += 1
        } catch (throwable: Throwable) {
            loadingBackgroundErrorIndex += 1
        }

        // Retries while the step is at most 2, so one call makes at most three attempts (0, 1, 2);
        // after that the step stays at 3 and later calls try once at view size.
        if (loadingBackgroundErrorIndex <= 2) {
            tryToLoadBackground(background = background)
        }
    }

    /**
     * Shows the one-year update dialog with a custom layout; cancel tells the view model to
     * postpone, confirm starts the update through activityResultLauncher.
     */
    internal fun showOneYearUpdateDialog() {

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val itemView = layoutInflater.inflate(R.layout.dialog_one_year_update, null)
        builder.setView(itemView)

        val cancelBtn = itemView.findViewById<Button>(R.id.cancelBtn)
        val confirmBtn = itemView.findViewById<Button>(R.id.confirmButton)

        // Dismissing with back or a touch outside closes the dialog without calling either view
        // model method.
        builder.setCancelable(true)
        val alert = builder.create()
        alert.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        alert.show()

        // Listeners are attached after show(); each dismisses the dialog if still showing before
        // calling the view model.
        cancelBtn.setOnClickListener {
            if (alert.isShowing)
                alert.dismiss()
            viewModel.cancelOneYearAppUpdate()
        }

        confirmBtn.setOnClickListener {
            if (alert.isShowing)
                alert.dismiss()
            viewModel.startAppUpdate(activityResultLauncher)
        }
    }

    /**
     * Same flow as the one-year dialog with its own layout and cancelOneMonthAppUpdate.
     */
    internal fun showOneMonthUpdateDialog() {

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val itemView = layoutInflater.inflate(R.layout.dialog_one_month_update, null)
        builder.setView(itemView)

        val cancelBtn = itemView.findViewById<Button>(R.id.cancelBtn)
        val confirmBtn = itemView.findViewById<Button>(R.id.confirmButton)

        builder.setCancelable(true)
        val alert = builder.create()
        alert.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        alert.show()

        cancelBtn.setOnClickListener {
            if (alert.isShowing)
                alert.dismiss()
            viewModel.cancelOneMonthAppUpdate()
        }

        confirmBtn.setOnClickListener {
            if (alert.isShowing)
                alert.dismiss()
            viewModel.startAppUpdate(activityResultLauncher)
        }
    }

    /**
     * Shows the message under a fixed title; OK and cancel only close the dialog.
     */
    internal fun showDialogWithMessage(parameterizedMessage: ParameterizedMessage) {

        AlertDialog.Builder(this).also {
            it.setIcon(R.drawable.ic_alert_orange_24dp)
            it.setTitle(getString(R.string.teacher_center_error_spot_server_running))
            it.setMessage(parameterizedMessage.message)

            it.setPositiveButton(getString(R.string.dialog_general_info_ok)) { _, _ ->

            }
            it.setCancelable(true)
            it.setOnCancelListener {

            }

            it
                .create()
                .apply {

                    window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
                    show()
                }
        }
    }

    override val overridePendingTransition: Boolean
        get() = false

    companion object {
        /**
         * Wait in milliseconds before checkAndRequestPermissionAfterDelay launches the
         * notification permission request.
         */
        private const val REQUEST_PERMISSION_DELAY : Long = 5000L //  5 sec
    }
}
