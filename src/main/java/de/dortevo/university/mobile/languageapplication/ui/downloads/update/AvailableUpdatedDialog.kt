/*
 * Shows a dialog listing available content updates, drawn by a Compose component inside a view
 * inflated from a layout. onCreateDialog has to run before initializeUi, because it stores the
 * inflated view that the lazy compose view lookup reads. initializeUi then fills that view with
 * the list, the subject to show expanded and the cancel and update actions.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads.update

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import androidx.compose.ui.platform.ComposeView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseDialogFragment

class AvailableUpdatedDialog(private val dataList: List<DownloadsData> = emptyList(),
                             private val onUpdateAllClicked: () -> Unit = {},
                             private val expandedSubjectId: Long? = null
) : BaseDialogFragment() {

    // Narrows the base view model to this dialog's type on first access.
    override val viewModel by lazy { super.viewModel as AvailableUpdatesDialogViewModel }
    private val ui = object {
        // Looked up once, on first use, so dialogView must already be set; null if the layout has
        // no compose_view id.
        val composeView : ComposeView? by lazy { dialogView.findViewById(R.id.compose_view) }
    }

    override fun getViewModelClass(): Class<AvailableUpdatesDialogViewModel> {
        return AvailableUpdatesDialogViewModel::class.java
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated without a parent because the dialog window does not exist yet; it is kept in
        // dialogView for later lookups.
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.available_updates_component, null)
        this.dialogView = dialogView
        val builder = AlertDialog.Builder(activity)
            .setView(dialogView)

        return builder.create()
    }

    override fun initialize() {
    }

    override fun initializeUi() {
        ui.composeView?.setContent {
            // Update dismisses before calling onUpdateAllClicked; selectedId picks the subject
            // shown expanded, or none when null.
            AvailableUpdatesComponent(onCancel = {dismiss()}, onUpdate = {dismiss(); onUpdateAllClicked()}, list = dataList, selectedId = expandedSubjectId)
        }
    }

    override fun initializeListeners() {
    }
}
