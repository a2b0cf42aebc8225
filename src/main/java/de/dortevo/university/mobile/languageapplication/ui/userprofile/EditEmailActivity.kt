/*
 * Lets the user change their email address, confirmed with their password. The main toolbar is set
 * up as a titled page with only a back button, and the trimmed email plus the raw password go to
 * the view model when the confirm button is tapped or the keyboard's done action fires on the
 * password field. The view model's state stream is split into two subscriptions by
 * States.shallThrottle: one closes the screen on "complete", the other toggles the progress bar on
 * "loading" and "error". initializeListeners reads ui, which is set only in initialize, so
 * initialize has to run first.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ProgressBar
import com.google.android.material.textfield.TextInputEditText
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.hideSoftKeyboard
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.ToolbarBaseController
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main.MainController
import java.util.concurrent.TimeUnit

class EditEmailActivity : BaseActivity() {

    /**
     * Lateinit, so reading it before initialize assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ui: UIObjects

    /**
     * Get layout
     */
    override val layoutResource = R.layout.activity_edit_email

    /**
     * Get view model class
     */
    override val viewModelClass = EditEmailViewModel::class.java

    /**
     * Get the view model instance
     */
    override val viewModel by lazy {
        // The cast only succeeds if the base view model is an EditEmailViewModel, the class named
        // by viewModelClass; otherwise it throws ClassCastException.
        super.viewModel as EditEmailViewModel
    }

    /**
     * Get Toolbar
     */
    override val toolbar by lazy {
        findViewById<Toolbar>(R.id.topMenu)
    }

    /**
     * Get the [ToolbarBaseController] instance
     */
    override val toolbarController by lazy {
        // Throws ClassCastException unless the base controller is a MainController.
        super.toolbarController as MainController
    }

    /**
     * Initialize
     */
    override fun initialize() {
        super.initialize()
        ui = UIObjects()
    }

    /**
     * To initialize the UI
     */
    override fun initializeUi() {
        toolbarController.run {
            label = getString(R.string.user_profile_edit_email_title)
            backVisible = true
            coinsVisible = false
            profileVisible = false
            languageVisible = false
            languageSelected = false
            titleTextVisible = true
            actionOnBack = "cleanNavigate"
        }
    }

    /**
     * To initialize the listeners
     */
    override fun initializeListeners() {

        // Subscribe to {ViewModel} state
        viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) { state ->
                when (state) {
                    "complete" -> {
                        // Throttled states pass at most once per 500 ms window, so a burst of
                        // repeated "complete" values finishes the screen once; RESULT_OK tells the
                        // caller the change went through.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
            .subscription()


        // Receives only the states the first subscription filters out, without throttling, so
        // every "loading" and "error" change reaches the UI.
        viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribeUiThread(this) { state ->
                when (state) {
                    "loading" -> loading()
                    "error" -> error()
                }
            }
            .subscription()

        // Back navigation
        toolbarController.backListener = {
            onBackPressedDispatcher.onBackPressed()
        }

        ui.confirmButton.setOnClickListener {
            viewModel.editEmail(
                ui.emailEditText.text.toString().trim(),
                ui.passwordEditText.text.toString()
            )
        }

        // Only the done action submits and returns true to consume the event; any other action
        // returns false so the default editor handling still runs.
        ui.passwordEditText.setOnEditorActionListener { view, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                viewModel.editEmail(
                    ui.emailEditText.text.toString().trim(),
                    ui.passwordEditText.text.toString()
                )

                return@setOnEditorActionListener true
            }

            false
        }

    }

    // private methods ---------------------------------------------------------------------------

    private fun loading() {
        ui.loading.visibility = View.VISIBLE
        // Hides the keyboard while the request runs.
        ui.passwordEditText.hideSoftKeyboard()
    }

    private fun error() {
        // Only the progress bar is hidden; both fields keep their text, so the user can correct
        // the input and retry.
        ui.loading.visibility = View.GONE
    }

    // private class -----------------------------------------------------------------------------

    private inner class UIObjects {
        /**
         * Each lookup runs when UIObjects is constructed, so the layout must already be set.
         */
        val confirmButton: Button = findViewById(R.id.confirmButton)
        val loading: ProgressBar = findViewById(R.id.loading)
        val passwordEditText: TextInputEditText = findViewById(R.id.passwordEditText)
        val emailEditText: TextInputEditText = findViewById(R.id.emailEditText)
    }

}
