/*
 * Splash screen that passes the launching intent's URI path to its view model, starts
 * initialization, and then reacts to the view model's streams. State strings either swap a
 * fragment into the fragment container (loading, local CDN invalidation, spot network, error) or
 * navigate: a delayed start of nextActivity followed by finish, a clean redirect, a launch that
 * waits for a result, or a plain finish. Fields filled by other subscriptions (nextActivity,
 * message, isFirstTime, spotDelay) are read when a state arrives, so those streams need to emit
 * before the state that uses them.
 */
package de.dortevo.university.mobile.languageapplication.ui.splashscreen

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters
import de.dortevo.university.mobile.languageapplication.ui.firsttimecookie.FirstTimeCookieActivity
import de.dortevo.university.mobile.languageapplication.ui.spotclientsettings.SpotClientSettingsActivity
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

import timber.log.Timber

class SplashScreenActivity : BaseActivity() {

    /**
     * Milliseconds to wait before leaving after "connectedToSpotNetwork"; stays 0 until
     * spotNetworkDelay emits.
     */
    private var spotDelay: Long = 0

    /**
     * Set at the start of onDestroy; navigateWithResult checks it so no result launcher is started
     * once destruction has begun.
     */
    private var isOnDestroy = false

    private lateinit var nextActivity: Class<out AppCompatActivity>

    /**
     * Last state handled; the loading and local CDN fragments are only swapped in when the state
     * changes, while the navigation states in the when block run on every emission, repeats
     * included.
     */
    private var latestState = ""

    /**
     * Latest message text, handed to the error fragment when "error" arrives; it is still empty if
     * no message was emitted first.
     */
    private var message = ""

    /**
     * Starts as true, so the 2500 ms and 500 ms delays apply unless the isFirstTime stream emits
     * false.
     */
    private var isFirstTime = true

    /**
     * Refers to the fragment only while it is the one shown; every other fragment swap sets it to
     * null, so later progress and discovered updates are dropped by the safe calls.
     */
    private var invalidatingLocalCdnFragment: InvalidatingLocalCdnFragment? = null

