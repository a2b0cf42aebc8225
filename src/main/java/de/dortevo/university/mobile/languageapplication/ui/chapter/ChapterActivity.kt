/*
 * Shows one chapter's content groups in a grid and manages that chapter's offline download. The
 * activity reads the chapter id from its intent and hands it to ChapterViewModel, then mirrors the
 * view model's Rx streams into fields and views: a state stream drives the loading skeleton, the
 * ready and error views, and navigation, while separate streams carry the next screen, content,
 * icons, test progress and download events. Navigation builds an Intent from values cached earlier
 * by those subscriptions, so the view model must emit them before it emits a navigation state.
 * Header download buttons are switched between fixed visibility sets, and a main-thread Handler
 * delays the success-to-more icon swap. Dialogs for mobile data, storage and deletion call back
 * into the view model.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS
import android.util.TypedValue
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewStub
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import de.dortevo.university.mobile.languageapplication.shortcuts.ShortcutCreator
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.chapter.grid.GridAdapter
import de.dortevo.university.mobile.languageapplication.ui.chapter.grid.OnContentClickListener
import de.dortevo.university.mobile.languageapplication.ui.publishable.ContentUnitGroup
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

import io.supercharge.shimmerlayout.ShimmerLayout

import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class ChapterActivity : BaseActivity() {

    override val layoutResource: Int = R.layout.activity_chapter

    override val viewModelClass: Class<ChapterViewModel> = ChapterViewModel::class.java
    /**
     * Casts the base class's view model on first access; the cast holds as long as viewModelClass
     * names ChapterViewModel.
     */
    override val viewModel: ChapterViewModel by lazy { super.viewModel as ChapterViewModel }

    /**
     * Target screen for redirect() and both navigate variants, set by the next subscription; it
     * must have arrived before a navigation state, since reading an unset lateinit throws.
     */
    lateinit var nextActivity: Class<out AppCompatActivity>
    lateinit var gridAdapter: GridAdapter
    /**
     * Built in initialize(); every other method reaches views through it.
     */
    internal lateinit var ui: UIObjects

    private var subject: Subject? = null
    private var currentChapter: Chapter? = null
    /**
     * These cached navigation values are filled by their subscriptions; navigate() and
     * navigateAndFinish() read only the ones selected by navigateMethod, and reading any of them
     * before its first emission throws.
     */
    private lateinit var contentUnits: List<ContentUnit>
    private lateinit var contentUnit: ContentUnit
    private lateinit var navigateMethod: String
    private lateinit var title: ParameterizedMessage
    private lateinit var method: String
    /**
     * Current and total counts are stored but never drawn; the header shows downloadingProgress
     * alone.
     */
    private var downloadingCurrent: Int = 0
    private var downloadingTotal: Int = 0
    private var downloadingProgress: Float = 0F
    /**
     * True from a downloading emission until the next downloaded emission, so initializeDownload
     * can tell a download that just finished (success icon and celebration) from a chapter that
     * was already downloaded when the screen opened.
     */
    private var wasDownloading: Boolean = false
    /**
     * Keeps showNoSpaceLeftOnDevice from stacking a second storage dialog while one is open;
     * either dialog button clears it.
     */
    private var noSpaceLeftOnDevicePopupOpened: Boolean = false
    /**
     * Bound to the main looper, so a posted runnable touches views on the UI thread.
     */
    private val lazyIconHandler = Handler(Looper.getMainLooper())

    /**
     * Holds the swap runnable last posted, so onDestroy and the download-state methods can cancel
     * it with removeCallbacks; it is replaced whenever a new header state is entered.
     */
    private var lazyIconRunnable: Runnable = Runnable {

    }

    /**
     * Inflated lazily on the first loading state and null until then, hence the safe calls in
     * ready() and error().
     */
    var skeletonView: ShimmerLayout? = null
    /**
     * Latest method-to-icon map from the view model, looked up by a group's method on click.
     */
    var iconMethodMap: Map<String, Bitmap> = emptyMap()
    /**
     * ready() treats the chapter as empty only when the grid has no items and this is false.
     */
    var hasTestContent: Boolean = false


    override fun onDestroy() {
        super.onDestroy()
        // Drops a pending icon swap so it cannot run against the views of a destroyed activity.
        lazyIconHandler.removeCallbacks(lazyIconRunnable)
    }

    /**
     * Reads the chapter id extra as a nullable Long; when it is absent the view model is never
     * initialized and the screen leaves through the back dispatcher instead.
     */
    override fun initializeViewModel() {
        (intent.getSerializableExtra("chapterId") as Long?)?.also {
            viewModel.initialize(it)
        }
            ?: onBackPressedDispatcher.onBackPressed()
    }

    override fun initialize() {
        super.initialize()
        // Created after super.initialize() because UIObjects resolves every view by id at
        // construction.
        ui = UIObjects()
        gridAdapter = GridAdapter()
        ui.gridView.adapter = gridAdapter
        // Column count comes from GridAdapter so the adapter and the layout manager agree on it.
        ui.gridView.layoutManager = GridLayoutManager(this, GridAdapter.NR_OF_COLUMNS)
        // Tells RecyclerView that item changes never change its own size, so it can skip
        // relayouting itself on updates.
        ui.gridView.setHasFixedSize(true)
    }

    override fun initializeUi() {
        // Header starts neutral until downloaded or downloading emits; the start button is
        // INVISIBLE rather than GONE so it keeps its slot in the header layout.
        ui.subHeaderDownloadCancelButton.visibility = View.GONE
        ui.subHeaderDownloadStartButton.visibility = View.INVISIBLE
        ui.subHeaderDownloadProgressBar.visibility = View.GONE
        ui.subHeaderDownloadMore.visibility = View.GONE
        ui.subHeaderDownloadSuccess.visibility = View.GONE

        ui.endButton.visibility = View.VISIBLE
        ui.endButton.setImageResource(R.drawable.ic_close_dark_blue_24dp)

        // Visibility is set first because the colour update below only acts on a visible badge.
        setSpotServerConnectionStatus(viewModel.isSpotClientConnected)
        updateUISpotServerIconColor()
    }

    /**
     * Wires every view-model stream and click listener. Navigation states pass throttleFirst, so
     * the first runs at once and any others within 500 ms are dropped, e.g. two quick navigate
     * states open one screen. The loading-screen path uses debounce, so loading(), ready() or
     * error() runs only after the state has stayed unchanged for 400 ms, while the skeleton
     * subscription reacts to loading at once.
     */
    override fun initializeListeners() {
        //observe view model's state: navigation
        viewModel.state
            .filter { it == "redirect" || it == "navigate" || it == "navigateAndFinish" }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) { state ->
                when (state) {
                    "redirect" -> redirect()
                    "navigate" -> navigate()
                    "navigateAndFinish" -> navigateAndFinish()
                }
            }
            .subscription()

        // show the loading skeleton right away
        viewModel.state
            .filter { it == "loading" }
            .subscribeUiThread(this) {
                // A ViewStub can be inflated only once, since it replaces itself in its parent;
                // the null check makes later loading states reuse the first skeleton.
                if (skeletonView == null) {
                    skeletonView = ui.loadingViewSkeleton.inflate() as ShimmerLayout
                }
                skeletonView?.visibility = View.VISIBLE
                skeletonView?.startShimmerAnimation()
            }
            .subscription()

        // loading screen
        viewModel.state
            .debounce(400, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) { state ->
                when (state) {
                    "loading" -> loading()
                    "ready" -> ready()
                    "error" -> error()
                }
            }
            .subscription()

        // Only cached here; redirect() and the navigate methods read it when they build the
        // Intent.
        viewModel.next
            .subscribe {
                nextActivity = it
            }
            .subscription()

        viewModel.contentUnits
            .subscribe {
                this.contentUnits = it
            }
            .subscription()

        viewModel.contentUnit
            .subscribe {
                this.contentUnit = it
            }
            .subscription()

        viewModel.navigateMethod
            .subscribe {
                this.navigateMethod = it
            }
            .subscription()

        viewModel.title
            .subscribe {
                this.title = it
            }
            .subscription()

        viewModel.method
            .subscribe {
                this.method = it
            }
            .subscription()

        viewModel.currentSubject
            .subscribe { subject ->
                runOnUiThread {
                    // Stored on the UI thread, where the chapter handler below reads it; a chapter
                    // that arrives before its subject gets an index computed with subject 0 and no
                    // shortcut.
                    this.subject = subject
                }
            }
            .subscription()

        viewModel.currentChapter
            .subscribe { chapter ->
                runOnUiThread {
                    this.currentChapter = chapter
                    ui.subHeaderTitle.text = chapter.title
                    when {
                        // Refresh-skills chapters show a fixed image instead of a number.
                        chapter.section == "REFRESH_SKILLS" -> {
                            ui.chapterImageView.setImageResource(R.drawable.ic_refresh_skills)
                            ui.chapterImageView.visibility = View.VISIBLE
                        }
                        else -> {
                            // Display number joins subject and chapter: subject index 3 with
                            // chapter index 4 gives 34, drawn at the double-digit size; subject 12
                            // with chapter 5 gives 125, which takes the three-digit size.
                            val index = (this.subject?.index ?: 0) * 10 + chapter.index
                            ui.chapterIndexView.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                if (index < 100)
                                    resources.getDimension(R.dimen.map_text_double_digit_size)
                                else
                                    resources.getDimension(R.dimen.map_text_three_digit_size)
                            )
                            ui.chapterIndexView.text = getString(R.string.formatted_int, index)
                            ui.chapterIndexView.visibility = View.VISIBLE
                        }
                    }
                    // A launcher shortcut for this chapter is created from a bitmap rendered off
                    // the chapter image mask, only when the subject is already cached.
                    this.subject?.let { subject ->
                        WeakReference(applicationContext).get()?.also { androidContext ->
                            val shortcutCreator = ShortcutCreator(androidContext)
                            shortcutCreator.createChapterShortcut(
                                subject = subject,
                                chapter = chapter,
                                chapterBitmap = viewToBitmap(ui.chapterImageViewMask)
                            )
                        }
                    }
                }
            }
            .subscription()

        viewModel.currentGroups.subscribe { groups ->
            runOnUiThread {
                // Grid data is replaced on the UI thread because the adapter updates the
                // RecyclerView.
                gridAdapter.setGridViewData(groups)
            }
        }.subscription()

        viewModel.testExists
            .subscribeUiThread(this) {
                // Read by ready() when it decides whether to show the empty-chapter view.
                hasTestContent = it
            }
            .subscription()

        viewModel.icon
            .subscribe {
                runOnUiThread {
                }
            }.subscription()

        viewModel.icons
            .subscribeUiThread(this) {
                iconMethodMap = it
            }
            .subscription()

        viewModel.testProgress
            .delay(1, TimeUnit.SECONDS)
            .subscribeUiThread(this) {
                // Each value reaches the adapter one second after the view model emits it.
                gridAdapter.setTestProgress(it)
            }
            .subscription()

        viewModel.downloaded
            .subscribe { downloaded ->
                runOnUiThread {
                    // Runs before the flag is cleared so it still sees wasDownloading from a
                    // download that has just finished.
                    initializeDownload(downloaded)
                    wasDownloading = false
                }
            }
            .subscription()

        viewModel.downloading
            .subscribe { downloading ->
                runOnUiThread {
                    // Set before initializeDownloading and left true until the next downloaded
                    // emission, even if downloading later emits false.
                    wasDownloading = true
                    initializeDownloading(downloading)
                }
            }
            .subscription()

        viewModel.downloadingCurrent.subscribe {
            this.downloadingCurrent = it
        }.subscription()

        viewModel.downloadingTotal.subscribe {
            this.downloadingTotal = it
        }.subscription()

        viewModel.downloadingProgress
            .subscribe {
                // Stored first, then the bar is updated on the UI thread; the first value switches
                // it from indeterminate to determinate.
                this.downloadingProgress = it
                runOnUiThread { updateDownloadingProgress() }
            }
            .subscription()

        viewModel.downloadingFailed
            .subscribe {
                // Failed and canceled both return the header to its start state on the UI thread.
                runOnUiThread { downloadingFailed() }
            }
            .subscription()

        viewModel.downloadingCanceled
            .subscribe {
                runOnUiThread { downloadingCanceled() }
            }
            .subscription()

        viewModel.downloadingNotification.subscribe {
            runOnUiThread {
                // Notification code 1 asks the user to approve mobile data and 3 reports missing
                // storage; any other code changes nothing on screen.
                when (it) {
                    2 -> {
                    }
                    1 -> showWifiRequiredPopup()
                    3 -> showNoSpaceLeftOnDevice()
                }
            }
        }.subscription()

        viewModel.fileDeletionDialog
            .subscribeUiThread(this) {
                // The flag picks the dialog: true gives a one-tap confirmation, false the typed
                // confirmation.
                if (it) showOnlineDeleteConfirmationPopup() else showOfflineDeleteConfirmationPopup()
            }
            .subscription()

        viewModel.spotPing
            .subscribeUiThread(this) {
                // Each ping refreshes the badge colour and shows the text warning only while
                // PingResponses reports the connection lost.
                updateUISpotServerIconColor()
                ui.spotServerConnectionStatusWarning.visibility =
                    if (PingResponses.isLost(it)) View.VISIBLE else View.GONE
            }
            .subscription()

        //click grid group to open content units
        val contextRef = WeakReference(this.applicationContext)
        // Grid clicks go to the view model; the application context is held weakly for the click
        // handler.
        gridAdapter.setOnClickListener(object : OnContentClickListener {
            override fun onClickContent(content: ContentUnitGroup) {
                viewModel.select(content)
                contextRef.get()?.also {
                    val shortcutCreator = ShortcutCreator(it)
                    if (subject != null && currentChapter != null && iconMethodMap.containsKey(content.method)) {
                        val iconBitmap = iconMethodMap[content.method]
                    }
                }
            }

            override fun onClickTest() {
                viewModel.petrolMeter()
            }

            override fun onClickPersonalCoach() {
                viewModel.onPersonalCoachClick()
            }
        })

        //click toolbar back button
        ui.toolbarBack.setOnClickListener {
            // Back only finishes this screen, while the end button goes through viewModel.home().
            finish()
        }

        //click toolbar home button
        ui.endButton.setOnClickListener {
            viewModel.home()
        }

        //click download start button
        ui.subHeaderDownloadStartButton.setOnClickListener {
            viewModel.download()
        }

        //click download cancel button
        ui.subHeaderDownloadCancelButton.setOnClickListener {
            viewModel.cancelDownload()
        }

        ui.subHeaderDownloadMore.setOnClickListener {
            // The more button, shown for a downloaded chapter, opens an info dialog.
            showDownloadedInfoPopup()
        }

        //observe errors
        onScreenInformation.top.onError
            .subscribe {
                //retry
                viewModel.retry()
            }
            .subscription()
    }

    override fun onResume() {
        super.onResume()
        // set warning visibility
        ui.spotServerConnectionStatusWarning.visibility =
            if (PingResponses.isLost(viewModel.spotClientPing)) View.VISIBLE else View.GONE
    }

    /**
     * Sets the header for a chapter's download state. Not downloaded: only the start button shows
     * and any pending swap is cancelled. Downloaded right after a download (wasDownloading true):
     * the success icon shows, a swap to the more button is posted 2500 ms later, and a celebration
     * message names the chapter. Downloaded when the screen opened: the more button shows at once.
     */
    private fun initializeDownload(downloaded: Boolean) {
        if (!downloaded) {
            ui.subHeaderDownloadCancelButton.visibility = View.GONE
            ui.subHeaderDownloadStartButton.visibility = View.VISIBLE
            ui.subHeaderDownloadProgressBar.visibility = View.GONE
            ui.subHeaderDownloadMore.visibility = View.GONE
            ui.subHeaderDownloadSuccess.visibility = View.GONE

            // Cancels a pending success-to-more swap so it cannot bring back the more button after
            // the chapter stopped counting as downloaded.
            lazyIconHandler.removeCallbacks(lazyIconRunnable)
            lazyIconRunnable = Runnable {

            }
        } else {
            ui.subHeaderDownloadCancelButton.visibility = View.GONE
            ui.subHeaderDownloadStartButton.visibility = View.INVISIBLE
            ui.subHeaderDownloadProgressBar.visibility = View.GONE
            if (wasDownloading) {

                ui.subHeaderDownloadMore.visibility = View.GONE
                ui.subHeaderDownloadSuccess.visibility = View.VISIBLE

                // swap the success icon for the "more" icon after a short delay
                lazyIconRunnable = Runnable {
                    // The runnable can fire after the user leaves the screen; isFinishing skips
                    // the view change then.
                    if (!isFinishing) {
                        ui.subHeaderDownloadMore.visibility = View.VISIBLE
                        ui.subHeaderDownloadSuccess.visibility = View.GONE
                    }
                }
                lazyIconHandler.postDelayed(lazyIconRunnable, 2500)

                // The chapter name comes from the header text set by the currentChapter
                // subscription.
                messages.top.successCelebration.onNext(ParameterizedMessage(
                    R.string.chapter_downloaded_detailed,
                    arrayOf(
                        ui.subHeaderTitle.text.toString()
                    )
                ))
            } else {
                ui.subHeaderDownloadMore.visibility = View.VISIBLE
                ui.subHeaderDownloadSuccess.visibility = View.GONE
            }
        }
    }

    /**
     * Only true changes the header; for false the downloaded, failed or canceled handlers set it.
     */
    private fun initializeDownloading(downloading: Boolean) {
        if (downloading) {
            ui.subHeaderDownloadCancelButton.visibility = View.VISIBLE
            ui.subHeaderDownloadStartButton.visibility = View.INVISIBLE
            ui.subHeaderDownloadProgressBar.visibility = View.VISIBLE
            ui.subHeaderDownloadMore.visibility = View.GONE
            ui.subHeaderDownloadSuccess.visibility = View.GONE

            // Indeterminate until updateDownloadingProgress gets its first value.
            ui.subHeaderDownloadProgressBar.isIndeterminate = true

            // Cancels a pending swap so the more button cannot reappear while the download runs.
            lazyIconHandler.removeCallbacks(lazyIconRunnable)
            lazyIconRunnable = Runnable {

            }
        }
    }

    private fun updateDownloadingProgress() {
        ui.subHeaderDownloadProgressBar.isIndeterminate = false
        // The Float progress is truncated toward zero, e.g. 42.9 shows as 42.
        ui.subHeaderDownloadProgressBar.progress = downloadingProgress.toInt()
    }

    /**
     * Failed and canceled reset the header like a not-downloaded chapter and differ only in their
     * toast.
     */
    private fun downloadingFailed() {
        ui.subHeaderDownloadCancelButton.visibility = View.GONE
        ui.subHeaderDownloadStartButton.visibility = View.VISIBLE
        ui.subHeaderDownloadProgressBar.visibility = View.GONE
        ui.subHeaderDownloadMore.visibility = View.GONE
        ui.subHeaderDownloadSuccess.visibility = View.GONE

        WeakReference(applicationContext).get()?.also { androidContext ->
            Toast.makeText(
                androidContext,
                getString(R.string.chapter_download_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun downloadingCanceled() {
        ui.subHeaderDownloadCancelButton.visibility = View.GONE
        ui.subHeaderDownloadStartButton.visibility = View.VISIBLE
        ui.subHeaderDownloadProgressBar.visibility = View.GONE
        ui.subHeaderDownloadMore.visibility = View.GONE
        ui.subHeaderDownloadSuccess.visibility = View.GONE

        WeakReference(applicationContext).get()?.also { androidContext ->
            Toast.makeText(
                androidContext,
                getString(R.string.chapter_download_canceled),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    internal fun loading() {
        ui.loading.visibility = View.VISIBLE
        // INVISIBLE keeps the content laid out at its size while the spinner shows.
        ui.chapterContainer.visibility = View.INVISIBLE
    }

    internal fun ready() {
        ui.loading.visibility = View.GONE
        ui.chapterContainer.visibility = View.VISIBLE
        skeletonView?.stopShimmerAnimation()
        skeletonView?.visibility = View.GONE

        // Making a ViewStub visible inflates it the first time; the empty view appears only for a
        // grid with no items and no test, so zero groups with hasTestContent true still count as
        // non-empty.
        ui.emptyChapterViewStub.visibility =
            if (ui.gridView.adapter!!.itemCount == 0 && !hasTestContent)
                View.VISIBLE
            else
                View.GONE
    }

    /**
     * Hides the loading indicators but leaves chapterContainer as it was; a retry goes through the
     * onError subscription.
     */
    internal fun error() {
        ui.loading.visibility = View.GONE
        skeletonView?.stopShimmerAnimation()
        skeletonView?.visibility = View.GONE
    }

    /**
     * Opens nextActivity with no extras and keeps this screen on the back stack.
     */
    internal fun redirect() {
        val intent = Intent().apply {
            setClass(applicationContext, nextActivity)
        }
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    /**
     * Builds the same Intent as navigate() except for personalCoach, then finishes so back does
     * not return here. Only openContentUnitsGroup and openContent add extras; any other
     * navigateMethod starts the screen with none.
     */
    internal fun navigateAndFinish() {

        val intent = Intent().apply {
            setClass(applicationContext, nextActivity)
            // Group navigation passes the cached content list, the title as text and the method
            // name.
            if(navigateMethod == "openContentUnitsGroup"){
                putExtra("contentUnits", contentUnits as Serializable)
                putExtra("title", title.toString())
                putExtra("method", method)
            } else if(navigateMethod == "openContent") {
                putExtra("contentUnitId", contentUnit.id as Serializable)
            }
        }
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
        finish()
    }

    /**
     * Like navigateAndFinish() but keeps this screen, and for personalCoach it also passes the
     * chapter id and the subject's language.
     */
    internal fun navigate() {
        val intent = Intent().apply {
            setClass(applicationContext, nextActivity)
            if(navigateMethod == "openContentUnitsGroup"){
                putExtra("contentUnits", contentUnits as Serializable)
                putExtra("title", title.toString())
                putExtra("method", method)
            } else if(navigateMethod == "openContent") {
                putExtra("contentUnitId", contentUnit.id as Serializable)
            } else if(navigateMethod == "personalCoach") {
                putExtra("chapterId", currentChapter?.id as Serializable)
                putExtra("language", subject?.language as Serializable)
            }
        }
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    /**
     * Not cancelable, so the user must either approve mobile data or cancel the download, each via
     * the view model.
     */
    private fun showWifiRequiredPopup() {
        val alert = AlertDialog.Builder(this)
        alert.setCancelable(false)
        alert.setIcon(R.drawable.ic_alert_orange_24dp)
        alert.setTitle(getString(R.string.chapter_download_requires_wifi_title))
        alert.setMessage(getString(R.string.chapter_download_requires_wifi_body))
        alert.setPositiveButton(getString(R.string.chapter_download_requires_wifi_ok)) { dialog, _ ->
            viewModel.approveMobileDownload()
        }

        alert.setNegativeButton(getString(R.string.chapter_download_requires_wifi_cancel)) { dialog, _ ->
            viewModel.cancelDownload()
        }
        val dialog = alert.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    private fun showNoSpaceLeftOnDevice() {

        // Storage warnings may arrive repeatedly; the guard shows at most one dialog at a time.
        if(noSpaceLeftOnDevicePopupOpened) return

        noSpaceLeftOnDevicePopupOpened = true;

        val alert = AlertDialog.Builder(this)
        alert.setIcon(R.drawable.ic_close_circle_dark_red_24dp)
        alert.setTitle(getString(R.string.chapter_download_no_space_left_on_device_title))
        alert.setMessage(getString(R.string.chapter_download_no_space_left_on_device_body))
        alert.setPositiveButton(getString(R.string.chapter_download_no_space_left_on_device_ok)) { dialog, _ ->
            noSpaceLeftOnDevicePopupOpened = false
            val intent = Intent(ACTION_INTERNAL_STORAGE_SETTINGS)
            // The storage settings screen may be missing on a device; catching the exception keeps
            // the tap from crashing.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {

            }
        }

        alert.setNegativeButton(getString(R.string.chapter_download_no_space_left_on_device_cancel)) { dialog, _ ->
            noSpaceLeftOnDevicePopupOpened = false
        }
        val dialog = alert.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * One-tap confirmation: the deleted toast shows before undownload() is called.
     */
    internal fun showOnlineDeleteConfirmationPopup() {
        val alert = AlertDialog.Builder(this)
        alert.setIcon(R.drawable.ic_alert_orange_24dp)
        alert.setTitle(getString(R.string.chapter_confirm_delete_title))
        alert.setMessage(getString(R.string.chapter_confirm_delete_body))

        val androidContext = WeakReference(applicationContext)

        alert.setPositiveButton(getString(R.string.chapter_confirm_delete_ok)) { dialog, _ ->
            androidContext.get()?.also {
                Toast.makeText(
                    it,
                    getString(R.string.chapter_content_deleted),
                    Toast.LENGTH_SHORT
                ).show()
            }
            viewModel.undownload()
        }

        alert.setNegativeButton(getString(R.string.chapter_confirm_delete_cancel)) { dialog, _ ->
            // do nothing
        }
        alert.setCancelable(true)
        val dialog = alert.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    internal fun showOfflineDeleteConfirmationPopup() {
        val alert = AlertDialog.Builder(this)
        alert.setCancelable(false)
        alert.setIcon(R.drawable.ic_alert_orange_24dp)
        alert.setTitle(getString(R.string.chapter_confirm_delete_title))

        // Custom layout with a text field, so deletion requires typing the confirm word.
        val customLayout = layoutInflater.inflate(R.layout.dialog_chapter_confirm_delete, null)
        alert.setView(customLayout)

        val typedText =
            customLayout.findViewById<EditText>(R.id.confirmEditText)

        val description =
            customLayout.findViewById<TextView>(R.id.descriptionTextView)

        // The body embeds the confirm word, so the instruction and the check below use the same
        // string resource.
        description.text = getString(
            R.string.chapter_confirm_delete_offline_body,
            getString(R.string.confirm_ok)
        )

        val androidContext = WeakReference(applicationContext)

        // Only an exact, case-sensitive match of the confirm word calls undownload(); any other
        // input shows the not-deleted toast and keeps the files.
        alert.setPositiveButton(getString(R.string.chapter_confirm_delete_ok)) { dialog, _ ->
            if (typedText.text.toString().equals(getString(R.string.confirm_ok), false)) {
                viewModel.undownload()

                androidContext.get()?.also {
                    Toast.makeText(
                        it,
                        getString(R.string.chapter_content_deleted),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } else {
                androidContext.get()?.also {
                    Toast.makeText(
                        it,
                        getString(R.string.chapter_content_not_deleted),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        alert.setNegativeButton(getString(R.string.chapter_confirm_delete_cancel)) { dialog, _ ->
            // do nothing
        }
        // This later call overrides the setCancelable(false) above, so back or a tap outside
        // dismisses the dialog.
        alert.setCancelable(true)
        val dialog = alert.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    private fun showDownloadedInfoPopup() {
        val builder = AlertDialog.Builder(this)

        val customLayout = layoutInflater.inflate(R.layout.already_downloaded_alert_dialog, null)
        builder.setView(customLayout)

        val cancelButton = customLayout.findViewById<Button>(R.id.cancelButton)
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()

        // Set after create() so the listener can dismiss this dialog instance.
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Shows the badge only when connected, then anchors it with a cloned constraint set: its end
     * to the end button's start with marginEnd, its top margin set to marginCenter. Cloning from
     * the header keeps all other constraints and applyTo writes the set back. The icon's parent
     * must be a ConstraintLayout or the cast throws.
     */
    private fun setSpotServerConnectionStatus(isConnected: Boolean) {
        ui.spotServerIcon.visibility = if (isConnected) View.VISIBLE else View.GONE
        val marginCenter =
            resources.getDimensionPixelSize(R.dimen.header_badge_spot_margin_center)
        val marginEnd = resources.getDimensionPixelSize(R.dimen.header_badge_spot_margin_end)

        val header = ui.spotServerIcon.parent as ConstraintLayout
        val constraintSet = ConstraintSet()
        constraintSet.clone(header)

        constraintSet.connect(
            ui.spotServerIcon.id,
            ConstraintSet.END,
            ui.endButton.id,
            ConstraintSet.START,
            marginEnd
        )
        constraintSet.setMargin(ui.spotServerIcon.id, ConstraintSet.TOP, marginCenter)
        constraintSet.applyTo(header)
    }

    /**
     * Only a visible badge is recoloured: a ping that is not lost gives the ok shape, otherwise
     * the warning shape.
     */
    internal fun updateUISpotServerIconColor() {
        if (ui.spotServerIcon.visibility == View.VISIBLE) {
            ui.spotServerIcon.setImageResource(
                if (PingResponses.isNotLost(
                        viewModel.spotClientPing
                    )
                ) R.drawable.shape_badge_spot_server_connection_ok
                else R.drawable.shape_badge_spot_server_connection_warning
            )
        }
    }

    /**
     * Renders a view off-screen at its wanted size: UNSPECIFIED specs let it measure without
     * limits, layout places it at 0,0 with that size, and it is drawn into a new ARGB_8888 bitmap.
     * A view measuring zero wide or high makes createBitmap throw.
     */
    private fun viewToBitmap(view: View): Bitmap {
        view.measure(
            MeasureSpec.makeMeasureSpec(
                0,
                MeasureSpec.UNSPECIFIED
            ),
            MeasureSpec.makeMeasureSpec(
                0,
                MeasureSpec.UNSPECIFIED
            )
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return  bitmap
    }

    /**
     * Resolves each view once at construction through the activity's findViewById, so it must be
     * built after the layout is set; every property is non-null, so an id missing from the layout
     * fails at construction.
     */
    internal inner class UIObjects() {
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
        val spotServerIcon: ImageView = findViewById(R.id.topMenuSpotServerIcon)
        /**
         * Drawn into the shortcut bitmap when a chapter arrives.
         */
        val chapterImageViewMask: CardView = findViewById(R.id.chapterImageViewMask)
        val spotServerConnectionStatusWarning: TextView = findViewById(R.id.spotServerConnectionStatusWarning)
    }


}
