/*
 * Runs the account editing screen: the toolbar shows a title and back button, and each row opens a
 * sub-screen or starts or cancels account deletion. For an edit, the click stores a request code
 * and asks the view model. The view model then emits the target activity class on next and later a
 * "redirect" state. redirect() then starts that class for a result, and onActivityResult turns an
 * OK result into a success message. Deletion needs a typed confirmation word, and the delete and
 * cancel views follow the canDelete and canCancelDelete streams.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main.MainController
import java.util.concurrent.TimeUnit

class EditUserProfileActivity : BaseActivity() {

    // Request code of the edit screen started by redirect(): 1 username, 2 password, 3 e-mail
    private var requestCode = 0
    /**
     * Set only by the view model's next stream. If a redirect arrives before next has emitted,
     * reading it in redirect() throws UninitializedPropertyAccessException.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>
    override val layoutResource: Int = R.layout.activity_edit_user_profile
    override val viewModelClass: Class<EditUserProfileViewModel> = EditUserProfileViewModel::class.java
    /**
     * Casts the base class instance; if it is not an EditUserProfileViewModel, first access throws
     * ClassCastException.
     */
    override val viewModel: EditUserProfileViewModel by lazy { super.viewModel as EditUserProfileViewModel }
    private lateinit var ui: UIObjects
    override val toolbar: Toolbar by lazy { findViewById(R.id.topMenu) }
    override val toolbarController: MainController by lazy { super.toolbarController as MainController }

    override fun initializeViewModel() {
        viewModel.initialize()
    }

    override fun initialize() {
        super.initialize()
        // ui is lateinit and UIObjects looks its views up when constructed, so this must run after
        // super.initialize() and before initializeListeners(), which reads ui straight away.
        this.ui = UIObjects()
    }

    override fun initializeUi() {
        val controller= toolbarController

        controller.label = getString(R.string.user_profile_edit_account)
        controller.backVisible = true
        controller.coinsVisible = false
        controller.profileVisible = false
        controller.languageVisible = false
        controller.languageSelected = false
        controller.titleTextVisible = true
        controller.actionOnBack = "cleanNavigate"
    }

    override fun initializeListeners() {
        subscription(
            viewModel.next.subscribe { c -> nextActivity = c }
        )

        // Only states passing States.shallThrottle get here, and throttleFirst keeps the first of
        // them in each 500 ms window. Example: "redirect" at 0 ms and again at 300 ms starts one
        // activity, not two. A "redirect" inside the window of any earlier passing state is also
        // dropped.
        subscription(
            viewModel.state
                .filter { States.shallThrottle(it) }
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe { state ->
                    if (state == "redirect")
                        // View and activity work is posted to the main thread because the stream
                        // may emit on another thread.
                        runOnUiThread { redirect() }
                }
        )

        subscription(
            viewModel.canDelete.subscribe { b ->
                runOnUiThread { ui.deleteUserButton.visibility = if (b) View.VISIBLE else View.GONE }
            }
        )

        subscription(
            viewModel.canCancelDelete.subscribe { b ->
                runOnUiThread {
                    // The cancel button and the "deletion in progress" note share one flag, so
                    // they always appear and hide together.
                    ui.cancelDeleteUserRequest.visibility = if (b) View.VISIBLE else View.GONE
                    ui.deleteUserInProgressInfo.visibility = if (b) View.VISIBLE else View.GONE
                }
            }
        )

        toolbarController.backListener = {
            onBackPressedDispatcher.onBackPressed()
        }

        // The code is stored before the view model call because the redirect it triggers reads the
        // field when starting the activity.
        ui.editUsernameButton.setOnClickListener {
            requestCode = 1
            viewModel.editUsername()
        }

        ui.editPasswordButton.setOnClickListener {
            requestCode = 2
            viewModel.editPassword()
        }

        ui.editEmailButton.setOnClickListener {
            requestCode = 3
            viewModel.editEmail()
        }

        ui.deleteUserButton.setOnClickListener {
            showDeleteConfirmationPopup()
        }

        ui.cancelDeleteUserRequest.setOnClickListener {
            showCancelDeleteConfirmationPopup()
        }
    }

    /**
     * The requestCode parameter shadows the field and is the code the finished screen was started
     * with. Non-OK results, or code 0, post no message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            viewModel.messages.top.success.onNext(
                ParameterizedMessage(R.string.user_profile_edit_username_complete)
            )
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            viewModel.messages.top.success.onNext(
                ParameterizedMessage(R.string.user_profile_edit_password_complete)
            )
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            viewModel.messages.top.success.onNext(
                ParameterizedMessage(R.string.user_profile_edit_email_complete)
            )
        }
    }

    private fun redirect() {
        val intent = Intent()
        // The class is resolved against the application context. Setting the class on an empty
        // Intent keeps the call free of extras.
        intent.setClass(getApplicationContext(), nextActivity)
        startActivityForResult(intent, requestCode)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    private fun showDeleteConfirmationPopup() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        // This is overridden by the later setCancelable(true), so the dialog can still be
        // dismissed with back or an outside tap.
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setIcon(R.drawable.ic_alert_orange_24dp)
        alertDialogBuilder.setTitle(getString(R.string.user_profile_confirm_delete_user_title))

        val dialogView = layoutInflater.inflate(R.layout.dialog_user_confirm_delete, null)
        alertDialogBuilder.setView(dialogView)

        val editText = dialogView.findViewById<EditText>(R.id.confirmEditText)
        val textView = dialogView.findViewById<TextView>(R.id.descriptionTextView)
        // The body shows the same confirm_delete string that the OK handler compares against.
        // Input must match it exactly: the check is case-sensitive with no trimming, so a trailing
        // space counts as a failure.
        textView.text = getString(R.string.user_profile_confirm_delete_user_body,
            getString(R.string.confirm_delete))

        alertDialogBuilder.setPositiveButton(getString(R.string.user_profile_confirm_delete_user_ok)) { _, _ ->
            if (editText.text.toString() == getString(R.string.confirm_delete)) {
                viewModel.deleteUser()
                // Hidden right away instead of waiting for canDelete, so the button cannot be
                // pressed twice while the request runs.
                ui.deleteUserButton.visibility = View.GONE
            } else {
                viewModel.deleteConfirmationFailed()
            }
        }

        // An empty listener still dismisses the dialog, so cancel does nothing else.
        alertDialogBuilder.setNegativeButton(getString(R.string.user_profile_confirm_delete_user_cancel)) { _, _ -> }

        alertDialogBuilder.setCancelable(true)

        val alertDialog = alertDialogBuilder.create()
        // window may be null before show(), so the safe call skips the background then.
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        alertDialog.show()
    }

    private fun showCancelDeleteConfirmationPopup() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setIcon(R.drawable.ic_alert_orange_24dp)
        alertDialogBuilder.setTitle(getString(R.string.user_profile_confirm_cancel_delete_user_title))
        alertDialogBuilder.setMessage(getString(R.string.user_profile_confirm_cancel_delete_user_body))

        alertDialogBuilder.setPositiveButton(getString(R.string.user_profile_confirm_cancel_delete_user_ok)) { _, _ ->
            viewModel.cancelDeleteUser()
            // Both views are hidden locally right after the request, in the same way the delete
            // button is hidden above.
            ui.cancelDeleteUserRequest.visibility = View.GONE
            ui.deleteUserInProgressInfo.visibility = View.GONE
        }

        alertDialogBuilder.setNegativeButton(getString(R.string.user_profile_confirm_cancel_delete_user_cancel)) { _, _ -> }

        alertDialogBuilder.setCancelable(true)

        val alertDialog = alertDialogBuilder.create()
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        alertDialog.show()
    }

    /**
     * Inner so it can call the activity's findViewById; each view's type comes from its declared
     * property type.
     */
    private inner class UIObjects() {
        val cancelDeleteUserRequest: Button = findViewById(R.id.cancelDeleteUserRequest)
        val deleteUserButton: TextView = findViewById(R.id.deleteUserButton)
        val deleteUserInProgressInfo: TextView = findViewById(R.id.deleteUserInProgressInfo)
        val editPasswordButton: TextView = findViewById(R.id.editPasswordButton)
        val editUsernameButton: TextView = findViewById(R.id.editUsernameButton)
        val editEmailButton: TextView = findViewById(R.id.editEmailButton)
    }
}
