/*
 * Lists the records queued in Rafter and shows one record's details in a dialog when it is tapped.
 * initialize builds the view lookups. initializeUi attaches a vertical RecyclerView adapter fed
 * from Rafter.queued, and initializeListeners wires the toolbar back button to the normal back
 * handling.
 */
package de.dortevo.university.mobile.languageapplication.ui.debug

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.ImageButton

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.rafter.Rafter
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.debug.localmessages.LocalMessagesAdapter

class LocalMessagesActivity : BaseActivity() {

    override val layoutResource = R.layout.activity_local_messages

    override val viewModelClass = ReleaseNotesViewModel::class.java

    override val viewModel: ReleaseNotesViewModel get() = viewModelLazy.value

    /**
     * Casts the base class's view model on first read and caches it for the viewModel getter.
     */
    private val viewModelLazy = lazy {
        super.viewModel as ReleaseNotesViewModel
    }

    private lateinit var ui: UIObjects

    private lateinit var localMessagesAdapter: LocalMessagesAdapter

    override fun initialize() {
        super.initialize()

        // initializeUi and initializeListeners both read ui, so initialize must run first; reading
        // the lateinit ui earlier throws.
        ui = UIObjects()
    }

    override fun initializeUi() {
        localMessagesAdapter = LocalMessagesAdapter()
        with(ui.itemsRecyclerView) {
            adapter = localMessagesAdapter
            layoutManager = LinearLayoutManager(
                this@LocalMessagesActivity,
                LinearLayoutManager.VERTICAL,
                false
            )
        }

        localMessagesAdapter.clickListener = {
            showDetails(it)
        }
        // The items are set once here, so the list shows Rafter.queued as it stands at this point.
        localMessagesAdapter.setItems(Rafter.queued)
    }

    override fun initializeListeners() {
        ui.toolbarBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun showDetails(record: Rafter.Record) {
        // A null markerResource falls back to ic_dolphin. The title joins the class and method,
        // e.g. Parser :: read. The close button has an empty handler, so it only dismisses the
        // dialog.
        AlertDialog.Builder(this@LocalMessagesActivity)
            .setIcon(record.markerResource ?: R.drawable.ic_dolphin)
            .setTitle(String.format("%s :: %s", record.className, record.methodName))
            .setMessage(record.message)
            .setPositiveButton(getString(R.string.close)) { _, _ -> }
            .setCancelable(true)
            .create()
            .also { dialog ->
                dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
            }
            .show()
    }

    /**
     * Views are looked up when UIObjects is constructed, so it needs the content view to be set
     * already.
     */
    private inner class UIObjects {
        val itemsRecyclerView: RecyclerView = findViewById(R.id.itemsRecyclerView)

        val toolbarBack: ImageButton = findViewById(R.id.toolbarBack)
    }
}
