/*
 * Displays a document named by the intent's "url" and "contentType" extras: a web page in a
 * WebView, a video in a VideoView, or a PDF that the view model downloads and then hands to an
 * external viewer. onCreate first checks that a WebView can be built, and if it cannot, it picks a
 * fallback layout and skips the view model. Otherwise the extras go to the view model. Its
 * contentType and url streams fill the two lateinit fields, and each url emission runs handleUrl
 * on the UI thread. contentType must arrive before url, because handleUrl reads that field. The
 * retry action on the error banner runs handleUrl again with the stored values.
 */
package de.dortevo.university.mobile.languageapplication.ui.document

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.VideoView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.util.AudioFocus
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.m3simple.M3SimpleController

class DocumentActivity : BaseActivity() {

    /**
     * onCreate clears processInitialization before calling super.onCreate, so the fallback layout
     * is chosen before the base class setup runs.
     */
    override val layoutResource: Int
        get() = if (processInitialization) {
            R.layout.activity_document
        } else {
            R.layout.activity_webview_not_present
        }

    /**
     * Lazy so the system service is fetched only once the activity has a context; first used in
     * onStart.
     */
    private val audioFocus by lazy {
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        AudioFocus(audioManager)
    }
    /**
     * Any result from the PDF viewer, whatever its result code, closes this screen as well.
     */
    private val pdfActResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            finish()
        }

    override val viewModelClass: Class<DocumentViewModel>
        get() = DocumentViewModel::class.java

    override val viewModel: DocumentViewModel by lazy {
        super.viewModel as DocumentViewModel
    }

    override val toolbar by lazy {
        findViewById<Toolbar>(R.id.topMenu)
    }

    override val toolbarController: M3SimpleController by lazy {
        super.toolbarController as M3SimpleController
    }

    /**
     * Both fields are written only by the view model subscriptions and read by handleUrl; reading
     * either before its first emission throws.
     */
    private lateinit var contentType: String
    private lateinit var currentUrl: String

    //UI
    private val ui = object {
        val activity by lazy { findViewById<View>(R.id.activity) }
        val loading by lazy { findViewById<ProgressBar>(R.id.loading) }
        val video by lazy { findViewById<VideoView>(R.id.video) }
        val videoParent by lazy { findViewById<RelativeLayout>(R.id.videoParent) }
        val web by lazy { findViewById<WebView>(R.id.web) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Creating a WebView fails when no WebView implementation is installed
        try {
            // A throwaway WebView is created and destroyed at once just to test whether a WebView
            // implementation is available.
            val webView = WebView(this)
            webView.destroy()
        } catch (e: Exception) {
            processInitialization = false
            super.onCreate(savedInstanceState)
            return
        }

        super.onCreate(savedInstanceState)
        // API 33+ uses the typed overload, older versions the deprecated cast; either way a
        // missing extra becomes null and is passed on as is.
        val contentType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("contentType", String::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("contentType") as? String
        }

        val url = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("url", String::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("url") as? String
        }

        viewModel.initialize(contentType, url)
    }

    override fun onStart() {
        super.onStart()
        // Audio focus is held only while the activity is visible and is given back in onStop.
        audioFocus.requestAudioFocus()
    }

    override fun onStop() {
        super.onStop()
        audioFocus.releaseAudioFocus()
    }

    // Releases the web view's resources
    override fun onDestroy() {
        // ui.web is touched only when the WebView layout was inflated. Loading about:blank stops
        // the current content, and pauseTimers pauses timers for every WebView in the process
        // before destroy.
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

    override fun initializeUi() {
        toolbarController.backVisible = true
    }

    override fun initializeListeners() {
        // Storing the type alone does not trigger display; only a url emission runs handleUrl.
        viewModel.contentType
            .subscribe {
                contentType = it
            }
            .subscription()

        viewModel.url
            .subscribe {
                currentUrl = it
                // The emission may arrive off the main thread, so view work is posted to the UI
                // thread.
                runOnUiThread {
                    handleUrl()
                }
            }
            .subscription()

        viewModel.pdfUrl
            .subscribe { uri ->
                runOnUiThread {
                    val contentUriText =
                        Uri.parse("content://de.dortevo.university.mobile.languageapplication/files/$uri")
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        this.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        setDataAndType(
                            contentUriText,
                            "application/pdf"
                        )
                    }

                    // If no app handles PDFs, a warning is shown and the screen stays open; the
                    // spinner is hidden in both cases.
                    try {
                        pdfActResult.launch(intent)
                    } catch (e: ActivityNotFoundException) {
                        onScreenInformation.top.warning(
                            ui.activity, getString(R.string.document_pdf_viewer_not_found)
                        )
                    }
                    ui.loading.visibility = View.GONE
                }
            }
            .subscription()

        viewModel.pdfLoadingFailed
            .subscribe {
                runOnUiThread {
                    ui.loading.visibility = View.GONE
                    // This banner's action feeds the onError stream below, which starts the retry.
                    onScreenInformation.top.errorWithAction(
                        ui.activity,
                        getString(R.string.document_downloading_assets_failed),
                        getString(R.string.document_retry_download)
                    )
                }
            }
            .subscription()

        onScreenInformation.top.onError
            .subscribe {
                // Repeats the last load, for example downloading a PDF again, using the stored
                // content type and URL.
                handleUrl()
            }
            .subscription()

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Back always closes the screen and does not step back through WebView history.
                override fun handleOnBackPressed() {
                    finish()
                }
            }
        )

        // The toolbar's back button goes through the dispatcher, so it reaches the same callback
        // as the system back.
        toolbarController.backListener = {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initializeWebView() {
        // Everything stays hidden until onPageFinished reveals the page, while the spinner set by
        // handleUrl keeps showing.
        ui.web.visibility = View.GONE
        ui.video.visibility = View.GONE
        ui.videoParent.visibility = View.GONE

        // Undoes a process-wide pauseTimers from an earlier onDestroy, which would otherwise leave
        // this WebView's timers paused.
        ui.web.resumeTimers()

        ui.web.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                return super.onConsoleMessage(consoleMessage)
            }
        }

        ui.web.webViewClient = object : WebViewClient() {
            // Reset at each page start. Only a failed main frame counts as an error and keeps the
            // page hidden behind the retry banner.
            private var errors: Boolean = false
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                errors = false
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Failures of images, scripts and other subresources are ignored; only the page
                // itself decides whether the load failed.
                if (request?.isForMainFrame == true) {
                    errors = true
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // On error the spinner stays visible and the page stays hidden behind the retry
                // banner.
                if (!errors) {
                    ui.web.visibility = View.VISIBLE
                    ui.loading.visibility = View.GONE
                } else {
                    onScreenInformation.top.errorWithAction(
                        ui.activity,
                        getString(R.string.document_downloading_assets_failed),
                        getString(R.string.document_retry_download)
                    )
                }

                // Hides the cookie banner and forces left-to-right layout
                view?.loadUrl(
                    "javascript:(function() {var c = document.getElementsByClassName('cookie-container ng-star-inserted')[0]; if (c) c.style.display=\"none\";\n document.body.style.direction = 'ltr'; \n document.body.style.textAlign = 'left';})()"
                )
            }
        }

        // JavaScript must be on for the page and for the injected script; wide viewport plus
        // overview mode fit the page to the screen width.
        val webSettings: WebSettings = ui.web.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
    }

    private fun initializeVideoView() {
        // Shows the video container and hides the page, so the VideoView is the only content on
        // screen.
        ui.video.visibility = View.VISIBLE
        ui.videoParent.visibility = View.VISIBLE
        ui.web.visibility = View.GONE
    }

    private fun initializePdfView() {
        // Nothing is shown here; the spinner stays visible until pdfUrl or pdfLoadingFailed hides
        // it.
        ui.video.visibility = View.GONE
        ui.videoParent.visibility = View.GONE
        ui.web.visibility = View.GONE
    }

    private fun handleUrl() {
        ui.loading.visibility = View.VISIBLE
        // Any other content type leaves the spinner visible and shows no content.
        when (contentType) {
            "web" -> {
                initializeWebView()
                ui.web.loadUrl(currentUrl)
            }

            "video" -> {
                initializeVideoView()
                ui.video.setVideoPath(currentUrl)
                ui.video.setMediaController(MediaController(this))
                ui.video.start()
                // The spinner is hidden right after start, without waiting for the video to
                // prepare.
                ui.loading.visibility = View.GONE
            }

            "pdf" -> {
                initializePdfView()
                viewModel.downloadPdf(currentUrl)
            }
        }
    }
}