    /**
     * Coming back from the spot settings screen: a cancel lets the view model continue without the
     * spot network; any other result code does nothing here.
     */
    private val spotSettingsActResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_CANCELED) {
                viewModel.resumeWithoutSpotNetwork()
            }
        }

    /**
     * Back from the privacy screen: RESULT_OK runs initialize again, and any other result closes
     * the splash screen.
     */
    private val privacyActResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                viewModel.initialize()
            } else {
                finish()
            }
        }

    override val layoutResource: Int
        get() = R.layout.activity_splash_screen

    override val overridePendingTransition: Boolean = false

    override val viewModelClass: Class<SplashScreenViewModel>
        get() = SplashScreenViewModel::class.java

    /**
     * Casts the base class's view model, which is built from viewModelClass; lazy, so the cast
     * happens on first use.
     */
    override val viewModel: SplashScreenViewModel by lazy {
        super.viewModel as SplashScreenViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Path and query are joined directly, e.g. path "/a" with query "x=1" gives "/ax=1";
        // without a query only the path is used, and with no data the value is null.
        val dataPath = if (intent?.data?.path != null && intent?.data?.query != null) {
            intent?.data?.path + intent?.data?.query
        } else {
            intent?.data?.path
        }
        viewModel.setIntentDataPath(dataPath)
        viewModel.initialize()
        logDeepLinks()
    }

    override fun initializeUi() = Unit

    override fun onDestroy() {
        // Set before anything else so a navigateWithResult call arriving during teardown is
        // skipped.
        isOnDestroy = true

        viewModel.destroy()

        // The WebView's timers are paused and the view is paused before it is destroyed; timers
        // are process-wide, so they are resumed for the app's other WebViews.
        tempWebView?.pauseTimers()
        tempWebView?.onPause()
        tempWebView?.resumeTimers()
        tempWebView?.destroy()
        super.onDestroy()
    }

    override fun initializeListeners() {
        subscription(viewModel.messages.subscribe {
            message = it.message
        })

        subscription(viewModel.state.subscribeUiThread(
            this,
            onNext = {
                if (it != latestState) {
                    // Only these two states build a fragment here; other states rely on their own
                    // subscriptions or on the when block below.
                    if (it == "loading") loading()
                    else if (it == "invalidatingLocalCdn") invalidateLocalCdn()
                    latestState = it
                }
                when (it) {
                    "redirect" -> redirect()
                    "cleanRedirect" -> startCleanRedirect(nextActivity)
                    "navigateWithResult" -> navigateWithResult()
                    "justFinish" -> justFinish()
                    "complete" -> complete()
                    "connectedToSpotNetwork" -> {
                        // The delay comes from spotDelay, and isFinishing is checked when the
                        // posted block runs because the activity may have closed while it waited.
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (isFinishing) return@postDelayed
                            val intent = Intent()
                            intent.setClass(applicationContext, nextActivity)
                            intent.addFlags(IntentParameters.CLEAR_BACK_STACK)
                            startActivity(intent)
                            overrideTransition(
                                enterAnim = R.anim.fade_in,
                                exitAnim = R.anim.fade_out
                            )
                            finish()
                        }, spotDelay)
                    }
                    "error" -> error(message)
                }
            }
        ))

        subscription(viewModel.next.subscribeUiThread(
            this,
            onNext = { c ->
                try {
                    // Each emission adds a new WebView to the root layout and replaces the
                    // tempWebView reference; a failure is only logged, so nextActivity is still
                    // set.
                    val layout = findViewById<ConstraintLayout>(R.id.activity)
                    tempWebView = WebView(this)
                    layout.addView(tempWebView)
                } catch (e: Exception) {
                    Timber.e(e)
                }
                nextActivity = c
            }
        ))

        subscription(viewModel.isFirstTime.subscribe {
            isFirstTime = it
        })

        subscription(viewModel.spotNetwork.subscribe {
            connectedToSpotNetwork(it.name)
        })

        subscription(viewModel.spotNetworkDelay.subscribe {
            spotDelay = it
        })

        // "available" is ignored, "notAvailable" is forwarded as such, and any other string is
        // passed on as progress.
        subscription(viewModel.invalidatingLocalCdnProgress.subscribeUiThread(
            this,
            onNext = {
                if (it == "available") {
                    // nothing to show
                } else if (it == "notAvailable") {
                    invalidatingLocalCdnFragment?.notAvailable()
                } else {
                    invalidatingLocalCdnFragment?.progress(it)
                }
            }
        ))

        subscription(viewModel.invalidatingLocalCdnDiscovered.subscribeUiThread(
            this,
            onNext = { invalidatingLocalCdnFragment?.discovered(it) }
        ))
    }

    /**
     * Like the other fragment swaps, this is skipped while finishing and uses
     * commitAllowingStateLoss, so it does not throw if the instance state has already been saved.
     */
    private fun loading() {
        if (!isFinishing) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            val newFragment = LoadingFragment()
            fragmentTransaction.replace(R.id.fragmentContainer, newFragment)
            fragmentTransaction.commitAllowingStateLoss()
            invalidatingLocalCdnFragment = null
        }
    }

    private fun invalidateLocalCdn() {
        if (!isFinishing) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            val newFragment = InvalidatingLocalCdnFragment()
            invalidatingLocalCdnFragment = newFragment
            fragmentTransaction.replace(R.id.fragmentContainer, newFragment)
            fragmentTransaction.commitAllowingStateLoss()
        }
    }

    private fun connectedToSpotNetwork(networkName: String) {
        if (!isFinishing) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            val newFragment = ConnectedToSpotNetwork()
            newFragment.initialize(networkName)
            fragmentTransaction.replace(R.id.fragmentContainer, newFragment)
            fragmentTransaction.commitAllowingStateLoss()
            invalidatingLocalCdnFragment = null
        }
    }

    private fun error(message: String) {
        if (!isFinishing) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            val newFragment = ErrorMessageFragment()
            val bundle = Bundle()
            // The fragment reads the text from its arguments under the "message" key.
            bundle.putString("message", message)
            newFragment.arguments = bundle
            fragmentTransaction.replace(R.id.fragmentContainer, newFragment)
            fragmentTransaction.commitAllowingStateLoss()
            invalidatingLocalCdnFragment = null
        }
    }

    private var tempWebView: WebView? = null

    private fun complete() {
        // E.g. on first start the next activity opens after 2500 ms with the back stack cleared;
        // otherwise it opens at once.
        val delayTime = if (isFirstTime) {
            2500L
        } else {
            0L
        }
        startActivityDelayed(
            delayTime,
            nextActivity,
            IntentParameters.CLEAR_BACK_STACK
        )
    }

    private fun redirect() {
        // Unlike complete, no flags are added, so the back stack is kept; the delay is 500 ms on
        // first start, otherwise 0.
        startActivityDelayed(
            delayTime = if (isFirstTime) {
                500L
            } else {
                0L
            },
            activity = nextActivity
        )
    }

    private fun navigateWithResult() {
        if (!isOnDestroy) {
            val intent = Intent(applicationContext, nextActivity)
            // Only these two destinations are launched for a result; any other nextActivity class
            // does nothing here.
            if (nextActivity == SpotClientSettingsActivity::class.java) {
                // Extra read by the settings screen so it opens as a popup.
                intent.putExtra("spotSettingsPopup", true)
                spotSettingsActResult.launch(intent)
            } else if (nextActivity == FirstTimeCookieActivity::class.java) {
                privacyActResult.launch(intent)
            }
        }
    }

    private fun justFinish() {
        overrideTransition(
            enterAnim = R.anim.fade_in,
            exitAnim = R.anim.fade_out
        )
        finish()
    }

    private fun startActivityDelayed(
        delayTime: Long,
        activity: Class<out AppCompatActivity>,
        flags: Int? = null
    ) {
        // Posted on the main looper; isFinishing is checked when the block runs so a closed splash
        // screen does not start the activity. After starting, it applies the fade transition and
        // finishes.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing) {
                val intent = Intent()
                intent.setClass(applicationContext, activity)
                if (flags != null) intent.addFlags(flags)

                startActivity(intent)
                overrideTransition(
                    enterAnim = R.anim.fade_in,
                    exitAnim = R.anim.fade_out
                )
                finish()
            }
        }, delayTime)
    }

    private fun logDeepLinks() {
        // Only links whose host matches the web_host_name resource are logged; the path segments
        // are sent as the list's string form, e.g. "[a, b]".
        if (intent?.data?.host == getString(R.string.web_host_name)) {
            viewModel.logDeepLink(intent?.data?.pathSegments.toString())
        }
    }
}
