/*
 * Shows the app's legal screens (terms and conditions, privacy policy and cookie settings) either
 * as a tabbed screen or, when the intent extra setPrivacyOnly is true, as a single cookie-consent
 * screen without tabs. The view model drives the screen through observable streams. viewType
 * decides whether the container holds a WebView loading the last emitted url or an inflated cookie
 * settings layout, and state toggles the loading indicator or triggers a redirect. Tab selection
 * flows back into viewModel.select, and every content switch first runs clearTabs, so at most one
 * WebView and one set of cookie subscriptions exist at a time. In privacy-only mode the activity
 * reports RESULT_OK when the view model signals done and RESULT_CANCELED when the user backs out.
 */
package de.dortevo.university.mobile.languageapplication.ui.policies

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.google.android.material.tabs.TabLayout

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.common.tablayout.addCustomTab
import de.dortevo.university.mobile.languageapplication.ui.common.tablayout.addMarginBetweenTabs
import de.dortevo.university.mobile.languageapplication.ui.util.openExternalLink
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.m3simple.M3SimpleController

import io.reactivex.rxjava3.disposables.CompositeDisposable

import java.io.Serializable
import java.util.concurrent.TimeUnit

class PoliciesActivity : BaseActivity() {

    /**
     * Set from viewModel.next; redirect reads it, so a "redirect" state arriving before next has
     * emitted throws UninitializedPropertyAccessException.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>
    /**
     * Extras copied into the redirect intent; redirect resets this to an empty map, so each set of
     * parameters is used for one redirect only.
     */
    private var redirectParameters: Map<String, Serializable> = HashMap()

    /**
     * Read in initialize; initializeUi, initialized and several handlers branch on it, so it must
     * be set before they run.
     */
    private var setPrivacyOnly = false

    /**
     * Counts retry actions from the top error banner; only the first three (retries 1, 2, 3)
     * reload the current tab, and from the fourth on nothing is reloaded.
     */
    private var retries = 0
    /**
     * Position of the tab most recently unselected. For example, moving from tab 0 to tab 2 stores
     * 0, and redirect later reselects tab 0.
     */
    private var lastOpened = 0

    /**
     * Generated once per activity so that each WebView created by newWebView shares this id, which
     * lets the back handler, destroyWebView and the ConstraintSet find it.
     */
    private val webViewId = View.generateViewId()
    /**
     * Assigned from viewModel.url; showWebView reads it, so the url stream must emit before a web
     * view type arrives, or the lateinit access throws.
     */
    private lateinit var webViewUrl: String

    override val viewModelClass: Class<out BaseViewModel> = PoliciesViewModel::class.java

    /**
     * The base class must have created a PoliciesViewModel from viewModelClass, otherwise the
     * first access fails with ClassCastException.
     */
    override val viewModel: PoliciesViewModel by lazy { super.viewModel as PoliciesViewModel }

    override val layoutResource: Int = R.layout.activity_policies

