/*
 * Screen for changing the username: the user enters a new name and their password, the view model
 * receives both, and the activity closes with RESULT_OK once the view model's state stream emits
 * "complete". The state strings are split into two subscriptions by States.shallThrottle:
 * throttled states end the screen, and the rest show or hide the progress bar. The ui holder is
 * assigned in initialize, and the listeners, loading and error all read it, so they must run after
 * initialize.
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
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main.MainController

class EditUsernameActivity : BaseActivity() {

    /**
     * Lazy, so the base view model is cast to this screen's type on first access rather than at
     * construction.
     */
    override val viewModel: EditUsernameViewModel by lazy { super.viewModel as EditUsernameViewModel }

    override val viewModelClass: Class<EditUsernameViewModel> = EditUsernameViewModel::class.java

    override val layoutResource: Int = R.layout.activity_edit_username

    override val toolbar: Toolbar by lazy {
        findViewById(R.id.topMenu)
    }

    override val toolbarController: MainController by lazy { super.toolbarController as MainController }

    /**
     * Views are looked up when an instance is built, so it must be created after the layout is
     * set; a missing view would fail the non-null field types.
     */
    private inner class UIObjects {
        val confirmButton: Button = findViewById(R.id.confirmButton)
        val loading: ProgressBar = findViewById(R.id.loading)
        val passwordEditText: TextInputEditText = findViewById(R.id.passwordEditText)
        val usernameEditText: TextInputEditText = findViewById(R.id.usernameEditText)
    }

    private lateinit var ui: UIObjects

    override fun initialize() {
        super.initialize()

        ui = UIObjects()
    }

    override fun initializeUi() {
        toolbarController.run {
            label = getString(R.string.user_profile_edit_username_title)
            backVisible = true
            coinsVisible = false
            profileVisible = false
            languageVisible = false
            languageSelected = false
            titleTextVisible = true
            actionOnBack = "cleanNavigate"
        }
    }

    override fun initializeListeners() {
        // throttleFirst lets only the first throttled state in each 500 ms window through, so two
        // "complete" emissions 100 ms apart call finish once.
        subscription(
            viewModel.state
                .filter { States.shallThrottle(it) }
                .throttleFirst(500, java.util.concurrent.TimeUnit.MILLISECONDS)
                .subscribeUiThread(this) { item ->
                    when (item) {
                        "complete" -> {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                })

        // Unthrottled states are handled immediately, and strings other than "loading" and "error"
        // are ignored.
        subscription(
            viewModel
                .state
                .filter { !States.shallThrottle(it) }
                .subscribeUiThread(this) { item ->
                    when (item) {
                        "loading" -> {
                            loading()
                        }
                        "error" -> {
                            error()
                        }
                    }
                })

        toolbarController.backListener = { onBackPressedDispatcher.onBackPressed() }

        ui.confirmButton.setOnClickListener {
            // The username is trimmed, but the password is sent exactly as typed.
            val username = ui.usernameEditText.text.toString().trim()
            viewModel.editUsername(username, ui.passwordEditText.text.toString())
        }

        // The keyboard's Done action on the password field submits the same way as the button;
        // returning true consumes it, and any other action returns false.
        ui.passwordEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val username = ui.usernameEditText.text.toString().trim()
                viewModel.editUsername(username, ui.passwordEditText.text.toString())
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
    }

    internal fun loading() {
        ui.loading.visibility = View.VISIBLE
        ui.passwordEditText.hideSoftKeyboard()
    }

    internal fun error() {
        // Only the progress bar is hidden, so the entered text stays for another attempt.
        ui.loading.visibility = View.GONE
    }
}
