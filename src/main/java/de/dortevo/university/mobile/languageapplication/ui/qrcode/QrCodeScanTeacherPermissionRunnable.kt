/*
 * Opens the add-teacher-permission dialog, initialized with the emitted String, with the scan
 * activity as its callback target.
 */
package de.dortevo.university.mobile.languageapplication.ui.qrcode

import de.dortevo.university.mobile.languageapplication.ui.addteacherpermission.addteacherpermissiondialog.AddTeacherPermissionDialogFragment

internal class QrCodeScanTeacherPermissionRunnable(
    private val item: Any,
    private val scanActivity: QrCodeScanActivity,
) : Runnable {
    override fun run() {
        // An item that is not a String throws ClassCastException before any fragment is shown.
        AddTeacherPermissionDialogFragment().initialize(item as String).let {
            it.setDialogCallbacks(scanActivity)
            // Back press and taps outside cannot dismiss the dialog.
            it.isCancelable = false
            it.show(scanActivity.supportFragmentManager, ADD_TEACHER_PERMISSION_TAG)
        }
    }

    internal companion object {
        /**
         * Fragment manager tag for this dialog. It differs from the login dialog's tag.
         */
        private const val ADD_TEACHER_PERMISSION_TAG = "ADD_TEACHER_PERMISSION_TAG"
    }
}