    override val toolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }

    override val toolbarController: M3SimpleController by lazy { super.toolbarController as M3SimpleController }

    override fun onDestroy() {
        // Runs before the view model is destroyed, so the WebView is torn down and cookie
        // subscriptions are disposed while the view model still exists.
        clearTabs()
        viewModel.destroy()
        super.onDestroy()
    }

    override fun initialize() {
        super.initialize()
        setPrivacyOnly = intent.getBooleanExtra("setPrivacyOnly", false)
    }

    override fun initializeUi() {
        // In privacy-only mode there are no tabs to switch and no back icon in the toolbar.
        if (setPrivacyOnly) {
            toolbarController.noStartIcon = true
            ui.tabLayout.visibility = GONE
            ui.separator.visibility = GONE
        } else {
            toolbarController.backVisible = true
            initTabLayout()
        }
        onScreenInformation.top.setSwipeToDismiss(true)
    }

    override fun initialized() {
        super.initialized()
        viewModel.initialize()
        // tab index: cookie settings when only privacy consent is asked, otherwise terms and conditions
        viewModel.select(if (setPrivacyOnly) 2 else 0)
    }

    override fun initializeListeners() {
        // Only states for which States.shallThrottle is true pass here, and throttleFirst drops
        // repeats inside 500 ms, so two "redirect" states in quick succession start just one
        // activity.
        subscription(viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) { state ->
                when (state) {
                    "redirect" -> redirect()
                }
            })

        // The remaining states only drive the loading indicator; both "ready" and "error" hide it,
        // and unknown values are ignored.
        subscription(viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribeUiThread(this) { state ->
                when (state) {
                    "loading" -> runOnUiThread { ui.loading.visibility = VISIBLE }
                    "ready" -> runOnUiThread { ui.loading.visibility = GONE }
                    "error" -> runOnUiThread { ui.loading.visibility = GONE }
                }
            })

        subscription(viewModel.viewType
            .subscribeUiThread(this, { ui.containerLayout.removeAllViews() }) { type ->
                clearTabs()
                // Hidden here because the WebView's onPageStarted shows it again once loading
                // actually begins.
                ui.loading.visibility = GONE

                when (type) {
                    "terms_conditions", "privacy_policy" -> showWebView()
                    "cookie_settings" -> showCookieSettings()
                }
            })

        subscription(viewModel.url
            .subscribeUiThread(this) { url ->
                webViewUrl = url
            })

        subscription(viewModel.resultDone
            .subscribeUiThread(this) {
                setResultDone()
            })

        subscription(viewModel.next
            .subscribeUiThread(this) { next ->
                nextActivity = next
            })

        subscription(viewModel.redirectParameters
            .subscribeUiThread(this) { parameters ->
                redirectParameters = parameters
            })

        subscription(viewModel.showTeacherTab
            .subscribeUiThread(this) {
                ui.tabLayout.addCustomTab(R.string.policies_teacher)
                ui.tabLayout.addMarginBetweenTabs()
            })

        // A retry tapped on the error banner reselects the current tab position, which makes the
        // view model emit the view type again and rebuild the content.
        subscription(onScreenInformation.top.onError.subscribe {
            retries++
            if (retries < 4) {
                viewModel.select(ui.tabLayout.selectedTabPosition)
            }
        })

        // Selecting a tab styles its custom view and asks the view model for that position;
        // unselecting records the position for redirect.
        ui.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {
                updateTab(tab, true)
                viewModel.select(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                updateTab(tab, false)
                lastOpened = tab.position
            }

            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Returns null while the cookie layout is shown, since no view then carries
                    // webViewId.
                    val webView = findViewById<WebView>(webViewId)
                    // Web history is consumed first, so back navigates inside the policy page
                    // before leaving the screen.
                    if (webView != null && webView.canGoBack())
                        webView.goBack()
                    else {
                        if(setPrivacyOnly) {
                            setResult(RESULT_CANCELED, Intent())
                        }
                        finish()
                    }
                }

            })

        // Routes the toolbar's back button through the dispatcher so it follows the same WebView
        // and result logic as the system back.
        toolbarController.backListener = {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Views are looked up lazily on first access, which must happen after the layout resource has
     * been set.
     */
    private val ui = object {

        val activity: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.activity) }

        val containerLayout: ConstraintLayout by lazy { findViewById<ConstraintLayout>(R.id.containerLayout) }

        val loading: View by lazy { findViewById<View>(R.id.loading) }

        val tabLayout: TabLayout by lazy { findViewById<TabLayout>(R.id.tabLayout) }

        val separator: View by lazy { findViewById<View>(R.id.separator) }
    }

    /**
     * Holds the switch subscriptions made in showCookieSettings; it is replaced whenever content
     * is cleared.
     */
    private var cookiesDisposable = CompositeDisposable()

    private fun clearTabs() {
        // Must run before removeAllViews, because destroyWebView finds the WebView by id and
        // returns early once it is detached.
        destroyWebView()
        cookiesDisposable.clear()
        cookiesDisposable = CompositeDisposable()
        ui.containerLayout.removeAllViews()
    }

    private fun showCookieSettings() {
        LayoutInflater.from(this).inflate(R.layout.layout_cookie_settings, ui.containerLayout, true)

        // This link is visible only in privacy-only mode, where the tab layout, and with it the
        // privacy policy tab, is hidden.
        var linkFirebaseValue = findViewById<TextView>(R.id.privacyPolicyLink)!!

        linkFirebaseValue.visibility = if(setPrivacyOnly) VISIBLE else GONE

        linkFirebaseValue.movementMethod = LinkMovementMethod.getInstance()
        // OR-ing the flag adds an underline while keeping the paint flags the TextView already
        // has.
        linkFirebaseValue.paintFlags = linkFirebaseValue.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        linkFirebaseValue.setOnClickListener {
            openExternalLink(viewModel.getPrivacyPolicyUrl())
        }

        // The same variable is reused for a second link view.
        linkFirebaseValue = findViewById<TextView>(R.id.linkFirebaseValue)

        linkFirebaseValue.movementMethod = LinkMovementMethod.getInstance()
        linkFirebaseValue.paintFlags = linkFirebaseValue.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        linkFirebaseValue.setOnClickListener {
            openExternalLink("https://firebase.google.com/support/privacy")
        }

        val crashlyticsSwitch = findViewById<CompoundButton>(R.id.crashlyticsSwitch)
        val linkCrashlyticsValue = findViewById<TextView>(R.id.linkCrashValue)
        linkCrashlyticsValue.movementMethod = LinkMovementMethod.getInstance()
        linkCrashlyticsValue.paintFlags = linkCrashlyticsValue.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        linkCrashlyticsValue.setOnClickListener {
            openExternalLink("https://firebase.google.com/support/privacy")
        }

        // In privacy-only mode the switch starts checked; otherwise it mirrors the stored status,
        // and the subscription lives in cookiesDisposable so clearTabs ends it.
        if (setPrivacyOnly) {
            crashlyticsSwitch.isChecked = true
        } else {
            cookiesDisposable.add(viewModel.crashlyticsStatus
                .subscribeUiThread(this) { status ->
                    crashlyticsSwitch.isChecked = status
                })
        }

        val analyticsSwitch = findViewById<CompoundButton>(R.id.analyticsSwitch)
        val linkAnalyticsValue = findViewById<TextView>(R.id.linkAnalyticsValue)

        linkAnalyticsValue.movementMethod = LinkMovementMethod.getInstance()
        linkAnalyticsValue.paintFlags = linkAnalyticsValue.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        linkAnalyticsValue.setOnClickListener {
            openExternalLink("https://policies.google.com/privacy")
        }

        if (setPrivacyOnly) {
            analyticsSwitch.isChecked = true
        } else {
            cookiesDisposable.add(viewModel.analyticsStatus
                .subscribeUiThread(this) { status ->
                    analyticsSwitch.isChecked = status
                })
        }

        // The third flag passed to saveCookieSettings is the literal false, matching this hidden
        // section.
        findViewById<View>(R.id.facebookLayout).visibility = GONE

        findViewById<View>(R.id.saveSettings).setOnClickListener {
            // Saves whatever the two switches show at the moment of the tap.
            viewModel.saveCookieSettings(
                crashlyticsSwitch.isChecked,
                analyticsSwitch.isChecked,
                false
            )
        }

        findViewById<View>(R.id.acceptAllBtn).setOnClickListener {
            // The switches are updated before the view model call, so the screen shows the
            // accepted state immediately.
            crashlyticsSwitch.isChecked = true
            analyticsSwitch.isChecked = true
            viewModel.acceptAllCookies()
        }
    }

    /**
     * A fresh WebView is built on every call; constraints are applied only after addView, because
     * the ConstraintSet clones the container's current children.
     */
    private fun showWebView() {
        val webView = newWebView().apply {
            loadUrl(webViewUrl)
        }

        ui.containerLayout.addView(webView)
        constrainWebView()
    }

    private fun constrainWebView() {
        val set = ConstraintSet()
        set.clone(ui.containerLayout)
        // MATCH_CONSTRAINT together with all four edges tied to the parent makes the WebView fill
        // the container.
        set.constrainWidth(webViewId, ConstraintSet.MATCH_CONSTRAINT)
        set.constrainHeight(webViewId, ConstraintSet.MATCH_CONSTRAINT)
        set.connect(webViewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        set.connect(webViewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        set.connect(webViewId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        set.connect(webViewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        set.applyTo(ui.containerLayout)
    }

    private fun newWebView() =
        WebView(this).apply {
            id = webViewId

            // WebView.pauseTimers in destroyWebView pauses JavaScript timers for every WebView in
            // the process, so each new WebView resumes them.
            resumeTimers()

            webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    return super.onConsoleMessage(consoleMessage)
                }
            }
            webViewClient = object : WebViewClient() {

                // Set only for main-frame errors and reset at each page start, so a failing image
                // or script does not count as a failed page.
                private var errors = false

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // A null request gives the string "null", which matches no prefix and falls
                    // through to the default handling.
                    val url = request?.url.toString()
                    // Web links open outside the app; returning true stops the WebView from
                    // navigating itself.
                    return if (url.startsWith("http:") || url.startsWith("https:")) {
                        openExternalLink(url)
                        true
                    } else if (url.startsWith("mailto:")) {
                        // An encoded at sign (%40) in a mailto link is turned back into @ before
                        // the send intent is built.
                        val mailUrl = url.replace("%40", "@")
                        val intentSend = Intent(Intent.ACTION_SENDTO, Uri.parse(mailUrl))
                        // The mail subject is the app name, and a chooser lets the user pick the
                        // mail app.
                        intentSend.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                        startActivity(
                            Intent.createChooser(
                                intentSend,
                                getString(R.string.teacher_screen)
                            )
                        )
                        true
                    } else {
                        super.shouldOverrideUrlLoading(view, request)
                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    ui.loading.visibility = VISIBLE
                    errors = false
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

                // On a main-frame error this shows a banner whose retry action feeds the onError
                // subscription above, then tears down the WebView. The injected script then hides
                // the first element with the classes cookie-container and ng-star-inserted, and
                // forces left-to-right, left-aligned text on the body and on every list, with list
                // markers placed inside.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    ui.loading.visibility = GONE

                    if (errors) {
                        onScreenInformation.top.errorWithAction(
                            ui.activity,
                            getString(R.string.policies_no_internet),
                            getString(R.string.retry)
                        )
                        destroyWebView()
                    }
                    view?.loadUrl(
                        "javascript:(function() {" +
                                "var c = document.getElementsByClassName('cookie-container ng-star-inserted')[0]; if (c) c.style.display='none';" +
                                "document.body.style.direction = 'ltr';" +
                                "document.body.style.textAlign = 'left';" +

                                "document.querySelectorAll('ul, ol').forEach(function(el) {" +
                                "el.style.listStylePosition = 'inside';" +
                                "el.style.direction = 'ltr';" +
                                "el.style.textAlign = 'left';" +
                                "});" +
                                "})()"
                    )
                }
            }


            // JavaScript must be enabled for the script injected in onPageFinished to run.
            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                allowContentAccess = true
                allowFileAccess = true
            }
        }

    private fun destroyWebView() {
        // Does nothing when no WebView is attached; the view is not removed here, and clearTabs
        // removes it from the container afterwards.
        val webView = findViewById<WebView>(webViewId) ?: return;

        webView.removeAllViews()
        webView.clearHistory()
        webView.clearCache(true)
        // Loading a blank page before destroy stops the current page from running any further.
        webView.loadUrl("about:blank") // clears page
        webView.onPause()
        webView.removeAllViews()
        webView.pauseTimers() // global
        webView.destroy()
    }

    /**
     * Tab positions 0, 1 and 2 are the values passed to viewModel.select; a teacher tab, if the
     * view model adds one, becomes position 3.
     */
    private fun initTabLayout() {
        ui.tabLayout.addCustomTab(R.string.policies_terms_conditions)
        ui.tabLayout.addCustomTab(R.string.policies_privacy_policy)

        ui.tabLayout.addCustomTab(R.string.policies_cookie_settings)

        ui.tabLayout.addMarginBetweenTabs()

        // Copies the activity's layout direction, so tabs follow right-to-left layouts as well.
        ui.tabLayout.layoutDirection = layoutDirection
    }

    /**
     * Relies on addCustomTab giving every tab a custom view that contains imageView and textView;
     * a tab without one throws at the !! operator.
     */
    private fun updateTab(tab: TabLayout.Tab, isSelected: Boolean) {
        tab.customView!!.findViewById<ImageView>(R.id.imageView).apply {
            this.isSelected = isSelected
        }
        tab.customView!!.findViewById<TextView>(R.id.textView).apply {
            this.isSelected = isSelected
        }
    }

    private fun setResultDone() {
        // Only privacy-only mode reports RESULT_OK; otherwise the screen just closes with the
        // default result.
        if(setPrivacyOnly) {
            setResult(RESULT_OK, Intent())
        }
        finish()
    }

    private fun redirect() {
        val intent = Intent()
        // An explicit intent to the class from viewModel.next, carrying every redirect parameter
        // as an extra.
        intent.setClass(applicationContext, nextActivity)
        for (entry in redirectParameters.entries)
            intent.putExtra(entry.key, entry.value)
        redirectParameters = HashMap()
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)

        // Posting defers the reselection until the tab layout has processed pending work; getTabAt
        // returns null for an out-of-range lastOpened, and the !! then throws.
        ui.tabLayout.post {
            val tabToSelect: TabLayout.Tab = ui.tabLayout.getTabAt(lastOpened)!!
            tabToSelect.select()
        }
    }
}
