/*
 * Hosts a web-based slideshow player in a WebView, feeding it session values from a view model and
 * answering some of its network requests locally. onCreate first tries to build a WebView, and if
 * that fails it switches to a fallback layout with only a working back button. Reactive streams
 * from the view model store the token, ids, content path and audio feedback list, and the url
 * stream loads the page. On the first error-free page finish, the activity injects a raw
 * JavaScript resource and calls initConsumer with the stored values. State strings from the same
 * view model toggle loading, ready and error views and trigger navigation.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumerkitwrapper

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedbackNormalized
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.tools.AudioFeedbacks
import de.dortevo.university.mobile.languageapplication.data.tools.LrsProgressTracking
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.AudioFocus
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect

import java.io.ByteArrayInputStream
import java.io.Serializable
import java.util.concurrent.TimeUnit

import timber.log.Timber

class ConsumerKitWrapperActivity : BaseActivity() {

    private val viewModelClass = ConsumerKitWrapperViewModel::class.java
    /**
     * Calls super.getViewModel() rather than the override, which avoids recursion, and caches the
     * cast so later calls skip it.
     */
    private val viewModelLazy by lazy { super.getViewModel() as ConsumerKitWrapperViewModel }
    override fun getViewModel(): ConsumerKitWrapperViewModel {
        return viewModelLazy
    }

    override fun getViewModelClass(): Class<ConsumerKitWrapperViewModel> {
        return viewModelClass
    }

    /**
     * onCreate clears the process-initialization flag before calling super.onCreate when no
     * WebView could be built, and that selects the fallback layout here.
     */
    override fun getLayoutResource(): Int {
        if (!getProcessInitialization()) {
            return R.layout.activity_webview_not_present
        }

        return R.layout.activity_consumer_kit_wrapper
    }

    /**
     * These are filled on the UI thread from view model streams and read in onPageFinished. If a
     * stream has not emitted by then, initConsumer gets the empty or zero default.
     */
    var contentPath = ""
    var slideshowId: Long = 0
    var authToken = ""
    var contentUnitId: Long = 0
    var audioFeedbackNormalizedList = listOf<AudioFeedbackNormalized>()

    override fun onCreate(savedInstanceState: Bundle?) {
        var webviewAvailable = true

        // A throwaway WebView checks whether a WebView provider can be created at all; any
        // exception counts as unavailable.
        try {
            WebView(this)
        } catch (e: Exception) {
            webviewAvailable = false
        }

        if (webviewAvailable) {
            super.onCreate(savedInstanceState)
            val contentUnitSerializable = intent.getSerializableExtra("contentUnit")
            val publishContentUnitId = intent.getSerializableExtra("contentUnitId")
            // A contentUnitId extra wins over a contentUnit extra. With neither extra present, the
            // activity backs out straight away, and an extra of another type fails the cast.
            if (publishContentUnitId != null) {
                viewModel.initialize(publishContentUnitId as Long)
            } else if (contentUnitSerializable != null) {
                viewModel.initialize(contentUnitSerializable as ContentUnit)
            } else {
                onBackPressed()
            }
        } else {
            // The flag has to be cleared before super.onCreate so the fallback layout is used.
            // That layout gets a hidden close button and a back button that finishes.
            setProcessInitialization(false)

            super.onCreate(savedInstanceState)

            findViewById<ImageButton>(R.id.headerClose).visibility = View.GONE
            val headerBack = findViewById<ImageButton>(R.id.headerBack)
            headerBack.setOnClickListener {
                finish()
            }
        }
    }

    /**
     * Built lazily, so the audio service is looked up on first use. Focus is held only between
     * onStart and onStop.
     */
    private val audioFocus by lazy {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        AudioFocus(audioManager)
    }

    override fun onStart() {
        super.onStart()
        audioFocus.requestAudioFocus()
    }

    override fun onStop() {
        super.onStop()
        audioFocus.releaseAudioFocus()
    }

    /**
     * The interceptor and JavaScript interface are cleaned up before teardown. The WebView steps
     * are skipped on the fallback layout, which has no web view.
     */
    override fun onDestroy() {
        viewModel.cleanup()
        requestInterceptor.cleanup()
        javascriptInterface.cleanup()

        if (getProcessInitialization()) {

            ui.web.removeAllViews()
            ui.web.clearHistory()
            ui.web.clearCache(true)
            ui.web.loadUrl("about:blank")
            ui.web.onPause()
            ui.web.removeAllViews()
            // pauseTimers affects every WebView in the process, which is why initializeUi calls
            // resumeTimers before setting up this one.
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

        ui.web.resumeTimers()

        ui.web.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Timber.e("#### ConsumerKitWrapperActivity.onConsoleMessage :: %s", consoleMessage?.message())

                return super.onConsoleMessage(consoleMessage)
            }
        }

        ui.web.webViewClient = object : WebViewClient() {
            // This is reset at each page start and set only by main-frame errors, so a failed
            // subresource does not block initialization.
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

                if (!errors) {

                    // Injection runs once per activity, and any later page finish is ignored.
                    if (!redirectedOnce) {
                        redirectedOnce = true
                        viewModel.loadingComplete()
                        // The raw script is evaluated through a javascript: URL before
                        // initConsumer, so it is in place when the consumer starts.
                        val js = resources.openRawResource(R.raw.xmlhttprequestfaker).bufferedReader().use { it.readText() }
                        view?.loadUrl("javascript:$js")

                        // The hash is appended after 1250 ms. For example, with slideshowId 42,
                        // the location becomes the current URL followed by #42.
                        ui.web.loadUrl("javascript:initConsumer('$authToken', undefined, ${contentUnitId}, JSON.parse('${AudioFeedbacks.assetsJson(audioFeedbackNormalizedList)}')); setTimeout(function () { window.location = window.location + '#${slideshowId}'; }, 1250);")
                    }

                } else {
                    viewModel.loadingError()
                }

            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                Timber.e("#### ConsumerKitWrapperActivity.shouldInterceptRequest :: %s", request?.url?.path ?: "")

                // An empty string means "not handled". Slideshow paths get the interceptor's JSON.
                // Result paths get the stored result only while offline, and if nothing has been
                // submitted yet, resultResponse is still empty, so the request goes to the network
                // even offline.
                val response = when {
                    LrsProgressTracking.isConsumerKitSlideshowUrl(request?.url?.path ?: "") -> {
                        requestInterceptor.slideshow()
                    }
                    LrsProgressTracking.isConsumerKitResultUrl(request?.url?.path ?: "") -> {
                        if (!viewModel.isOnline()) {
                            // answered locally while offline
                            resultResponse
                        } else {
                            ""
                        }
                    }
                    else -> {
                        ""
                    }
                }

                // Local answers are wrapped as 200 JSON with permissive CORS and no-cache headers,
                // so the page's cross-origin requests accept them and nothing caches them.
                return if (response != "") {
                    WebResourceResponse("application/json", "utf-8", 200, "OK", mapOf(
                            "Access-Control-Allow-Credentials" to "true",
                            "Access-Control-Allow-Headers" to "DNT,X-CustomHeader,Keep-Alive,User-Agent,X-Requested-With,If-Modified-Since,Cache-Control,Content-Type,Authorization,x-experience-api-version",
                            "Access-Control-Allow-Methods" to "GET,PUT,POST,DELETE,PATCH,OPTIONS",
                            "Access-Control-Allow-Origin" to "*",
                            "Allow" to "GET,PUT,POST,DELETE,PATCH,OPTIONS",
                            "Cache-Control" to "no-cache,no-store,max-age=0,must-revalidate",
                            "Content-Type" to "application/json;charset=UTF-8",
                            "Expires" to "0",
                            "Pragma" to "no-cache"
                    ), ByteArrayInputStream(response.toByteArray()))
                } else {
                    super.shouldInterceptRequest(view, request)
                }
            }
        }

        // The page reaches native code under the name FakeXMLHttpRequest, and submitted results
        // come back through resultProvider.
        ui.web.addJavascriptInterface(javascriptInterface, "FakeXMLHttpRequest")

        ui.web.settings.javaScriptEnabled = true
        ui.web.settings.allowFileAccess = true
        ui.web.settings.allowContentAccess = true
        // The file-URL access flags let pages loaded from local files read other files and cross
        // origins. Cache-else-network serves cached copies before going online.
        ui.web.settings.allowFileAccessFromFileURLs = true
        ui.web.settings.allowUniversalAccessFromFileURLs = true
        ui.web.settings.blockNetworkLoads = false
        ui.web.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
    }

    override fun initializeListeners() {

        // Navigation states keep only the first emission within 500 ms, so a repeated state cannot
        // start two activities. The other states switch views on the UI thread.
        subscription(viewModel.state.filter { States.shallThrottle(it) }.throttleFirst(500, TimeUnit.MILLISECONDS).subscribe {
            when (it) {
                "redirect" -> redirect()
                "complete" -> complete()
                "cleanRedirect" -> startCleanRedirect(nextActivity)
            }
        })

        subscription(viewModel.state.filter { !States.shallThrottle(it) }.subscribe {
            when (it) {
                "loading" -> { runOnUiThread { loading() } }
                "ready" -> { runOnUiThread { ready() } }
                "error" -> { runOnUiThread { error() } }
            }
        })

        // nextActivity is lateinit, so this must emit before a redirect or complete state;
        // otherwise redirect throws.
        subscription(viewModel.next.subscribe {
            nextActivity = it
        })

        subscription(viewModel.authToken.subscribe {
            runOnUiThread { authToken = it }
        })

        subscription(viewModel.audioFeedbackNormalizedList.subscribe {
            runOnUiThread { audioFeedbackNormalizedList = it }
        })

        subscription(viewModel.slideshowId.subscribe {
            runOnUiThread { slideshowId = it }
        })

        subscription(viewModel.slideshowType.subscribe {
            runOnUiThread { javascriptInterface.setSlideshowType(it) }
        })

        subscription(viewModel.publishContentUnitId.subscribe {
            runOnUiThread { contentUnitId = it }
        })

        subscription(viewModel.contentPath.subscribe {
            runOnUiThread {
                contentPath = it
                requestInterceptor.setPath(contentPath)
            }
        })

        // Loading this URL starts the chain that ends in onPageFinished and the initConsumer call.
        subscription(viewModel.url.subscribe {
            runOnUiThread { ui.web.loadUrl(it) }
        })

        subscription(viewModel.navigateParameters.subscribe {
            navigateParameters = it
        })

        ui.headerBack.setOnClickListener { finish() }

        ui.headerClose.setOnClickListener { viewModel.home() }

        ui.headerIcon.setOnClickListener { viewModel.dictionary() }

        // Tapping the error overlay asks the view model to retry.
        subscription(onScreenInformation.onError.subscribe {
            viewModel.retry()
        })
    }

    private var redirectedOnce = false
    /**
     * Each submitted result overwrites the previous one, so offline result requests get the latest
     * message.
     */
    private var resultResponse = ""

    private val requestInterceptor by lazy { RequestInterceptor() }
    private val resultProvider = object : ResultProvider {
        override fun onResultSubmit(message: String) {
            resultResponse = message
        }
    }

    /**
     * Properties initialize in declaration order, so resultProvider must stay above this line or
     * the interface would receive null.
     */
    private val javascriptInterface = JavaScriptInterface(resultProvider)

    private lateinit var nextActivity: Class<out AppCompatActivity>
    private var navigateParameters = mapOf<String, Serializable?>()

    lateinit var ui: UIObjects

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
     * The parameters are attached as extras and then cleared, so they apply to exactly one
     * navigation.
     */
    private fun redirect() {
        val intent = Intent()
        intent.setClass(this.applicationContext, nextActivity)

        navigateParameters.forEach {
            intent.putExtra(it.key, it.value)
        }
        navigateParameters = mapOf()

        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Finishing after redirect removes this activity from the back stack.
     */
    private fun complete() {
        redirect()
        finish()
    }

    /**
     * Each view is looked up at construction, so an instance is valid only after the layout is
     * set, which is why initialize creates it. On the fallback layout, lookups of missing ids
     * return null.
     */
    inner class UIObjects {
        val headerBack = findViewById<ImageButton>(R.id.headerBack)
        val headerClose = findViewById<ImageButton>(R.id.headerClose)
        val headerIcon = findViewById<ImageButton>(R.id.headerIcon)

        val loading = findViewById<ProgressBar>(R.id.loading)

        val web = findViewById<WebView>(R.id.web)
    }
}
