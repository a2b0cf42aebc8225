/*
 * Hosts a web-based slideshow player for an unpublished content unit inside a WebView, driven by a
 * view model. onCreate first checks that a WebView can be created, which sets
 * processInitialization and so picks the layout, then hands the content unit or its id from the
 * intent to the view model. View-model streams fill fields such as the token, slideshow id,
 * keyboard and audio list, and finally push a URL. When that page finishes loading without a
 * main-frame error, a raw script template is filled from those fields and injected once. State
 * strings then show or hide the spinner and WebView or move on to the next activity, while the
 * JavaScript bridge reports load errors, shown results and screenshots back to the activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.unpublished

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.print.PrintHelper
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.Settings
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedbackNormalized
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard
import de.dortevo.university.mobile.languageapplication.data.tools.AudioFeedbacks
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.data.tools.VirtualKeyboard
import de.dortevo.university.mobile.languageapplication.rafter.Rafter
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.util.AudioFocus
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.m3simple.M3SimpleController
import java.io.FileNotFoundException
import java.io.Serializable
import java.util.concurrent.TimeUnit

class ConsumerKitWrapperUnPublishedActivity : BaseActivity() {
    /**
     * Lazy, so the system service is looked up on first use in onStart; focus is requested in
     * onStart and released in onStop.
     */
    private val audioFocus: AudioFocus by lazy { AudioFocus(getSystemService(AUDIO_SERVICE) as AudioManager) }
    /**
     * Registered with the WebView under the name "JavaScriptInterface"; its streams are subscribed
     * in initializeListeners and cleaned up in onDestroy.
     */
    private val javascriptInterface = JavaScriptInterface()
    /**
     * Assigned in initialize, after the layout is set, because UIObjects looks up its views as
     * soon as it is built.
     */
    private lateinit var ui: UIObjects
    private var editorMode = false
    private var keyboard: Keyboard? = null
    /**
     * Set once the page reports a shown result; while it is false, leaving through a header button
     * logs a drop event first.
     */
    internal var resultIsShown = false
    private var slideshowId: Long = 0
    private var language = "en"
    private var contentUnitId: Long = 0
    private var contentPath = ""
    private var navigateParameters: Map<String, Serializable> = HashMap()
    /**
     * Set only from viewModel.next, so next must emit before any "redirect", "complete" or
     * "cleanRedirect" state arrives, or reading it throws.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>
    /**
     * Guards the one-time script injection: it is reset on each page start and set on the first
     * error-free finish.
     */
    private var redirectedOnce = false
    private var subjectInReview = ""
    /**
     * Taken from the "subjectId" extra, 0 when absent, and passed to either viewModel.initialize
     * call.
     */
    private var unPublishedSubjectId: Long = 0

    /**
     * Filled from view-model streams on the UI thread and substituted into the {token} placeholder
     * of the init script.
     */
    private var authToken = ""
    private var audioFeedbackNormalizedList: List<AudioFeedbackNormalized> = emptyList()

    /**
     * Its property initializers call findViewById when the object is constructed, so it can only
     * be built after setContentView.
     */
    private inner class UIObjects {
        internal val headerBack: ImageButton = findViewById(R.id.headerBack)
        internal val headerClose: ImageButton = findViewById(R.id.headerClose)
        internal val headerIcon: ImageButton = findViewById(R.id.headerIcon)
        internal val loading: ProgressBar = findViewById(R.id.loading)
        internal val web: WebView = findViewById(R.id.web)
        internal val activityLayout: ConstraintLayout = findViewById(R.id.activity)
    }

    override val viewModelClass = ConsumerKitWrapperUnPublishedViewModel::class.java
    /**
     * Narrows the base class's view model to this activity's type; the cast runs on first access.
     */
    override val viewModel: ConsumerKitWrapperUnPublishedViewModel by lazy {
        super.viewModel as ConsumerKitWrapperUnPublishedViewModel
    }

    /**
     * The WebView layout is used normally; the fallback layout is used when onCreate found no
     * usable WebView.
     */
    override val layoutResource: Int
        get() = if (processInitialization) {
            R.layout.activity_consumer_kit_wrapper
        } else {
            R.layout.activity_webview_not_present
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Phones are locked to landscape, while tablets keep their current orientation.
        if (!resources.getBoolean(R.bool.isTablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // Probe whether a WebView can be created on this device
        val webviewExist = try {
            // Creating a WebView and destroying it at once throws where no working WebView
            // provider is installed; any exception counts as false.
            WebView(this).destroy();true
        } catch (exception: Exception) {
            false
        }

        // Empty when the extra is absent; initializeUi uses this value to choose the RTL or LTR
        // layout.
        subjectInReview = intent.getStringExtra("review_mode_subject") ?: ""

        unPublishedSubjectId = intent.getLongExtra(
            "subjectId",
            0
        )

        // processInitialization is already settled here, so super.onCreate gets the matching
        // layoutResource.
        if (webviewExist) {
            super.onCreate(savedInstanceState)

            val contentUnit = intent.getSerializableExtra("contentUnit")
            val contentUnitId = intent.getSerializableExtra("contentUnitId")

            // The id wins when both extras are present; with neither, the activity backs out at
            // once.
            if (contentUnitId != null) {
                // The cast assumes the extra was stored as a Long.
                viewModel.initialize(contentUnitId as Long, unPublishedSubjectId)
            } else if (contentUnit != null) {
                viewModel.initialize(contentUnit as ContentUnit, unPublishedSubjectId)
            } else {
                onBackPressedDispatcher.onBackPressed()
            }


        } else {
            // Fallback when no WebView is present
            processInitialization = false
            // processInitialization is cleared before this call, so layoutResource already yields
            // the fallback layout; the toolbar's controller is assumed to be an
            // M3SimpleController.
            super.onCreate(savedInstanceState)
            (findViewById<Toolbar>(R.id.topMenu).controller as M3SimpleController).menuVisible = false
        }
    }


    override fun onStart() {
        super.onStart()

        audioFocus.requestAudioFocus()
    }

    override fun onStop() {
        super.onStop()

        audioFocus.releaseAudioFocus()
    }

    override fun onDestroy() {
        viewModel.cleanup()
        javascriptInterface.cleanup()

        // The WebView teardown is skipped in the fallback case, where no WebView layout was used.
        if (processInitialization) {
            ui.web.apply {
                removeAllViews()
                clearHistory()
                clearCache(true)
                // A blank page stops the player's scripts and media before the view is paused, its
                // timers halted and the view destroyed.
                loadUrl("about:blank")
                onPause()
                removeAllViews()
                pauseTimers()
                destroy()
            }
        }

        super.onDestroy()
    }

    override fun initialize() {
        super.initialize()
        ui = UIObjects()
    }

    override fun initializeUi() {
        // RTL is decided from the review-mode subject; only in the RTL case is the WebView itself
        // switched as well.
        val isRTL = Languages.isRTLCourseLanguage(
            subjectInReview
        )
        if (isRTL) {
            ui.activityLayout.layoutDirection = View.LAYOUT_DIRECTION_RTL
            ui.web.layoutDirection = View.LAYOUT_DIRECTION_RTL
        } else {
            ui.activityLayout.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }

        ui.headerIcon.visibility = View.GONE
        ui.headerIcon.setImageResource(R.drawable.ic_dictionary_dark_blue_24dp)
        ui.headerClose.visibility = View.GONE

        ui.web.apply {
            // WebView timers are shared by all WebViews in the process, so this undoes pauseTimers
            // from an earlier instance's onDestroy.
            resumeTimers()
            webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    // Forwards page console output to the app log.
                    Rafter.i(consoleMessage?.message())
                    return super.onConsoleMessage(consoleMessage)
                }

                override fun getDefaultVideoPoster(): Bitmap {
                    // Supplies a 1x1 transparent bitmap as the poster for video elements.
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                }
            }
            webViewClient = object : WebViewClient() {
                // Per-load flag that is cleared in onPageStarted and set only by main-frame
                // errors, so a failing image or script inside the page does not count as a failed
                // load.
                private var errors = false

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    errors = false
                    redirectedOnce = false
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    if (request?.isForMainFrame == true) {
                        errors = true
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)

                    // onPageFinished can fire more than once for one started load; redirectedOnce
                    // lets the init script run only on the first error-free call.
                    if (!errors) {
                        if (!redirectedOnce) {
                            redirectedOnce = true
                            // The view model is told the page is up before the script is built and
                            // injected.
                            viewModel.loadingComplete()

                            // The template is read from the raw resource on every injection, and
                            // each placeholder is replaced by plain text, so the template decides
                            // any quoting. For example, with editorMode false and contentUnitId
                            // 42, "{editorMode}" becomes false and "{contentUnitId}" becomes 42.
                            // The keyboard falls back to the bundled default layout's data when
                            // none was emitted. The last placeholder has no braces, so every
                            // occurrence of the word initOptions is replaced, and empty text is
                            // used when the setting is null.
                            var initJS = resources
                                .openRawResource(R.raw.consumer_kit_wrapper_init_unpublished)
                                .bufferedReader()
                                .use { it.readText() }
                                .replace("{editorMode}", editorMode.toString())
                                .replace("{token}", authToken)
                                .replace("{apiBase}", Settings.rootApiEndpoint)
                                .replace("{contentUnitId}", contentUnitId.toString())
                                .replace("{slideshowId}", slideshowId.toString())
                                .replace(
                                    "{keyboard}",
                                    keyboard?.data ?: VirtualKeyboard.getDefault(
                                        resources,
                                        packageName
                                    ).data
                                )
                                .replace(
                                    "{audios}",
                                    AudioFeedbacks.assetsJson(audioFeedbackNormalizedList)
                                )
                                .replace(
                                    "{lowResolution}",
                                    if (viewModel.isLowResolution()) "true" else "false"
                                )
                                .replace("{randomSeed}", Settings.consumerKitRandomSeed ?: "")
                                .replace(
                                    "{slideshowMessage}",
                                    getString(R.string.consumer_kit_wrapper_loading_slideshow)
                                )
                                .replace(
                                    "{feedbackAudioMessage}",
                                    getString(R.string.consumer_kit_wrapper_loading_slideshow_audio)
                                )
                                .replace(
                                    "{selectedSlideMessage}",
                                    getString(R.string.consumer_kit_wrapper_loading_selected_slide)
                                )
                                .replace(
                                    "{slideAssets}",
                                    getString(R.string.consumer_kit_wrapper_loading_slide_assets)
                                )
                                .replace(
                                    "{rotateScreenMessage}",
                                    getString(R.string.consumer_kit_wrapper_rotate_device)
                                )
                                .replace(
                                    "initOptions",
                                    Settings.consumerKitInitOptions ?: ""
                                )

                            // Runs the filled template in the loaded page through a javascript:
                            // URL.
                            view?.loadUrl("javascript:$initJS")
                        }
                    } else {
                        // A main-frame error reports a loading error instead of injecting the
                        // script.
                        viewModel.loadingError()
                    }
                }
            }
            // Page scripts reach the bridge under this name to emit events back to the activity.
            addJavascriptInterface(javascriptInterface, "JavaScriptInterface")
            // Lets the player read file and content URIs, play audio without a tap and keep DOM
            // and database storage; LOAD_CACHE_ELSE_NETWORK serves cached responses even when they
            // are stale before going to the network.
            settings.apply {
                javaScriptEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                allowFileAccessFromFileURLs = true
                allowUniversalAccessFromFileURLs = true
                mediaPlaybackRequiresUserGesture = false
                domStorageEnabled = true
                databaseEnabled = true
                blockNetworkLoads = false
                cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
        }
    }

    override fun initializeListeners() = with(ui) {
        // Navigation states go through throttleFirst, so "complete" emitted twice within 500 ms
        // starts the next activity only once; all other states are handled without delay.
        subscription(viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribe {
                when (it) {
                    "cleanRedirect" -> this@ConsumerKitWrapperUnPublishedActivity.startCleanRedirect(nextActivity)
                    "complete" -> complete()
                    "redirect" -> redirect()
                }
            })

        subscription(viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribe {
                // View toggles are posted to the UI thread because emissions may arrive on another
                // thread.
                when (it) {
                    "error" -> runOnUiThread { error() }
                    "loading" -> runOnUiThread { loading() }
                    "ready" -> runOnUiThread { ready() }
                }
            })

        subscription(viewModel.next.subscribe { nextActivity = it })
        // Stored on the UI thread, the same thread where onPageFinished reads these fields to
        // build the script.
        subscription(viewModel.authToken.subscribe {
            runOnUiThread {
                authToken = it
            }
        })
        subscription(viewModel.audioFeedbackNormalizedList.subscribe {
            runOnUiThread {
                audioFeedbackNormalizedList = it
            }
        })

        subscription(viewModel.slideshowId.subscribe { runOnUiThread { slideshowId = it } })
        // On phones, any slideshow type other than "GAME" swaps the back button for the close
        // button; both finish the activity.
        subscription(viewModel.slideshowType.subscribe {
            runOnUiThread {
                javascriptInterface.setSlideshowType(it)
                if (it != "GAME" && !resources.getBoolean(R.bool.isTablet)) {
                    headerClose.visibility = View.VISIBLE
                    headerBack.visibility = View.GONE
                }
            }
        })
        subscription(viewModel.language.subscribe { language = it })
        subscription(viewModel.publishContentUnitId.subscribe { runOnUiThread { contentUnitId = it } })
        subscription(viewModel.contentPath.subscribe { runOnUiThread { contentPath = it } })
        // Loading the URL starts the page cycle that ends in the script injection in
        // onPageFinished.
        subscription(viewModel.url.subscribe { runOnUiThread { web.loadUrl(it) } })
        // Extras for the next activity; redirect consumes them and then clears them.
        subscription(viewModel.navigateParameters.subscribe { navigateParameters = it })
        subscription(viewModel.editorMode.subscribe { editorMode = it })
        subscription(viewModel.keyboard.subscribe { keyboard = it })

        // Leaving before any result was shown is logged as a drop.
        headerBack.setOnClickListener {
            if (!resultIsShown) viewModel.logDropEvent()
            finish()
        }

        headerClose.setOnClickListener {
            if (!resultIsShown) viewModel.logDropEvent()
            finish()
        }

        headerIcon.setOnClickListener {
            viewModel.dictionary()
        }

        // The retry action of the top error banner asks the view model to load again.
        subscription(
            onScreenInformation.top.onError.subscribe { viewModel.retry() }
        )

        subscription(
            javascriptInterface.slideshowLoadError
                .subscribeUiThread(this@ConsumerKitWrapperUnPublishedActivity) {
                    viewModel.messages.top.errorWithAction.onNext(
                        mapOf(
                            Pair(
                                "message", ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed)
                            ), Pair(
                                "label", ParameterizedMessage(R.string.consumer_kit_retry_download)
                            )
                        )
                    )

                    viewModel.state.onNext("error")
                }
        )

        subscription(
            javascriptInterface.resultIsShown
                .subscribeUiThread(this@ConsumerKitWrapperUnPublishedActivity) {
                    resultIsShown = true
                }
        )

        subscription(
            javascriptInterface.screenshot
                .subscribeUiThread(this@ConsumerKitWrapperUnPublishedActivity) {
                    // Only the last path segment is kept, so "/data/x/shot.jpg" becomes
                    // "shot.jpg", which is then appended to the app's content URI.
                    val fileName = it.split("/").last()

                    shareScreenshot(fileName)
                }
        )
    }

    /**
     * Offers the JPEG through a chooser as EXTRA_STREAM; the URI points into files/ under the
     * app's own content authority, so the file has to be served there.
     */
    internal fun shareScreenshot(fileName: String) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "image/jpeg"
        share.putExtra(
            Intent.EXTRA_STREAM,
            Uri.parse("content://de.dortevo.university.mobile.languageapplication/files/$fileName")
        )
        startActivity(Intent.createChooser(share, getString(R.string.consumer_kit_share_screenshot)))
    }

    @Throws(FileNotFoundException::class)
    private fun printScreenshot(fileName: String) {
        val photoPrinter = PrintHelper(this)
        photoPrinter.scaleMode = PrintHelper.SCALE_MODE_FIT
        photoPrinter.printBitmap(
            fileName,
            Uri.parse("content://de.dortevo.university.mobile.languageapplication/files/$fileName")
        )
    }

    /**
     * Spinner shown and WebView hidden while the view model reports loading.
     */
    private fun loading() {
        ui.loading.visibility = View.VISIBLE
        ui.web.visibility = View.GONE
    }

    /**
     * Spinner hidden and WebView shown once the content is ready.
     */
    private fun ready() {
        ui.loading.visibility = View.GONE
        ui.web.visibility = View.VISIBLE
    }

    /**
     * Both views are hidden, leaving room for the error banner.
     */
    private fun error() {
        ui.loading.visibility = View.GONE
        ui.web.visibility = View.GONE
    }
    /**
     * Copies each navigate parameter into the intent, then swaps in an empty map, so a second
     * redirect carries no extras until new ones arrive.
     */
    private fun redirect() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        for ((key, value) in navigateParameters) {
            intent.putExtra(key, value)
        }

        navigateParameters = HashMap()
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    private fun complete() {
        // The next activity is started before this one finishes, so this one leaves the back
        // stack.
        redirect()
        finish()
    }
}
