/*
 * Shows library versions in a list with a fixed first tab followed by one tab per tag, and lets
 * the user tag or untag versions through dialogs. The view model pushes loading state, tags, the
 * selected tag, versions and the active version through streams that the activity forwards to the
 * adapter and tab layout. When a tab is selected, the adapter filters by that tab's tag and the
 * view model is asked for the active version of that tag. A click or long click on a row opens a
 * dialog, and the dialog's answer goes back to the view model through activate or deactivate.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumerkitwrappermanagelibrary

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapperLibrary
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.common.tablayout.addCustomTab
import de.dortevo.university.mobile.languageapplication.ui.common.tablayout.addMarginBetweenTabs
import de.dortevo.university.mobile.languageapplication.ui.consumerkitwrappermanagelibrary.list.ConsumerKitWrapperManageLibraryAdapter
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.m3simple.M3SimpleController
import java.io.Serializable
import java.util.HashMap
import java.util.concurrent.TimeUnit

class ConsumerKitWrapperManageLibraryActivity : BaseActivity() {

    override val viewModelClass: Class<ConsumerKitWrapperManageLibraryViewModel> = ConsumerKitWrapperManageLibraryViewModel::class.java
    override val viewModel by lazy { super.viewModel as ConsumerKitWrapperManageLibraryViewModel }
    
    override val layoutResource = R.layout.activity_consumer_kit_wrapper_manage_library

    override val toolbar: Toolbar by lazy { findViewById(R.id.topMenu) }
    override val toolbarController: M3SimpleController by lazy { super.toolbarController as M3SimpleController }

    private var nextActivity: Class<out AppCompatActivity>? = null
    private var redirectParameters: Map<String, Serializable> = HashMap()

    /**
     * The views are looked up lazily on first access, so no member may be read before the layout
     * resource has been inflated.
     */
    private val ui = Ui(this)

    private class Ui(
        private val host: ConsumerKitWrapperManageLibraryActivity
    ) {
        val activity: ConstraintLayout by lazy { host.findViewById(R.id.activity) }
        val containerLayout: ConstraintLayout by lazy { host.findViewById(R.id.containerLayout) }
        val loading: View by lazy { host.findViewById(R.id.loading) }
        val tabLayout: TabLayout by lazy { host.findViewById(R.id.tabLayout) }
        val separator: View by lazy { host.findViewById(R.id.separator) }
        val recyclerView: RecyclerView by lazy { host.findViewById(R.id.recyclerView) }
        val noDataTextView: TextView by lazy { host.findViewById(R.id.noDataTextView) }
    }

    /**
     * clearTabs removes every child of the container layout before the base class tears down.
     */
    override fun onDestroy() {
        clearTabs()
        super.onDestroy()
    }

    override fun initialize() {
        super.initialize()
        // The libraryAdapter getter casts whatever adapter is set here, so this must run before
        // any code reads libraryAdapter.
        ui.recyclerView.adapter = ConsumerKitWrapperManageLibraryAdapter()
        ui.recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    override fun initializeUi() {
        toolbarController.backVisible = true

        // This tab sits at position 0, so the tag at index i of the adapter's tags appears at tab
        // position i + 1. The tag listener and the tab selection listener both rely on this
        // offset.
        ui.tabLayout.addCustomTab(R.string.consumer_kit_wrapper_manage_library_all_builds)
    }

    override fun initializeViewModel() {
        viewModel.initialize()
    }

    override fun initializeListeners() {
        viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) { }
            .subscription()

        // Only states that are not throttled reach this handler. "loading" shows the indicator,
        // "ready" and "error" hide it, and any other value leaves it unchanged.
        viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribeUiThread(this) {
                when(it) {
                    "loading" -> runOnUiThread { ui.loading.visibility = View.VISIBLE }
                    "ready" -> runOnUiThread { ui.loading.visibility = View.GONE }
                    "error" -> runOnUiThread { ui.loading.visibility = View.GONE }
                }
            }
            .subscription()

        viewModel.next
            .subscribeUiThread(this) { this.nextActivity = it }
            .subscription()

        viewModel.redirectParameters
            .subscribeUiThread(this) { this.redirectParameters = it }
            .subscription()

        // New tag tabs are appended in list order after the existing tabs, which keeps the tab
        // positions aligned with the adapter's tag indices.
        viewModel.tags
            .subscribeUiThread(this) { tags ->
                libraryAdapter.setTags(tags)

                tags.forEach {
                    ui.tabLayout.addCustomTab(getString(R.string.consumer_kit_wrapper_manage_library_tag, it))
                }

                ui.tabLayout.addMarginBetweenTabs()
            }
            .subscription()

        // Each emission is handled one second later. For tags [a, b] and tag b, indexOf gives 1,
        // so tab 2 is selected; an unknown tag gives -1, which selects tab 0.
        viewModel.tag
            .delay(1, TimeUnit.SECONDS)
            .subscribeUiThread(this) { ui.tabLayout.getTabAt(libraryAdapter.tags.indexOf(it) + 1)?.select() }
            .subscription()

        viewModel.versions
            .subscribeUiThread(this) { libraryAdapter.setVersions(it) }
            .subscription()

        viewModel.active
            .subscribeUiThread(this) { libraryAdapter.setActive(it) }
            .subscription()

        // An empty list shows the generic message when no tag is set and the tag-specific message
        // otherwise; a non-empty list hides the text.
        libraryAdapter.loadListener = { tag, versions ->
            if (versions.isEmpty()) {
                if (tag == null) {
                    ui.noDataTextView.text = getString(R.string.consumer_kit_wrapper_manage_library_empty_message)
                } else {
                    ui.noDataTextView.text = getString(R.string.consumer_kit_wrapper_manage_library_empty_message_tagged, tag)
                }
            }

            ui.noDataTextView.visibility = if (versions.isEmpty()) View.VISIBLE else View.GONE
        }
        
        // With no tag selected the click offers a tag to add; with a tag selected it asks whether
        // to remove that tag from the clicked version.
        libraryAdapter.clickListener = { version ->
            val tag = libraryAdapter.tag
            if (tag == null) {
                pickTag(version)
            } else {
                showUntagConfirmation(version, tag)
            }
        }
        
        libraryAdapter.longClickListener = { version ->
            pickTag(version)
        }

        ui.tabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                updateTab(tab, true)

                // The first tab passes -1 here. The active marker is cleared first so the previous
                // tag's active version is not shown while the new one is fetched, and it is only
                // fetched when the adapter reports a tag.
                libraryAdapter.setTag(tab.position - 1)
                libraryAdapter.setActive(null)
                libraryAdapter.tag?.let { viewModel.fetchActiveFor(it) }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                updateTab(tab, false)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                // Nothing to do...
            }
        })

        // Back presses simply finish the activity; the toolbar's back button dispatches through
        // the same callback.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })

        toolbarController.backListener = { onBackPressedDispatcher.onBackPressed() }
    }

    private fun updateTab(tab: TabLayout.Tab, isSelected: Boolean) {
        // The non-null assertions require every tab to have a custom view containing both ids; a
        // tab without a custom view throws here.
        tab.customView!!.findViewById<ImageView>(R.id.imageView).isSelected = isSelected
        tab.customView!!.findViewById<TextView>(R.id.textView).isSelected = isSelected
    }

    private fun clearTabs() {
        ui.containerLayout.removeAllViews()
    }

    private val libraryAdapter
        get() = ui.recyclerView.adapter as ConsumerKitWrapperManageLibraryAdapter

    /**
     * Tag the provided version.
     */
    private fun pickTag(library: ConsumerKitWrapperLibrary) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.consumer_kit_wrapper_manage_pick_tag))

        // The prompt is inserted at index 0 and preselected, so each dialog index is one past the
        // tag's index in the adapter. For tags [a, b], picking index 2 activates b.
        val tags = libraryAdapter.tags.toMutableList()
        tags.add(0, getString(R.string.consumer_kit_wrapper_manage_pick_tag))
        val array = tags.toTypedArray()

        // Choosing the prompt at index 0 does nothing and keeps the dialog open.
        builder.setSingleChoiceItems(array, 0) { dialog, index ->
            if (index > 0) {
                viewModel.activate(library, array[index])
                dialog.dismiss()
            }
        }

        val dialog = builder.create()
        // Touches outside the dialog do not close it, so it ends only through a choice or a back
        // press.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Show an alert dialog to confirm the untag operation.
     */
    private fun showUntagConfirmation(version: ConsumerKitWrapperLibrary, tag: String) {
        // The title is formatted with the tag. Only the positive button calls deactivate; the
        // negative button and cancelling just close the dialog.
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setIcon(R.drawable.ic_alert_orange_24dp)
        alertDialogBuilder.setTitle(
            String.format(
                getString(R.string.consumer_kit_wrapper_manage_library_title),
                tag
            )
        )
        alertDialogBuilder.setMessage(
            String.format(
                getString(R.string.consumer_kit_wrapper_manage_library_body)
            )
        )
        alertDialogBuilder.setPositiveButton(getString(R.string.consumer_kit_wrapper_manage_library_ok)) { _: DialogInterface, _: Int ->
            viewModel.deactivate(version, tag)
        }
        alertDialogBuilder.setNegativeButton(getString(R.string.consumer_kit_wrapper_manage_library_cancel)) { _: DialogInterface, _: Int -> }
        alertDialogBuilder.setCancelable(true)

        val alertDialog = alertDialogBuilder.create()
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        alertDialog.show()
    }

}
