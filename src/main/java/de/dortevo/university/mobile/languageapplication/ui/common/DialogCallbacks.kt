package de.dortevo.university.mobile.languageapplication.ui.common

/**
 * Shared interface for all dialogs
 */
interface DialogCallbacks {
    /**
     * on the clicked Dismissable Button
     */
    fun onDialogDismissClicked()
}
