/*
 * Shows a first-run consent screen where the user either accepts all cookies at once or opens a
 * settings panel to choose consent per service. The base activity supplies the layout, view model
 * and toolbar through the overridden properties, then calls initializeUi and initializeListeners.
 * The redirect to the splash screen is driven only by the view model's resultDone stream, not by
 * the button handlers themselves. A back press ends the activity with a cancelled result.
 */
package de.dortevo.university.mobile.languageapplication.ui.firsttimecookie

import android.content.Intent
import android.graphics.Paint
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.splashscreen.SplashScreenActivity
import de.dortevo.university.mobile.languageapplication.ui.util.openExternalLink
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.m3simple.M3SimpleController

class FirstTimeCookieActivity : BaseActivity() {
    override val layoutResource = R.layout.activity_first_time_cookie
    override val viewModelClass = FirstTimeCookieViewModel::class.java
    /**
     * Casts the base class's view model to the concrete type; lazy, so the cast runs on first use
     * rather than at construction.
     */
    override val viewModel by lazy { super.viewModel as FirstTimeCookieViewModel }
    override val toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }
    override val toolbarController by lazy { super.toolbarController as M3SimpleController }

    /**
     * Groups the view lookups in a private object so each findViewById runs once on first access;
     * none may be touched before the layout is set.
     */
    private val ui = object {
        val acceptCookies by lazy { findViewById<View>(R.id.acceptCookies) }
        val cookieSettings by lazy { findViewById<View>(R.id.cookieSettings) }
        val settingsContainer by lazy { findViewById<ConstraintLayout>(R.id.settingsContainer) }
        val topMenu by lazy { findViewById<Toolbar>(R.id.topMenu) }
    }

    override fun initializeUi() {
        toolbarController.noStartIcon = true
        // Only the accept and settings buttons stay visible until the settings panel is opened.
        ui.topMenu.visibility=View.GONE
        ui.settingsContainer.visibility=View.GONE
    }

    override fun initializeListeners() {
        // Whichever action makes the view model emit resultDone, the screen is left for the splash
        // screen on the UI thread.
        viewModel.resultDone
            .subscribeUiThread(this) {
                startCleanRedirect(SplashScreenActivity::class.java)
            }.subscription()
        ui.cookieSettings.setOnClickListener {
            showCookieSettings()
        }
        ui.acceptCookies.setOnClickListener {
            viewModel.acceptAllCookies()
        }
        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                setResult(RESULT_CANCELED, Intent())
                finish()
            }
        })
    }

    override fun initialize() {
        // The base initialization runs first, before the view model starts its own work.
        super.initialize()
        viewModel.initialize()
    }


    private fun showCookieSettings() {
        ui.settingsContainer.visibility=View.VISIBLE
        ui.topMenu.visibility=View.VISIBLE
        // With attachToRoot set to true, the settings views become children of the container, so
        // the lookups below can find them.
        LayoutInflater.from(this).inflate(
                R.layout.layout_cookie_settings, ui.settingsContainer,
                true
        )
        findViewById<TextView>(R.id.privacyPolicyLink).apply {
            isVisible=true
            movementMethod = LinkMovementMethod.getInstance()
            // The OR keeps the text's existing paint flags and adds the underline.
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                openExternalLink(viewModel.getPrivacyPolicyUrl())
            }
        }
        findViewById<TextView>(R.id.linkFirebaseValue).apply {
            movementMethod = LinkMovementMethod.getInstance()
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                openExternalLink("https://firebase.google.com/support/privacy")
            }
        }
        val crashlyticsSwitch = findViewById<CompoundButton>(R.id.crashlyticsSwitch)
        findViewById<TextView>(R.id.linkCrashValue).apply {
            movementMethod = LinkMovementMethod.getInstance()
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                openExternalLink("https://firebase.google.com/support/privacy")
            }
        }

        // Both switches start on, so saving without touching them grants both consents.
        crashlyticsSwitch.apply {
            isChecked = true
        }

        val analyticsSwitch = findViewById<CompoundButton>(R.id.analyticsSwitch)
        findViewById<TextView>(R.id.linkAnalyticsValue).apply {
            movementMethod = LinkMovementMethod.getInstance()
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                openExternalLink("https://policies.google.com/privacy")
            }
        }
        analyticsSwitch.apply {
            isChecked = true
        }
        val facebookLayout=findViewById<View>(R.id.facebookLayout)
        // The facebook row stays hidden, and the save call below always passes false as its third
        // argument.
        facebookLayout.visibility=View.GONE
        findViewById<View>(R.id.saveSettings).apply {
            setOnClickListener {
                viewModel.saveCookieSettings(
                        crashlyticsSwitch.isChecked,
                        analyticsSwitch.isChecked,
                        false
                )
            }
        }
        findViewById<View>(R.id.acceptAllBtn).apply {
            setOnClickListener {
                // The switches are turned on first so the panel shows the same choice that
                // acceptAllCookies records.
                crashlyticsSwitch.isChecked=true
                analyticsSwitch.isChecked = true
                viewModel.acceptAllCookies()
            }
        }
    }
}
