/*
 * Hosts a web-based lesson player in a WebView and connects it to a view model and a JavaScript
 * bridge. On creation it reads a content unit id from the intent and passes it to the view model.
 * The view model's streams then fill the token, slideshow id, keyboard, audio list and content
 * path, which the page-finished handler writes into a script and runs in the page. While content
 * is offline, request interception serves game packs, slideshow JSON, images, audio and asset
 * metadata from local sources instead of the network. State streams drive the loading, ready and
 * error views and navigation; bridge streams report load results, scores, screenshots and
 * completion.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.LayerDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Build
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
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.print.PrintHelper
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.Settings
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedbackNormalized
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard
import de.dortevo.university.mobile.languageapplication.data.tools.Assets
import de.dortevo.university.mobile.languageapplication.data.tools.AudioFeedbacks
import de.dortevo.university.mobile.languageapplication.data.tools.LrsProgressTracking
import de.dortevo.university.mobile.languageapplication.data.tools.VirtualKeyboard
import de.dortevo.university.mobile.languageapplication.rafter.Rafter
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.consumer.autoplay.ActivityAutoPlayFragment
import de.dortevo.university.mobile.languageapplication.ui.consumer.feedback.ActivityFeedbackFragment
import de.dortevo.university.mobile.languageapplication.ui.util.AudioFocus
import de.dortevo.university.mobile.languageapplication.ui.util.hideWithAnimation
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.showWithAnimation
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.m3simple.M3SimpleController
import kotlinx.coroutines.launch
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class ConsumerKitWrapperActivity : BaseActivity() {

	companion object {
		/**
		 * Milliseconds the continue button's fill takes to go from empty to full; when it ends,
		 * continue fires on its own.
		 */
		private const val ANIMATION_DURATION = 5000L
		/**
		 * 10000 is the full level of a ClipDrawable, so animating up to it reveals the whole
		 * progress layer.
		 */
		private const val MAX_LEVEL = 10000
	}

	/**
	 * Lazy, so the AudioManager is fetched the first time onStart asks for focus. Focus is taken
	 * in onStart and given back in onStop, so it is held only while the screen is visible.
	 */
	private val audioFocus: AudioFocus by lazy {
		AudioFocus(getSystemService(AUDIO_SERVICE) as AudioManager)
	}
	/**
	 * Gets the content path through setPath from the contentPath stream, serves the offline
	 * responses in shouldInterceptRequest, and is cleaned up in onDestroy.
	 */
	private val requestInterceptor: RequestInterceptor by lazy { RequestInterceptor() }
	/**
	 * Registered with the page under the name JavaScriptInterface in initializeUi; its result
	 * streams are subscribed in initializeListeners.
	 */
	internal val javascriptInterface = JavaScriptInterface()

	/**
	 * Set in initialize(). onDestroy reads it only when processInitialization is true, so the
	 * WebView teardown never runs on the fallback layout.
	 */
	internal lateinit var ui: UIObjects
	/**
	 * Passed to the autoplay fragment when the next content unit is offered.
	 */
	internal var language = "en"
	/**
	 * Reset to false each time a new content unit id is published. While it is false, onDestroy
	 * logs a drop event and close() may ask for confirmation first.
	 */
	internal var isLessonCompleted = false
	/**
	 * When true, no branch in shouldInterceptRequest matches, so every request takes the default
	 * WebView handling. It is written from the stream without runOnUiThread and read on the
	 * WebView's request thread.
	 */
	internal var onlineContent = false
	private var contentPath = ""
	private var authToken = ""
	private var keyboard: Keyboard? = null
	private var navigateParameters: Map<String, Serializable> = HashMap()
	private var audioFeedbackNormalizedList: List<AudioFeedbackNormalized> = emptyList()
	/**
	 * Cleared at each page start, so the init script and loadingComplete run at most once per page
	 * load, even if onPageFinished fires more than once.
	 */
	private var redirectedOnce = false
	/**
	 * Only the first request whose path holds "/packs/" starts the pre-cache. error() clears this
	 * flag so a later load can start it again.
	 */
	private var isGamePreCacheCalledOnce = false
	private var contentUnitId = 0L
	private var slideshowId = 0L

	/**
	 * Set when the user is sent to a store page from the failure popup, or by the
	 * slideshowCompleted stream. onResume consumes it once and re-runs viewModel.initialize().
	 */
	private var initOnResultUpdateChrome = false

	/**
	 * Filled from viewModel.next. redirect and cleanRedirect read it, so calling either before
	 * next has emitted throws UninitializedPropertyAccessException.
	 */
	private lateinit var nextActivity: Class<out AppCompatActivity>

	/**
	 * Chooses the full player layout, or a fallback layout when onCreate found that no WebView can
	 * be created.
	 */
	override val layoutResource: Int
		get() = if (processInitialization) {
			R.layout.activity_consumer_kit_wrapper
		} else {
			R.layout.activity_webview_not_present
		}

	override val viewModelClass: Class<ConsumerKitWrapperViewModel> = ConsumerKitWrapperViewModel::class.java
	override val viewModel: ConsumerKitWrapperViewModel by lazy { super.viewModel as ConsumerKitWrapperViewModel }

	/**
	 * Phones are locked to sensor landscape; tablets keep whatever orientation the system gives.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		if (!resources.getBoolean(R.bool.isTablet)) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
		}

		// Constructing a throwaway WebView throws when the system cannot provide one.
		// processInitialization is set before super.onCreate so that layoutResource returns the
		// fallback layout, and the toolbar menu is hidden there. No listeners or view model setup
		// run after that.
		try {
			WebView(this).destroy()
		} catch (e: Exception) {
			processInitialization = false
			super.onCreate(savedInstanceState)
			val controller = findViewById<Toolbar>(R.id.topMenu).controller as M3SimpleController
			controller.menuVisible = false
			return
		}

		super.onCreate(savedInstanceState)

		// The id comes from a ContentUnit extra first, using the typed getter on API 33 and later.
		// If there is none, it comes from the "contentUnitId" long extra, else -1. Example: no
		// ContentUnit but contentUnitId = 57 gives 57; neither gives -1.
		val contentId: Long =
			(if (Build.VERSION.SDK_INT >= 33)
				intent.getSerializableExtra("contentUnit", ContentUnit::class.java)
			else
				@Suppress("DEPRECATION") intent.getSerializableExtra("contentUnit").let { it as? ContentUnit })
				?.id
				?: intent.getLongExtra("contentUnitId", -1L)

		if (contentId != -1L) {
			// -1 means there is nothing to play, so the screen goes back instead of initialising.
			viewModel.initialize(contentId, intent.getBooleanExtra("isLevelTest", false))
		} else {
			onBackPressedDispatcher.onBackPressed()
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

	/**
	 * Re-initialises once after the user returns from a store page or a completed slideshow, then
	 * clears the flag so later resumes do not repeat it.
	 */
	override fun onResume() {
		super.onResume()
		if (initOnResultUpdateChrome) {
			initOnResultUpdateChrome = false
			viewModel.initialize()
		}
	}

	/**
	 * A drop event is logged only for lessons left unfinished. The helpers are cleaned up before
	 * the WebView is torn down.
	 */
	override fun onDestroy() {
		if (!isLessonCompleted) {
			viewModel.logDropEvent()
		}
		viewModel.cleanup()
		requestInterceptor.cleanup()
		javascriptInterface.cleanup()

		if (processInitialization) {
			// Loading about:blank stops the running page, and pausing comes before destroy, so
			// scripts and media halt before the view is released. This runs only when a WebView
			// was actually created.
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

	/**
	 * UIObjects looks up its views when it is constructed, so it must be built after the layout is
	 * set, which super.initialize() is expected to have done.
	 */
	override fun initialize() {
		super.initialize()
		ui = UIObjects()
	}

	@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
	override fun initializeUi() {
		ui.headerIcon.visibility = View.GONE
		ui.headerIcon.setImageResource(R.drawable.ic_dictionary_dark_blue_24dp)
		ui.headerClose.visibility = View.GONE
		ui.continueButton.visibility = View.GONE
		// WebView timers are shared by the whole process, and onDestroy pauses them. Resuming here
		// undoes a pause left by an earlier instance.
		ui.web.resumeTimers()
		ui.web.webChromeClient = object: WebChromeClient() {

			// Each page console message is also handed to the bridge, which keeps them.
			override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
				Rafter.i(consoleMessage?.message())
				javascriptInterface.addConsoleMessage(consoleMessage?.message())
				return super.onConsoleMessage(consoleMessage)
			}

			// A 1x1 transparent bitmap, so videos without a poster show no default placeholder
			// image.
			override fun getDefaultVideoPoster(): Bitmap? {
				return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
			}
		}
		ui.web.webViewClient = object: WebViewClient() {

			// Only a failed main page marks the whole page as failed; a failed image or script
			// does not.
			private var errors = false

			@Suppress("DEPRECATION")
			override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
				super.onPageStarted(view, url, favicon)
				errors = false
				redirectedOnce = false
			}

			override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
				super.onReceivedError(view, request, error)
				// Only a failed main frame counts; failed sub-resources are ignored.
				if (request?.isForMainFrame == true) {
					errors = true
				}
			}

			override fun onPageFinished(webView: WebView?, url: String?) {
				super.onPageFinished(webView, url)
				// A failed page reports a loading error and gets no init script.
				if (errors) {
					viewModel.loadingError()
				} else if (!redirectedOnce) {
					redirectedOnce = true
					viewModel.loadingComplete()
					javascriptInterface.loadInitiated()
					// Fills the raw script template by plain text replacement. The values come
					// from fields the view model streams set earlier, so they must have arrived
					// before the page finishes. A missing keyboard falls back to the default
					// virtual keyboard, and settings that are unset become empty text.
					var init = resources.openRawResource(R.raw.consumer_kit_wrapper_init).bufferedReader().use { it.readText() }
					init = init.replace("{token}", authToken)
					init = init.replace("{apiBase}", Settings.rootApiEndpoint)
					init = init.replace("{forceLayout}", if (resources.getBoolean(R.bool.isTablet)) "DESKTOP" else "MOBILE")
					init = init.replace("{contentUnitId}", contentUnitId.toString())
					init = init.replace("{slideshowId}", slideshowId.toString())
					init = init.replace("{keyboard}", keyboard?.data ?: VirtualKeyboard.getDefault(resources, packageName).data)
					init = init.replace("{audios}", AudioFeedbacks.assetsJson(audioFeedbackNormalizedList))
					init = init.replace("{lowResolution}", if (viewModel.isLowResolution()) "true" else "false")
					init = init.replace("{randomSeed}", if (Settings.consumerKitRandomSeed != null) Settings.consumerKitRandomSeed!! else "")
					init = init.replace("{slideshowMessage}", getString(R.string.consumer_kit_wrapper_loading_slideshow))
					init = init.replace("{feedbackAudioMessage}", getString(R.string.consumer_kit_wrapper_loading_slideshow_audio))
					init = init.replace("{selectedSlideMessage}", getString(R.string.consumer_kit_wrapper_loading_selected_slide))
					init = init.replace("{slideAssets}", getString(R.string.consumer_kit_wrapper_loading_slide_assets))
					init = init.replace("{rotateScreenMessage}", getString(R.string.consumer_kit_wrapper_rotate_device))
					init = init.replace("{dolphinDebugMode}", if (Settings.UI_TEST) "true" else "false")
					init = init.replace("initOptions", if (Settings.consumerKitInitOptions != null) Settings.consumerKitInitOptions!! else "")
					// A javascript: URL runs the filled script inside the loaded page.
					webView?.loadUrl("javascript:$init")
				}
			}

			// WebView calls this off the UI thread for every request. Returning null lets the
			// request go to the network or cache as usual.
			override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
				val url = request?.url?.toString() ?: ""
				val path = request?.url?.path ?: ""

				// Example: the path "/api/packs/42" splits into "", "api", "packs", "42", so "42"
				// is sent for pre-caching. This happens only once per load.
				if (!isGamePreCacheCalledOnce) {
					if (path.contains("/packs/")) {
						isGamePreCacheCalledOnce = true
						val segments = path.split("/")
						if (segments.isNotEmpty()) {
							val id = segments.last()
							viewModel.preCacheSingleGamePackAssets(id)
						}
					}
				}

				var headerType = ""
				// The first matching branch wins, so a "/packs/" path is served as JSON whatever
				// its extension. MP3 is intercepted only for http(s) URLs. Each branch sets the
				// MIME type that the response switch below uses.
				val content = when {
					!onlineContent && path.contains("/packs/") -> {
						headerType = "application/json"
						requestInterceptor.contentGamePacks(path)
					}

					!onlineContent && LrsProgressTracking.isConsumerKitSlideshowUrl(path) -> {
						headerType = "application/json"
						ByteArrayInputStream(requestInterceptor.slideshow().toByteArray())
					}

					!onlineContent && Assets.isSvg(path) -> {
						headerType = "image/svg+xml"
						requestInterceptor.contentAsset(path)
					}

					!onlineContent && Assets.isPng(path) -> {
						headerType = "image/png"
						requestInterceptor.fileAsset(path)
					}

					!onlineContent && Assets.isJpeg(path) -> {
						headerType = "image/jpeg"
						requestInterceptor.fileAsset(path)
					}

					!onlineContent && Assets.isWav(path) -> {
						headerType = "audio/wav"
						requestInterceptor.fileAsset(path)
					}

					!onlineContent && Assets.isMP3(path) && url.startsWith("http") -> {
						headerType = "audio/mpeg"
						requestInterceptor.fileAsset(path)
					}

					!onlineContent && url.contains("/assets?ids=") -> {
						headerType = "application/json"
						// Example: "…/media/api/v1/assets?ids=3, 17" yields [3, 17], and the JSON
						// for those ids is returned. A part that is not a number throws
						// NumberFormatException. If the pattern does not match, content is null
						// and the request goes through as usual.
						Regex("/media/api/v1/assets\\?ids=(.*)").find(url)
							?.let { it.groupValues[1].split(",").map { part -> part.trim().toLong() } }
								?.let { requestInterceptor.assetsJsonString(it) }
					}

					else -> null
				}
				// Nothing is served locally for this request, so the default handling is used.
				if (content == null) {
					Rafter.i("[NOT] shouldNotInterceptRequest - ${request?.url}")
					return super.shouldInterceptRequest(view, request)
				}

				// Every local response is 200 with CORS headers that allow any origin and headers
				// that forbid caching. JPEG is labelled "image/jpg".
				return when (headerType) {
					"application/json" -> {
						Rafter.i("[JSON] shouldInterceptRequest - ${request?.url}")
						WebResourceResponse(
							headerType,
							"utf-8",
							200,
							"OK",
							mapOf(
								"Content-Type" to "application/json;charset=UTF-8",
								"Access-Control-Allow-Origin" to "*",
								"Access-Control-Allow-Methods" to "GET,PUT,POST,DELETE,PATCH,OPTIONS",
								"Access-Control-Allow-Headers" to "DNT,X-CustomHeader,Keep-Alive,User-Agent,X-Requested-With,If-Modified-Since,Cache-Control,Content-Type,Authorization,x-experience-api-version",
								"Access-Control-Allow-Credentials" to "true",
								"Cache-Control" to "no-cache,no-store,max-age=0,must-revalidate",
								"Expires" to "0",
								"Allow" to "GET,PUT,POST,DELETE,PATCH,OPTIONS",
								"Pragma" to "no-cache"
							),
							content
						)
					}

					"audio/mpeg" -> {
						Rafter.i("[MP3] shouldInterceptRequest - ${request?.url}")
						WebResourceResponse(
							headerType,
							"utf-8",
							200,
							"OK",
							mapOf(
								"Content-Type" to "audio/mpeg",
								"Access-Control-Allow-Origin" to "*",
								"Access-Control-Allow-Methods" to "GET,PUT,POST,DELETE,PATCH,OPTIONS",
								"Access-Control-Allow-Headers" to "DNT,X-CustomHeader,Keep-Alive,User-Agent,X-Requested-With,If-Modified-Since,Cache-Control,Content-Type,Authorization,x-experience-api-version",
								"Access-Control-Allow-Credentials" to "true",
								"Cache-Control" to "no-cache,no-store,max-age=0,must-revalidate",
								"Expires" to "0",
								"Allow" to "GET,PUT,POST,DELETE,PATCH,OPTIONS",
								"Pragma" to "no-cache"
							),
							content
						)
					}

					"audio/wav" -> {
						Rafter.i("[MP3] shouldInterceptRequest - ${request?.url}")
						WebResourceResponse(
							headerType,
							"utf-8",
							200,
							"OK",
							mapOf(
								"Content-Type" to "audio/wav",
								"Access-Control-Allow-Origin" to "*",
								"Access-Control-Allow-Methods" to "GET,PUT,POST,DELETE,PATCH,OPTIONS",
								"Access-Control-Allow-Headers" to "DNT,X-CustomHeader,Keep-Alive,User-Agent,X-Requested-With,If-Modified-Since,Cache-Control,Content-Type,Authorization,x-experience-api-version",
								"Access-Control-Allow-Credentials" to "true",
								"Cache-Control" to "no-cache,no-store,max-age=0,must-revalidate",
								"Expires" to "0",
								"Allow" to "GET,PUT,POST,DELETE,PATCH,OPTIONS",
								"Pragma" to "no-cache"
							),
							content
						)
					}

					"application/octet-stream" -> {
						Rafter.i("[ASSET] shouldInterceptRequest - ${request?.url}")
						WebResourceResponse(
							headerType,
							"utf-8",
							200,
							"OK",
							mapOf(
								"Content-Type" to "application/octet-stream",
								"Access-Control-Allow-Origin" to "*",
								"Access-Control-Allow-Methods" to "GET,PUT,POST,DELETE,PATCH,OPTIONS",
								"Access-Control-Allow-Headers" to "DNT,X-CustomHeader,Keep-Alive,User-Agent,X-Requested-With,If-Modified-Since,Cache-Control,Content-Type,Authorization,x-experience-api-version",
								"Access-Control-Allow-Credentials" to "true",
								"Cache-Control" to "no-cache,no-store,max-age=0,must-revalidate",
								"Expires" to "0",
								"Allow" to "GET,PUT,POST,DELETE,PATCH,OPTIONS",
								"Pragma" to "no-cache"
							),
							content
						)
					}

					"image/jpeg" -> {
						Rafter.i("[PNG] shouldInterceptRequest - ${request?.url}")
						WebResourceResponse(
							"image/jpg",
							"utf-8",
							200,
							"OK",
							mapOf(
								"Content-Type" to "image/jpg",
								"Access-Control-Allow-Origin" to "*",
								"Access-Control-Allow-Methods" to "GET,PUT,POST,DELETE,PATCH,OPTIONS",
								"Access-Control-Allow-Headers" to "DNT,X-CustomHeader,Keep-Alive,User-Agent,X-Requested-With,If-Modified-Since,Cache-Control,Content-Type,Authorization,x-experience-api-version",
								"Access-Control-Allow-Credentials" to "true",
								"Cache-Control" to "no-cache,no-store,max-age=0,must-revalidate",
								"Expires" to "0",
								"Allow" to "GET,PUT,POST,DELETE,PATCH,OPTIONS",
								"Pragma" to "no-cache"
							),
							content
						)
					}

					"image/png" -> {
						Rafter.i("[PNG] shouldInterceptRequest - ${request?.url}")
						WebResourceResponse(
							headerType,
							"utf-8",
							200,
							"OK",
							mapOf(
								"Content-Type" to "image/png",
								"Access-Control-Allow-Origin" to "*",
								"Access-Control-Allow-Methods" to "GET,PUT,POST,DELETE,PATCH,OPTIONS",
								"Access-Control-Allow-Headers" to "DNT,X-CustomHeader,Keep-Alive,User-Agent,X-Requested-With,If-Modified-Since,Cache-Control,Content-Type,Authorization,x-experience-api-version",
								"Access-Control-Allow-Credentials" to "true",
								"Cache-Control" to "no-cache,no-store,max-age=0,must-revalidate",
								"Expires" to "0",
								"Allow" to "GET,PUT,POST,DELETE,PATCH,OPTIONS",
								"Pragma" to "no-cache"
							),
							content
						)
					}

					"image/svg+xml" -> {
						Rafter.i("[SVG] shouldInterceptRequest - ${request?.url}")
						WebResourceResponse(
							headerType,
							"utf-8",
							200,
							"OK",
							mapOf(
								"Content-Type" to "image/svg+xml;charset=UTF-8",
								"Access-Control-Allow-Origin" to "*",
								"Access-Control-Allow-Methods" to "GET,PUT,POST,DELETE,PATCH,OPTIONS",
								"Access-Control-Allow-Headers" to "DNT,X-CustomHeader,Keep-Alive,User-Agent,X-Requested-With,If-Modified-Since,Cache-Control,Content-Type,Authorization,x-experience-api-version",
								"Access-Control-Allow-Credentials" to "true",
								"Cache-Control" to "no-cache,no-store,max-age=0,must-revalidate",
								"Expires" to "0",
								"Allow" to "GET,PUT,POST,DELETE,PATCH,OPTIONS",
								"Pragma" to "no-cache"
							),
							content
						)
					}

					else -> {
						Rafter.i("[NOT] shouldNotInterceptRequest - ${request?.url}")
						super.shouldInterceptRequest(view, request)
					}
				}
			}
		}
		// The bridge object becomes visible to page scripts under this name.
		ui.web.addJavascriptInterface(javascriptInterface, "JavaScriptInterface")
		ui.web.settings.javaScriptEnabled = true
		// File and content access stay on, but file URLs may not read other files or cross
		// origins.
		ui.web.settings.allowFileAccess = true
		ui.web.settings.allowContentAccess = true
        ui.web.settings.allowFileAccessFromFileURLs = false
        ui.web.settings.allowUniversalAccessFromFileURLs = false
        // Lets the page start feedback audio without a tap.
        ui.web.settings.mediaPlaybackRequiresUserGesture = false
		ui.web.settings.domStorageEnabled = true
		ui.web.settings.databaseEnabled = true
		ui.web.settings.blockNetworkLoads = false
		// Uses a cached copy whenever one exists, even a stale one, and goes to the network only
		// otherwise.
		ui.web.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
		// The bridge gets the WebView's default user agent text.
		javascriptInterface.setWebViewUserAgent(ui.web.settings.userAgentString)
	}

	override fun initializeListeners() {
		// When the state becomes "FINISHED", the bottom close button is shown; repeats within 500
		// ms are dropped.
		subscription(viewModel.state
			.filter { it in listOf("FINISHED") }
			.throttleFirst(500, TimeUnit.MILLISECONDS)
			.subscribeUiThread(this) { if (it == "FINISHED") showBottomClose() })

		// Navigation states leave the screen; a burst of them within 500 ms leaves it once.
		subscription(viewModel.state
			.filter(ThrottledStateFilter)
			.throttleFirst(500, TimeUnit.MILLISECONDS)
			.subscribe(WrapperStateConsumer(WeakReference(this), this)))
		// These states are passed on at once, with no throttling.
		subscription(viewModel.state.filter(UnthrottledStateFilter).subscribe(WrapperStateConsumer(WeakReference(this), this)))

		// These three states switch between the spinner, the WebView and neither, always on the UI
		// thread.
		subscription(viewModel.state
			.filter { it in listOf("error", "loading", "ready") }
			.subscribe {
				when (it) {
					"loading" -> runOnUiThread { loading() }
					"ready" -> runOnUiThread { ready() }
					"error" -> runOnUiThread { error() }
				}
			}
		)

		subscription(viewModel.next.subscribe { nextActivity = it })
		subscription(viewModel.authToken.subscribe { runOnUiThread { authToken = it } })
		subscription(viewModel.audioFeedbackNormalizedList.subscribe { runOnUiThread { audioFeedbackNormalizedList = it } })
		subscription(viewModel.slideshowId.subscribe { runOnUiThread { slideshowId = it } })
		// On phones, non-game slideshows show the close icon instead of the back arrow.
		subscription(viewModel.slideshowType.subscribe {
			runOnUiThread {
				javascriptInterface.setSlideshowType(it)
				if (it != "GAME" && !resources.getBoolean(R.bool.isTablet)) {
					ui.headerClose.visibility = View.VISIBLE
					ui.headerBack.visibility = View.GONE
				}
			}
		})
		subscription(viewModel.language.subscribe(WrapperLanguageConsumer(WeakReference(this), this)))
		// A new unit resets completion, restores the top controls and tells the bridge the id.
		subscription(viewModel.publishContentUnitId.subscribe {
			runOnUiThread {
				contentUnitId = it
				isLessonCompleted = false
				showTopClose()
				javascriptInterface.setContentUnitId(it)
			}
		})
		// The request interceptor reads local files relative to this path.
		subscription(viewModel.contentPath.subscribe { runOnUiThread {
			contentPath = it
			requestInterceptor.setPath(it) }
		})
		subscription(viewModel.url.subscribe(WrapperUrlConsumer(WeakReference(this), this)))
		subscription(viewModel.onlineContent.subscribe {
			Rafter.ii(if (it) { "Consume content online" } else { "Consume content offline" })
			onlineContent = it
		})
		subscription(viewModel.navigateParameters.subscribe { navigateParameters = it })
		subscription(viewModel.keyboard.subscribe { keyboard = it })
		subscription(viewModel.userFeedback.subscribeUiThread(this) { showFeedbackFragment(it.userId, it.contentUnitId, it.isTest) })
		subscription(viewModel.canRetry.subscribeUiThread(this) { ui.retryButton.visibility = if (it) View.VISIBLE else View.GONE })
		subscription(viewModel.completedContinueButton.subscribe(CompletedContinueButtonConsumer(WeakReference(this), this)))
		// Only a result with feedback-complete true closes the feedback view, informs the view
		// model and starts the timed auto-continue.
		supportFragmentManager.setFragmentResultListener("feedback-request-key", this) { requestKey: String, bundle: Bundle ->
			if (bundle.getBoolean("feedback-complete")) {
				hideFeedbackFragment()
				viewModel.userFeedbackComplete()
				animatedContinueButton()
			}
		}
		// If the autoplay result carries a next unit, the player is initialised with its id. The
		// autoplay view is hidden either way.
		supportFragmentManager.setFragmentResultListener("autoplay-listener-id", this) { requestKey: String, bundle: Bundle ->
			if (bundle.containsKey("contentUnit")) {
				viewModel.initialize(
					(if (Build.VERSION.SDK_INT >= 33) {
						bundle.getSerializable("contentUnit", ContentUnit::class.java)
					} else {
						bundle.getSerializable("contentUnit").let { it as? ContentUnit }
					} as ContentUnit).id
				)
			}
			hideAutoPlayView()
		}
		ui.continueButton.setOnClickListener { viewModel.onContinueClicked() }
		ui.headerBack.setOnClickListener { viewModel.manageOnCloseRequest() }
		ui.headerClose.setOnClickListener { viewModel.manageOnCloseRequest() }
		ui.backButton.setOnClickListener { viewModel.manageOnCloseRequest() }
		ui.retryButton.setOnClickListener { viewModel.retry() }
		ui.headerIcon.setOnClickListener { viewModel.dictionary() }
		// Back presses go through the view model's close handling, so they follow the same path as
		// the header and bottom buttons.
		onBackPressedDispatcher.addCallback(this, object: OnBackPressedCallback(true) {

		    override fun handleOnBackPressed() {
				viewModel.manageOnCloseRequest()
		    }
		})
		subscription(onScreenInformation.top.onError.subscribe { viewModel.retry() })

		subscription(javascriptInterface.loadSuccessful.subscribe(WrapperNotLoadingConsumer(WeakReference(this), this)))
		subscription(javascriptInterface.slideshowLoadError.subscribe(OnlineSlideErrorConsumer(WeakReference(this), this)))
		subscription(javascriptInterface.scoreResult.subscribe(LessonScoreConsumer(WeakReference(this), this)))
		subscription(javascriptInterface.screenshot.subscribe(ScreenshotConsumer(WeakReference(this), this)))
		// The value is kept so that onResume can re-initialise once, and it is also passed to the
		// completion handler.
		subscription(javascriptInterface.slideshowCompleted.subscribeUiThread(this) {
			initOnResultUpdateChrome = it
			SlideshowCompletedRunnable(it, this).run()
		})
		subscription(viewModel.autoPlayNextContentUnit.subscribeUiThread(this) { showAutoPlayView(it) })
		subscription(viewModel.tabletTitle.subscribeUiThread(this) { setTabletTitle(it) })
	}

	/**
	 * Swaps the header controls and tablet title for the bottom back button once the lesson is
	 * finished.
	 */
	internal fun showBottomClose() {
		lifecycleScope.launch {
			ui.headerClose.hideWithAnimation()
			ui.headerBack.hideWithAnimation()
			ui.tabletTitleContainer.hideWithAnimation()
			ui.backButton.showWithAnimation()
		}
	}

	/**
	 * A null or empty activity name or method hides its chip instead of showing an empty one.
	 */
	internal fun setTabletTitle(data: TabletTitleData) {
		lifecycleScope.launch {
			ui.tabletTitleContainer.showWithAnimation()
			ui.titleActivity.text = data.activity ?: ""
			ui.titleActivity.visibility = if (data.activity.isNullOrEmpty()) View.GONE else View.VISIBLE
			ui.titleActivityType.text = data.method ?: ""
			ui.titleActivityType.visibility = if (data.method.isNullOrEmpty()) View.GONE else View.VISIBLE
		}
	}

	/**
	 * Tablets show the back arrow and phones show the close icon. The bottom buttons are hidden
	 * until the new unit finishes.
	 */
	private fun showTopClose() {
		if (resources.getBoolean(R.bool.isTablet)) {
			ui.headerBack.visibility = View.VISIBLE
			ui.headerClose.visibility = View.GONE
		} else {
			ui.headerClose.visibility = View.VISIBLE
			ui.headerBack.visibility = View.GONE
		}
		ui.backButton.visibility = View.GONE
		ui.continueButton.visibility = View.GONE
		ui.retryButton.visibility = View.GONE
	}

	/**
	 * Asks for confirmation only when the lesson is unfinished, loading has completed and the
	 * stored flag is true; in every other case it finishes at once.
	 */
	internal fun close() {
		if (!isLessonCompleted && viewModel.isLoadingComplete()) {
			if (getSharedPreferences("SPECIAL_SETTINGS_PREFERENCE", MODE_PRIVATE).getBoolean("BCK_WRNNG", false)) {
				showCloseConfirmDialog()
				return
			}
		}

		finish()
	}

	/**
	 * A custom dialog with close and stay buttons. Close dismisses it and finishes the screen;
	 * stay only dismisses it. Tapping outside also cancels it.
	 */
	private fun showCloseConfirmDialog() {
		val builder: AlertDialog.Builder = AlertDialog.Builder(this)
		val layout = layoutInflater.inflate(R.layout.dialog_back_warning, null)
		builder.setView(layout)

		val closeButton = layout.findViewById<Button>(R.id.closeBtn)
		val stayButton = layout.findViewById<Button>(R.id.stayButton)
		builder.setCancelable(true)

		val alert = builder.create()
		alert.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
		alert.show()

		closeButton.setOnClickListener{
			if (alert.isShowing) {
				alert.dismiss()
			}
			finish()

		}

		stayButton.setOnClickListener{
			if (alert.isShowing) {
				alert.dismiss()
			}
		}
	}

	/**
	 * Shares the named file through a content URI under the app's own authority, with a system
	 * chooser.
	 */
	internal fun shareScreenshot(name: String) {
		val intent = Intent(Intent.ACTION_SEND)
		intent.type = "image/jpeg"
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://de.dortevo.university.mobile.languageapplication/files/$name"))
		startActivity(Intent.createChooser(intent, getString(R.string.consumer_kit_share_screenshot)))
	}

	/**
	 * Prints the named screenshot, scaled to fit the page.
	 */
	@Suppress("unused")
	@Throws(FileNotFoundException::class)
	private fun printScreenshot(name: String) {
        val printHelper = PrintHelper(this)
		printHelper.scaleMode = PrintHelper.SCALE_MODE_FIT
		printHelper.printBitmap(name, Uri.parse("content://de.dortevo.university.mobile.languageapplication/files/$name"))
	}

	/**
	 * Shown only while resumed. The dialog cannot be cancelled, so the user must pick a button.
	 * Both store buttons try a store app link first; when no app can handle it, they open a web
	 * store page. They then set the flag so onResume re-initialises after the user returns. Cancel
	 * finishes the screen.
	 */
	internal fun showWrapperNotLoadingPopup() {
		if (!isOnResume) {
			return
		}
        val alertDialog = AlertDialog.Builder(this)
		alertDialog.setCancelable(false)
		alertDialog.setIcon(R.drawable.ic_alert_orange_24dp)
		alertDialog.setTitle(getString(R.string.consumer_kit_wrapper_wrapper_failed_title))
		alertDialog.setMessage(getString(R.string.consumer_kit_wrapper_wrapper_failed_body))
		alertDialog.setPositiveButton(getString(R.string.consumer_kit_wrapper_wrapper_failed_ok)) { _, _ ->
			try {
				startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.android.chrome")))
			} catch (e: ActivityNotFoundException) {
				startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
			}
			initOnResultUpdateChrome = true
		}
		alertDialog.setNegativeButton(getString(R.string.consumer_kit_wrapper_wrapper_failed_neutral)) { _, _ ->
			try {
				startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.webview")))
			} catch (e: ActivityNotFoundException) {
				startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
			}
			initOnResultUpdateChrome = true
		}
		alertDialog.setNeutralButton(getString(R.string.consumer_kit_wrapper_wrapper_failed_cancel)) { _, _ ->
			finish()
		}

		val alert = alertDialog.create()
		alert.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
		// Button colours can only be set once the dialog is shown and its buttons exist.
		alert.setOnShowListener {
			alert.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(this, R.color.ak_primary_color))

			alert.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(
				ColorStateList.valueOf(ContextCompat.getColor(this, R.color.ak_primary_color)))
		}
		alert.show()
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
		// The error view hides both the spinner and the WebView.
		isGamePreCacheCalledOnce = false // lets the game pack pre-cache run again after an error
		ui.loading.visibility = View.GONE
		ui.web.visibility = View.GONE
	}

	/**
	 * Copies the navigation parameters into the result extras, then clears them so a later
	 * navigation cannot reuse them.
	 */
	internal fun finishWithResult() {
		val intent = Intent()
		navigateParameters.forEach { (key, value) ->
			intent.putExtra(key, value)
		}
		navigateParameters = HashMap()

		setResult(RESULT_OK, intent)
		finish()
	}

	/**
	 * Starts nextActivity on top of this screen with a fade and leaves this screen running. The
	 * parameters are used once and then cleared.
	 */
	internal fun redirect() {
		val intent = Intent()
		intent.setClass(applicationContext, nextActivity)
		navigateParameters.forEach { (key, value) ->
			intent.putExtra(key, value)
		}
		navigateParameters = HashMap()

		startActivity(intent)
		overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
	}

	/**
	 * With CLEAR_TOP and SINGLE_TOP, if nextActivity is already in the task, the screens above it,
	 * this one included, are closed and that instance gets the intent instead of a new one being
	 * created.
	 */
	internal fun cleanRedirect() {
		val intent = Intent()
		intent.setClass(applicationContext, nextActivity)
		navigateParameters.forEach { (key, value) ->
			intent.putExtra(key, value)
		}
		navigateParameters = HashMap()

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
		startActivity(intent)
		overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
	}

	/**
	 * commitNowAllowingStateLoss applies the swap at once and does not throw after the state has
	 * been saved. Replacing also drops any feedback fragment in the same container.
	 */
	internal fun showAutoPlayView(next: ContentUnit) {
		ui.fragmentContainer.visibility = View.VISIBLE

        val activityAutoPlayFragment = ActivityAutoPlayFragment.newInstance(language, next)

		supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, activityAutoPlayFragment, "ActivityAutoPlayFragmentTag")
			.commitNowAllowingStateLoss()
	}

	internal fun showFeedbackFragment(userId: String, contentUnitId: Long, isTest: Boolean) {
		ui.fragmentContainer.visibility = View.VISIBLE
		val feedbackFragment: Fragment = ActivityFeedbackFragment.newInstance(userId, contentUnitId, isTest)

		supportFragmentManager.beginTransaction().replace(
			R.id.fragmentContainer,
			feedbackFragment,
			"FeedbackFragment",
		).commitNowAllowingStateLoss()
	}

	/**
	 * Does nothing, and leaves the container visible, when no feedback fragment is attached.
	 */
	private fun hideFeedbackFragment() {
		val fragment = supportFragmentManager.findFragmentByTag("FeedbackFragment") ?: return

		supportFragmentManager.beginTransaction()
			.remove(fragment)
			.commitNowAllowingStateLoss()

		ui.fragmentContainer.visibility = View.GONE
	}

	/**
	 * Does nothing, and leaves the container visible, when no autoplay fragment is attached.
	 */
	private fun hideAutoPlayView() {
		val fragment = supportFragmentManager.findFragmentByTag("ActivityAutoPlayFragmentTag") ?: return

		supportFragmentManager.beginTransaction()
			.remove(fragment)
			.commitNowAllowingStateLoss()

		ui.fragmentContainer.visibility = View.GONE
	}

	/**
	 * Fills the button's clip layer from level 0 to 10000 over 5000 ms; at 2500 ms the level is
	 * about 5000, so half the fill shows. It runs only when the button is visible.
	 */
	private fun animatedContinueButton() {
		if (ui.continueButton.visibility == View.VISIBLE) {
			val layerDrawable = ui.continueButton.background as LayerDrawable
			val clip = layerDrawable.findDrawableByLayerId(R.id.progress_layer) as ClipDrawable
			val animator = ObjectAnimator.ofInt(clip, "level", 0, MAX_LEVEL)
			animator.setDuration(ANIMATION_DURATION)
			animator.addListener(object : Animator.AnimatorListener {

				override fun onAnimationStart(animator: Animator) {}

				// The visibility check means a button hidden during the animation does not trigger
				// continue.
				override fun onAnimationEnd(animator: Animator) {
					if (ui.continueButton.visibility == View.VISIBLE) {
						viewModel.onContinueClicked()
					}
				}

				override fun onAnimationCancel(animator: Animator) {}

				override fun onAnimationRepeat(animator: Animator) {}
			})
			animator.start()
		}
	}

	/**
	 * Every view is looked up once, when the object is built, so views replaced later would not be
	 * seen here.
	 */
	inner class UIObjects : Any() {

		val backButton = findViewById<AppCompatButton>(R.id.backButton)
		val headerBack = findViewById<ImageButton>(R.id.headerBack)
		val headerClose = findViewById<ImageButton>(R.id.headerClose)
		val headerIcon = findViewById<ImageButton>(R.id.headerIcon)
		val loading = findViewById<ProgressBar>(R.id.loading)
		val web = findViewById<WebView>(R.id.web)
		val continueButton = findViewById<Button>(R.id.continueButton)
		val fragmentContainer = findViewById<FrameLayout>(R.id.fragmentContainer)
		val retryButton = findViewById<Button>(R.id.retryButton)
		val tabletTitleContainer = findViewById<ChipGroup>(R.id.tabletTitleGroup)
		val titleActivityType = findViewById<Chip>(R.id.titleActivityTypeChip)
		val titleActivity = findViewById<Chip>(R.id.titleActivityChip)
	}
}
