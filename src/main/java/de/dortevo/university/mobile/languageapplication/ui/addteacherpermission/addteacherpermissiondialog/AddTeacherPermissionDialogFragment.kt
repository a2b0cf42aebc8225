/*
 * Shows a confirm/cancel dialog for a teacher permission code, sends the confirm click to
 * AddTeacherPermissionViewModel and reacts to that view model's streams. The code and finish flag
 * set through initialize are handed to the view model once initialized runs; without a code the
 * dialog dismisses itself. The view model's next and redirectParameters streams fill fields that
 * the later state strings "redirect", "navigate" and "cleanRedirect" use to start the next
 * activity. A progress stream swaps the two buttons for a progress bar while work runs.
 */
package de.dortevo.university.mobile.languageapplication.ui.addteacherpermission.addteacherpermissiondialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseDialogFragment
import de.dortevo.university.mobile.languageapplication.ui.common.DialogCallbacks
import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import java.util.concurrent.TimeUnit

class AddTeacherPermissionDialogFragment : BaseDialogFragment() {

    private var callback: DialogCallbacks? = null
    /**
     * Stays null until initialize is called; initialized dismisses the dialog if it is still null.
     */
    private var code: String? = null
    private var finishActivityOnComplete = false

    override fun getViewModelClass(): Class<AddTeacherPermissionViewModel> = AddTeacherPermissionViewModel::class.java
    override val viewModel: AddTeacherPermissionViewModel by lazy { super.viewModel as AddTeacherPermissionViewModel }

    val ui = Ui(this)

    /**
     * Assigned only from viewModel.next, so a state string that arrives before next has emitted
     * fails when one of the methods below reads this property.
     */
    lateinit var nextActivity: Class<out AppCompatActivity>
    /**
     * Reset to Bundle.EMPTY after each intent, so the parameters from one emission go with a
     * single started activity.
     */
    private var redirectParameters: Bundle = Bundle.EMPTY

    /**
     * Returns this so it can be chained after construction; the flag is passed on to the view
     * model unchanged.
     */
    fun initialize(codeToProcess: String, finishActivityOnComplete: Boolean = true): AddTeacherPermissionDialogFragment {
        code = codeToProcess
        this.finishActivityOnComplete = finishActivityOnComplete
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflate = LayoutInflater.from(activity)
        // Stored in dialogView so the lazy lookups in Ui resolve against this layout.
        val inflatedView = inflate.inflate(R.layout.dialog_add_teacher_permission, null)
        dialogView = inflatedView
        return AlertDialog.Builder(activity)
                .setView(inflatedView)
                .create()
    }

    override fun initialized() {
        super.initialized()
        if (code == null) {
            dismiss()
            return
        }
        // The non-null assertion relies on the null check just above.
        return viewModel.initialize(code!!, finishActivityOnComplete)
    }

    override fun initialize() {
        // Nothing to do
    }

    override fun initializeUi() {
        // Nothing to do
    }

    override fun initializeListeners() {
        subscription(viewModel
                .state
                .filter { States.shallThrottle(it) }
                .throttleFirst(500, TimeUnit.MILLISECONDS) // Ignore repeated states within 500 ms
                .subscribeUiThread(this) {
                    // Any other state string is ignored here.
                    when (it) {
                        "redirect" -> redirect()
                        "navigate" -> navigate()
                        "cleanRedirect" -> startCleanRedirect(nextActivity)
                    }
                })

        subscription(viewModel.next.subscribe {
            nextActivity = it
        })

        subscription(viewModel.redirectParameters.subscribe {
            redirectParameters = it
        })

        // While loading is true both buttons are hidden, so confirm cannot be pressed again until
        // the view model reports false.
        subscription(viewModel.teacherPermissionProgress.subscribeUiThread(this) { isLoading ->
            ui.teacherPermissionCancelButton?.visibility = if (isLoading) View.GONE else View.VISIBLE
            ui.teacherPermissionConfirmButton?.visibility = if (isLoading) View.GONE else View.VISIBLE
            ui.teacherPermissionProgressBar?.visibility = if (isLoading) View.VISIBLE else View.GONE
        })

        ui.teacherPermissionCancelButton?.setOnClickListener {
            dismiss()
            callback?.onDialogDismissClicked()
        }

        ui.teacherPermissionConfirmButton?.setOnClickListener {
            viewModel.onAddTeacherPermissionClicked()
        }
    }

    /**
     * Unlike navigate, this also finishes the host activity with a fade transition, so back does
     * not return to it.
     */
    internal fun redirect() {
        dismiss()
        Intent().also { intent ->
            intent.setClass(requireContext(), nextActivity)
            intent.putExtra("activityBundle", redirectParameters)
            redirectParameters = Bundle.EMPTY
            startActivity(intent)
            activity?.overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
            activity?.finish()
        }
    }

    internal fun navigate() {
        dismiss()
        Intent().also { intent ->
            intent.setClass(requireContext(), nextActivity)
            intent.putExtra("activityBundle", redirectParameters)
            redirectParameters = Bundle.EMPTY
            startActivity(intent)
        }
    }

    /**
     * The parameter shadows the field, and no redirect parameters are attached. The new activity
     * clears the back stack through IntentParameters.CLEAR_BACK_STACK, and this method does not
     * call dismiss.
     */
    internal fun startCleanRedirect(nextActivity: Class<out AppCompatActivity>) {
        Intent().also { intent ->
            intent.setClass(requireContext(), nextActivity)
            intent.addFlags(IntentParameters.CLEAR_BACK_STACK)
            startActivity(intent)
            activity?.overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
            activity?.finish()
        }
    }

    /**
     * Each view is looked up on first access and then cached; the types are nullable because
     * findViewById returns null when the id is missing from the layout.
     */
    class Ui(private val fragment: AddTeacherPermissionDialogFragment) {

        val teacherPermissionCancelButton: Button? by lazy {
            fragment.dialogView.findViewById<Button>(R.id.cancelTeacherPermissionButton)
        }

        val teacherPermissionConfirmButton: Button? by lazy {
            fragment.dialogView.findViewById<Button>(R.id.confirmButton)
        }

        val teacherPermissionProgressBar: ProgressBar? by lazy {
            fragment.dialogView.findViewById<ProgressBar>(R.id.loading)
        }
    }

    fun setDialogCallbacks(callback: DialogCallbacks) {
        this.callback = callback
    }
}
