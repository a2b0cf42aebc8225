/*
 * Shows a dialog with a cancel button and a login button for a code passed in through initialize,
 * and turns a login tap into a switch to another activity. The view model answers the tap by
 * emitting redirect parameters, a target activity class and a "redirect" state. The fragment
 * stores the first two in fields and, on the state, starts that activity with the parameters as
 * extras. initialize and setDialogCallbacks must be called before the dialog is shown, and a
 * missing code closes it once setup finishes.
 */
package de.dortevo.university.mobile.languageapplication.ui.addteacherpermission.addteacherpermissionlogindialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseDialogFragment
import de.dortevo.university.mobile.languageapplication.ui.common.DialogCallbacks
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import java.io.Serializable
import java.util.concurrent.TimeUnit

class AddTeacherPermissionLoginDialogFragment :
    BaseDialogFragment() {

    /**
     * Null when initialize was not called on this instance; initialized then dismisses the dialog
     * instead of passing the code on.
     */
    private var code: String? = null

    override fun getViewModelClass(): Class<AddTeacherPermissionLoginViewModel> =
        AddTeacherPermissionLoginViewModel::class.java

    override val viewModel: AddTeacherPermissionLoginViewModel by lazy {
        super.viewModel as AddTeacherPermissionLoginViewModel
    }

    fun initialize(codeToProcess: String): AddTeacherPermissionLoginDialogFragment {
        this.code = codeToProcess
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated here so the lazy button lookups in Ui have a view to search; dialogView must
        // exist before any Ui member is read.
        dialogView = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_add_teacher_permission_login, null)
        return AlertDialog
            .Builder(activity)
            .setView(dialogView)
            .create()
    }

    override fun initializeUi() {
        //no-op
    }

    override fun initialize() {
        //no-op
    }

    override fun initialized() {
        super.initialized()
        val code = this.code
        if (code == null) {
            dismiss()
            return
        }
        viewModel.initialize(code)
    }

    override fun initializeListeners() {
        // While progress is true both buttons are hidden so neither can be tapped again; false
        // shows them again.
        subscription(
            viewModel.teacherPermissionProgress
                .subscribeUiThread(this) {
                    ui.cancelTeacherPermissionButtonLogin?.visibility =
                        if (it)
                            View.GONE
                        else
                            View.VISIBLE
                    ui.loginButton?.visibility =
                        if (it)
                            View.GONE
                        else
                            View.VISIBLE
                }
        )

        subscription(
            viewModel.next
                .subscribe { nextClass ->
                    this.nextActivity = nextClass
                }
        )

        // Only states accepted by States.shallThrottle pass, and only the first in each 500 ms
        // window is kept, so a quick double tap starts the next activity once.
        subscription(
            viewModel.state
                .filter { States.shallThrottle(it) }
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribeUiThread(this) {
                    when (it) {
                        "redirect" -> redirect()
                    }
                }
        )

        subscription(
            viewModel.redirectParameters
                .subscribe { parameters ->
                    redirectParameters = parameters
                }
        )

        ui.cancelTeacherPermissionButtonLogin?.setOnClickListener {
            dismiss()
            callback.onDialogDismissClicked()
        }

        ui.loginButton?.setOnClickListener {
            viewModel.onLoginClicked()
        }
    }

    /**
     * Set by the next subscription; redirect reads it, so "redirect" must arrive after a class was
     * emitted or the lateinit access throws.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>
    private var redirectParameters: Map<String, Serializable> = mapOf()

    private fun redirect() {
        val intent = Intent()
        intent.setClass(requireContext(), nextActivity)
        for (parameter in redirectParameters) {
            intent.putExtra(parameter.key, parameter.value)
        }
        // Cleared after copying so a later redirect without fresh parameters sends no stale
        // extras.
        redirectParameters = mapOf()
        startActivity(intent)
        activity?.overrideTransition(
            enterAnim = R.anim.fade_in,
            exitAnim = R.anim.fade_out
        )
        activity?.finish()
    }

    private val ui = Ui()

    internal inner class Ui {
        internal val cancelTeacherPermissionButtonLogin: Button? by lazy {
            dialogView.findViewById(R.id.cancelTeacherPermissionButtonLogin)
        }
        internal val loginButton: Button? by lazy { dialogView.findViewById(R.id.loginButton) }
    }

    /**
     * Must be set through setDialogCallbacks before cancel is tapped, since the cancel listener
     * reads it unchecked.
     */
    private lateinit var callback: DialogCallbacks

    fun setDialogCallbacks(callback: DialogCallbacks) {
        this.callback = callback
    }
}
