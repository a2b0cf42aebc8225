/*
 * Shows a crash-report consent screen whose agree and disagree buttons are passed on to the view
 * model, then leaves for MainActivity once the model's state stream reports "complete". The
 * model's other states drive the buttons: "loading" disables both and "error" enables them again,
 * while the latest consent value from the model is cached in consentCrashlytics. When a consent of
 * 1 is withdrawn, by the disagree button or by back, requestRestart is set, and on completion the
 * app starts MainActivity in a new task and exits the process instead of doing a normal redirect.
 * The lateinit ui must be built in initialize before initializeListeners reads its views.
 */
package de.dortevo.university.mobile.languageapplication.ui.crashreportprivacy

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.activity.OnBackPressedCallback
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import java.util.concurrent.TimeUnit

class CrashReportPrivacyActivity : BaseActivity() {

    // Variables
    private lateinit var ui : UIObjects
    /**
     * Stays -1 until the model's consentCrashlytics stream emits; only the value 1 leads to a
     * restart request, so -1 and every other value count as not consented.
     */
    private var consentCrashlytics : Int = -1
    /**
     * Written by the click and back handlers before they call the model, and read when "complete"
     * arrives to choose between a restart and a plain redirect.
     */
    private var requestRestart = false

    override val layoutResource = R.layout.activity_crash_report_privacy
    override val viewModelClass = CrashReportPrivacyViewModel::class.java
    /**
     * Lazily casts the base class's view model to this screen's type so that initialize, agree,
     * disagree and both streams can be reached.
     */
    override val viewModel: CrashReportPrivacyViewModel by lazy {
        super.viewModel as CrashReportPrivacyViewModel
    }

    // Functions and Methods
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        viewModel.initialize()
    }

    override fun initializeUi() {
    }

    override fun initialize() {
        super.initialize()
        ui = UIObjects()
    }

    override fun initializeListeners() {

        // Only states that pass States.shallThrottle get here, and throttleFirst keeps the first
        // one in each 500 ms window, so a "complete" repeated within half a second cannot start
        // the redirect twice.
        subscription(
            viewModel.state
                .filter { States.shallThrottle(it) }
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribe {
                    if (it == "complete") {
                        runOnUiThread {
                            if (requestRestart) {
                                // Relaunch MainActivity in a fresh task, then end the process
                                Handler(Looper.getMainLooper()).postDelayed({
                                    if (!isFinishing) {
                                        val intent = Intent(
                                            applicationContext,
                                            MainActivity::class.java
                                        )
                                        // Starting from the application context needs NEW_TASK,
                                        // and CLEAR_TASK removes the existing task's activities,
                                        // so MainActivity becomes the only one in the new task.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        applicationContext.startActivity(intent)
                                        // Ends the process right after the start request.
                                        System.exit(0)
                                    }
                                }, 1500L)
                            } else {
                                startCleanRedirect(
                                    MainActivity::class.java
                                )
                            }
                        }
                    }
                }
        )

        // Handles the states that are not throttled; any state other than "loading" or "error"
        // leaves the buttons unchanged.
        subscription(
            viewModel.state
                .filter { !States.shallThrottle(it) }
                .subscribe {
                    when (it) {
                        "loading" -> {
                            runOnUiThread {
                                ui.agreeBtn.isEnabled = false
                                ui.disagreeBtn.isEnabled = false
                            }
                        }
                        "error" -> {
                            runOnUiThread {
                                ui.agreeBtn.isEnabled = true
                                ui.disagreeBtn.isEnabled = true
                            }
                        }
                    }
                }
        )

        subscription(
            viewModel.consentCrashlytics
                .subscribe {
                    consentCrashlytics = it
                }
        )

        ui.toolbarBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        ui.disagreeBtn.setOnClickListener {
            // Only a stored consent of 1 turns disagreeing into a restart, and the notice is shown
            // over the root view; any other value ends in the plain redirect.
            if (consentCrashlytics == 1) {
                requestRestart = true
                onScreenInformation.top.info(
                    ui.activity,
                    getString(R.string.crash_report_restart_needed)
                )
            } else {
                requestRestart = false
            }

            viewModel.disagree()
        }

        ui.agreeBtn.setOnClickListener {
            requestRestart = false
            viewModel.agree()
        }

        // Back, including the toolbar button that forwards here, never closes the screen directly;
        // it counts as a disagree with the same restart rule, so leaving only happens through
        // "complete".
        onBackPressedDispatcher.addCallback(this,
            object: OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    requestRestart = consentCrashlytics == 1
                    if (requestRestart) {
                        onScreenInformation.top.info(
                            ui.activity,
                            getString(R.string.crash_report_restart_needed)
                        )
                    }
                    viewModel.disagree()
                }
            }
        )
    }

    // Private classes

    private inner class UIObjects {
        /**
         * Each view is looked up once, when UIObjects is constructed, so it must be built after
         * the layout is in place or the non-null fields would fail.
         */
        val activity: View = findViewById(
            R.id.activity
        )
        val agreeBtn: Button = findViewById(
            R.id.agreeBtn
        )
        val disagreeBtn: Button = findViewById(
            R.id.disagreeBtn
        )
        val toolbarBack: ImageButton = findViewById(
            R.id.toolbarBack
        )
    }
}
