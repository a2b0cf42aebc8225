/*
 * Screen for changing a password: the three fields are read when the confirm button is clicked or
 * the done key is pressed on the last field, and passed to the view model's editPassword. The
 * screen reacts to the view model's state stream, which is split into two subscriptions. States
 * that States.shallThrottle accepts pass through a 500 ms throttle, and "complete" returns
 * RESULT_OK and closes the screen. All other states arrive without delay, and "loading" or "error"
 * show or hide the progress bar. ui is set in initialize, so the listeners and helpers need that
 * call to have run first.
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
import java.util.concurrent.TimeUnit

class EditPasswordActivity : BaseActivity() {

    override val layoutResource = R.layout.activity_edit_password
    override val viewModelClass = EditPasswordViewModel::class.java
    /**
     * Narrows the base instance so editPassword can be called; the cast runs on first access.
     */
    override val viewModel by lazy { super.viewModel as EditPasswordViewModel }

    override val toolbar: Toolbar by lazy { findViewById(R.id.topMenu) }
    override val toolbarController by lazy { super.toolbarController as MainController }

    /**
     * Reading this before initialize has run throws UninitializedPropertyAccessException.
     */
    private lateinit var ui: UIObjects

    override fun initialize() {
        super.initialize()
        // UIObjects looks up its views as it is built, so it must be created after the layout is
        // set.
        ui = UIObjects()
    }

    override fun initializeUi() {
        toolbarController.label = getString(R.string.user_profile_edit_password_title)
        toolbarController.backVisible = true
        toolbarController.coinsVisible = false
        toolbarController.profileVisible = false
        toolbarController.languageVisible = false
        toolbarController.languageSelected = false
        toolbarController.titleTextVisible = true
        toolbarController.actionOnBack = "cleanNavigate"
    }

    override fun initializeListeners() {
        // Throttled states: only the first one within 500 ms is handled
        viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) {
                // Other throttled states reach this branch and are ignored.
                when (it) {
                    "complete" -> {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
            .let { subscription(it) }


        // These states skip the throttle, so every loading and error update reaches the screen.
        viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribeUiThread(this) {
                when (it) {
                    "error" -> error()
                    "loading" -> loading()
                }
            }
            .let { subscription(it) }

        // The toolbar back arrow goes through the dispatcher, so it behaves like the system back
        // action.
        toolbarController.backListener = {
            onBackPressedDispatcher.onBackPressed()
        }

        ui.confirmPasswordEditText.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                // Returning true consumes the done action; any other action returns false and
                // keeps its default handling.
                EditorInfo.IME_ACTION_DONE -> {
                    viewModel.editPassword(ui.oldPasswordEditText.text.toString(),
                        ui.newPasswordEditText.text.toString(),
                        ui.confirmPasswordEditText.text.toString())

                    true
                }

                else -> false
            }
        }

        ui.confirmButton.setOnClickListener {
            viewModel.editPassword(ui.oldPasswordEditText.text.toString(),
                ui.newPasswordEditText.text.toString(),
                ui.confirmPasswordEditText.text.toString())
        }
    }

    internal fun loading() {
        ui.loading.visibility = View.VISIBLE
        // Hides the keyboard while the request is running.
        ui.confirmPasswordEditText.hideSoftKeyboard()
    }

    internal fun error() {
        // Only the spinner is hidden; the fields keep their text for another try.
        ui.loading.visibility = View.GONE
    }

    private inner class UIObjects {
        val oldPasswordEditText: TextInputEditText = findViewById(R.id.oldPasswordEditText)
        val newPasswordEditText: TextInputEditText = findViewById(R.id.newPasswordEditText)
        val confirmPasswordEditText: TextInputEditText = findViewById(R.id.confirmPasswordEditText)
        val confirmButton: Button = findViewById(R.id.confirmButton)
        val loading: ProgressBar = findViewById(R.id.loading)

    }
}
