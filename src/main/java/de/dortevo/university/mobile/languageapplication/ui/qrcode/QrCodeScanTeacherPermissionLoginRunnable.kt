/*
 * Opens the add-teacher-permission login dialog, initialized with the emitted String, with the
 * scan activity receiving its callbacks.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import de.dortevo.university.mobile.languageapplication.ui.addteacherpermission.addteacherpermissionlogindialog.AddTeacherPermissionLoginDialogFragment

internal class QrCodeScanTeacherPermissionLoginRunnable(
    private val item: Any,
    private val scanActivity: QrCodeScanActivity,
) : Runnable {
    override fun run() {
        // The object that initialize returns is given its callbacks and made non-cancelable before
        // show, so all of this is in place when it appears.
        AddTeacherPermissionLoginDialogFragment().initialize(item as String).let {
            it.setDialogCallbacks(scanActivity)
            // Back press and taps outside cannot dismiss the dialog.
            it.isCancelable = false
            it.show(scanActivity.supportFragmentManager, ADD_TEACHER_PERMISSION_LOGIN_TAG)
        }
    }

    internal companion object {
        /**
         * Fragment manager tag under which this dialog is shown.
         */
        private const val ADD_TEACHER_PERMISSION_LOGIN_TAG = "ADD_TEACHER_PERMISSION_LOGIN_TAG"
    }
}
