/*
 * Hosts a storyline lesson in a WebView, and switches to a fallback layout when no WebView can be
 * created. The view model sends in the lesson URL, the next activity and the navigation extras as
 * streams, and its state strings drive both the view visibility and the navigation. A JavaScript
 * bridge passes a score result back into slideshowScoreResult. When the activity is destroyed,
 * that result decides whether completion or a drop is logged. Audio focus is held from onStart
 * until onStop.
 */
package de.dortevo.university.mobile.languageapplication.ui.storyline

import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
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

import com.dortevo.university.statistic.core.dto.SlideshowScoreResult

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.AudioFocus
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.m3simple.M3SimpleController

import java.io.Serializable
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

class StorylineActivity : BaseActivity() {

    private lateinit var ui: UIObjects
    private lateinit var nextActivity: Class<out AppCompatActivity>
    /**
     * Null means no score has arrived, and onDestroy then logs a drop instead of a completion.
     * Both paths through onCreate reset it to null.
     */
    internal var slideshowScoreResult: SlideshowScoreResult? = null
    private val audioFocus by lazy { AudioFocus(getSystemService(AUDIO_SERVICE) as AudioManager) }
    private val javascriptInterface = JavaScriptInterface()
    /**
     * Extras that redirect copies onto the next intent. They are cleared afterwards, so each set
     * is used only once.
     */
    private var navigateParameters: Map<String, Serializable> = hashMapOf()

    /**
     * onCreate clears processInitialization before calling super.onCreate in the fallback path, so
     * this getter picks the layout for a device without a WebView.
     */
    override val layoutResource: Int
        get() = if (processInitialization) R.layout.activity_storyline else R.layout.activity_webview_not_present

    override val viewModelClass = StorylineViewModel::class.java

    override val viewModel: StorylineViewModel by lazy { super.viewModel as StorylineViewModel }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Creating a WebView fails when no WebView implementation is available on the device
        try {
            // Builds and destroys a throwaway WebView only to check whether construction throws.
            WebView(this).destroy()
        } catch (exception: Exception) {
            processInitialization = false
            super.onCreate(savedInstanceState)
            // In the fallback path the toolbar menu is hidden and the method returns before
            // reading any extras, so the view model is never initialized with a lesson.
            val toolbar: Toolbar = findViewById(R.id.topMenu)
            val controller = toolbar.controller as M3SimpleController
            controller.menuVisible = false
            slideshowScoreResult = null
            return
        }
        super.onCreate(savedInstanceState)

        val unpublished = intent.getBooleanExtra("contentUnitUnPublished", false)
        val contentUnit = intent.getSerializableExtra("contentUnit")
        val id = intent.getSerializableExtra("contentUnitId")

        // The id takes precedence over the serialized unit. For example, if both extras are
        // present, initialize(id) runs. If neither is present, the activity backs out.
        when {
            id != null -> viewModel.initialize(id as Long, unpublished)
            contentUnit != null -> viewModel.initialize(contentUnit as ContentUnit, unpublished)
            else -> onBackPressedDispatcher.onBackPressed()
        }
        slideshowScoreResult = null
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
        // A local copy lets the nullable property smart-cast for logLessonComplete.
        val slideshowScoreResult = slideshowScoreResult
        if (slideshowScoreResult == null) {
            viewModel.logDropEvent()
        } else {
            viewModel.logLessonComplete(slideshowScoreResult)
        }
        viewModel.cleanup()
        javascriptInterface.cleanup()
        // Teardown loads about:blank, pauses the WebView and its timers, and only then destroys
        // it. pauseTimers affects every WebView in the process.
        if (processInitialization) {
            ui.web.removeAllViews()
            ui.web.clearHistory()
            ui.web.clearCache(true)
            ui.web.loadUrl("about:blank")
            ui.web.onPause()
            ui.web.removeAllViews()
            ui.web.pauseTimers()
            ui.web.destroy()
        }
        super.onDestroy()
    }


    override fun initialize() {
        super.initialize()

        ui = UIObjects()
    }

    override fun initializeUi() {
        ui.headerIcon.visibility = View.GONE
        ui.headerIcon.setImageResource(R.drawable.ic_dictionary_dark_blue_24dp)
        ui.headerClose.visibility = View.GONE

        // Timers are process-wide, so they are resumed here in case an earlier instance's
        // onDestroy paused them.
        ui.web.resumeTimers()
        ui.web.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                return super.onConsoleMessage(consoleMessage)
            }
        }
        ui.web.webViewClient = object : WebViewClient() {

            // Reset on every page start and set only by main-frame errors, so a failed subresource
            // does not fail the whole page.
            private var errors = false

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                errors = false
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame == true) {
                    errors = true
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // On success the two raw scripts are injected. The first gets a javascript:
                // prefix, while the second is passed to loadUrl exactly as stored, so its file
                // content must already be a loadable URL.
                if (errors == false) {
                    viewModel.loadingComplete()

                    // Inject the XMLHttpRequest replacement script and the background color script
                    resources.openRawResource(R.raw.xmlhttprequestfaker).bufferedReader().use { it.readText() }.run {
                        view?.loadUrl("javascript:$this")
                    }
                    resources.openRawResource(R.raw.storyline_change_background_color).readBytes().run {
                        view?.loadUrl(String(this, Charset.defaultCharset()))
                    }
                } else {
                    viewModel.loadingError()
                }
            }
        }
        // Exposes javascriptInterface to page scripts under this name. Its scoreResult stream
        // feeds slideshowScoreResult.
        ui.web.addJavascriptInterface(javascriptInterface, "FakeXMLHttpRequest")
        // These settings let file-URL pages reach files, content and any origin, and they read
        // from cache before the network.
        ui.web.settings.let {
            it.javaScriptEnabled = true
            it.allowFileAccess = true
            it.allowContentAccess = true
            it.allowFileAccessFromFileURLs = true
            it.allowUniversalAccessFromFileURLs = true
            it.blockNetworkLoads = false
            it.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
    }

    override fun initializeListeners() {
        // Navigation states keep only the first emission in each 500 ms window. For example, two
        // "redirect" states 200 ms apart start only one activity.
        subscription(viewModel.state.filter { States.shallThrottle(it) }.throttleFirst(500, TimeUnit.MILLISECONDS).subscribe {
            when (it) {
                "redirect" -> {
                    redirect()
                }
                "complete" -> {
                    complete()
                }
                "cleanRedirect" -> {
                    (this@StorylineActivity).startCleanRedirect(nextActivity)
                }
            }
        })

        // The other states are not throttled, and each hops to the main thread because it changes
        // view visibility.
        subscription(viewModel.state.filter { !States.shallThrottle(it) }.subscribe {
            when (it) {
                "loading" -> runOnUiThread {
                    loading()
                }
                "ready" -> runOnUiThread {
                    ready()
                }
                "error" -> runOnUiThread {
                    error()
                }
            }
        })

        // nextActivity is lateinit, so next must emit before any redirect state, or redirect
        // throws.
        subscription(viewModel.next.subscribe {
            nextActivity = it
        })

        subscription(viewModel.url.subscribe {
            runOnUiThread {
                ui.web.loadUrl(it)
            }
        })

        subscription(viewModel.navigateParameters.subscribe {
            navigateParameters = it
        })

        subscription(javascriptInterface.scoreResult.subscribeUiThread(this) {
            slideshowScoreResult = it
        })

        ui.headerBack.setOnClickListener { finish() }
        ui.headerClose.setOnClickListener { viewModel.home() }
        ui.headerIcon.setOnClickListener { viewModel.dictionary() }

        // An error reported by the top on-screen information triggers a retry in the view model.
        subscription(onScreenInformation.top.onError.subscribe {
            viewModel.retry()
        })
    }


    private fun loading() {
        ui.loading.visibility = View.VISIBLE
        ui.web.visibility = View.GONE
    }

    private fun ready() {
        ui.loading.visibility = View.GONE
        ui.web.visibility = View.VISIBLE
    }

    private fun error() {
        ui.loading.visibility = View.GONE
        ui.web.visibility = View.GONE
    }

    /**
     * Builds an explicit intent to nextActivity with a fade transition. This activity stays open
     * unless complete calls it.
     */
    private fun redirect() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        for ((key, value) in navigateParameters) {
            intent.putExtra(key, value)
        }
        // Cleared before startActivity so that a later redirect does not resend these extras.
        navigateParameters = hashMapOf()
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    /**
     * Redirects first, then finishes, which removes this activity from the back stack and leads to
     * the logging in onDestroy.
     */
    private fun complete() {
        redirect()
        finish()
    }

    /**
     * Looks up each view when constructed, so it must be created after the layout is set.
     * initialize creates it.
     */
    private inner class UIObjects {
        val headerBack: ImageButton = findViewById(R.id.headerBack)
        val headerClose: ImageButton = findViewById(R.id.headerClose)
        val headerIcon: ImageButton = findViewById(R.id.headerIcon)

        val loading: ProgressBar = findViewById(R.id.loading)
        val web: WebView = findViewById(R.id.web)
    }

}
