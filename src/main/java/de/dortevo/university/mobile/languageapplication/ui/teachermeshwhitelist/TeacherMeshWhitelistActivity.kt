/*
 * Shows a list of whitelist entries, each identified by a MAC address and name, and lets the user
 * add or remove entries through TeacherMeshWhitelistViewModel. The view model drives the screen
 * through streams: state strings toggle the loading spinner, whitelisted and whitelistedFresh
 * refill the list adapter, and requestPermissions and requestLocation trigger system prompts.
 * Clicks on list rows flow back into viewModel.add or viewModel.remove, with a confirmation dialog
 * before removal. The adapter must be installed in initialize before initializeListeners runs,
 * because the listener wiring reads it through a casting getter.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshwhitelist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.teachermeshwhitelist.list.WhitelistItemsListAdapter
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import java.util.concurrent.TimeUnit
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener

class TeacherMeshWhitelistActivity: BaseActivity() {

    /**
     * Counts consecutive refused permission requests; a grant resets it to 0, and at 3 the screen
     * stops asking and shows an error instead.
     */
    private var permissionsRequested = 0

    override val viewModelClass: Class<TeacherMeshWhitelistViewModel>
        get() = TeacherMeshWhitelistViewModel::class.java

    override val layoutResource: Int
        get() = R.layout.activity_teacher_mesh_whitelist

    /**
     * Narrows the base class's view model to this screen's type; the cast runs once, on first
     * access.
     */
    override val viewModel: TeacherMeshWhitelistViewModel by lazy {
        super.viewModel as TeacherMeshWhitelistViewModel
    }

    override val toolbar: Toolbar by lazy {
        findViewById<Toolbar>(R.id.topMenu)
    }

    override val toolbarController: TeacherMainController by lazy {
        super.toolbarController as TeacherMainController
    }

    /**
     * Groups the view lookups; each is lazy, so findViewById runs only on first use, after the
     * layout has been set.
     */
    private val ui = object {
        val activity: View by lazy {
            findViewById<View>(R.id.activity)
        }
        val loading: ProgressBar by lazy {
            findViewById<ProgressBar>(R.id.loading)
        }
        val recyclerView: RecyclerView by lazy {
            findViewById<RecyclerView>(R.id.recyclerView)
        }
        val lottieAnimation: ImageView by lazy {
            findViewById<ImageView>(R.id.lottieAnimation)
        }
    }

    /**
     * Casts whatever adapter the RecyclerView holds on each access, so it works only after
     * initialize has installed a WhitelistItemsListAdapter; reading it earlier throws, because a
     * null adapter cannot be cast to the non-null type.
     */
    private val whitelistItemsListAdapter: WhitelistItemsListAdapter
        get() = ui.recyclerView.adapter as WhitelistItemsListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Starts the view model only after super.onCreate has finished.
        viewModel.initialize()
    }

    override fun onDestroy() {
        super.onDestroy()

        viewModel.onDestroy()
    }

    /**
     * Every item press reports true as handled, including ids other than the restart-Wi-Fi action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean { // Handle presses on the action bar items
        when (item.itemId) {
            R.id.action_restart_wifi -> {
                viewModel.restartWifi()
            }
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean { // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_mesh_manage_whitelist, menu)
        return true
    }

    override fun initialize() {
        super.initialize()

        // Installs the adapter that whitelistItemsListAdapter and initializeListeners depend on.
        ui.recyclerView.adapter = WhitelistItemsListAdapter()
        ui.recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // Returning true lets the animator reuse the same ViewHolder for change animations instead
        // of cross-fading between two holders.
        ui.recyclerView.itemAnimator = object: DefaultItemAnimator() {
            override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
                return true
            }
        }
        setSupportActionBar(toolbar.findViewById(R.id.toolbar))
    }

    override fun initializeUi() {
        toolbarController.label = getString(R.string.teacher_mesh_whitelist)
        toolbarController.backVisible = true
        toolbarController.languageVisible = false
        toolbarController.profileVisible = false
        toolbarController.finishOnBack = true
    }

    override fun initializeListeners() {
        // Handles states that States.shallThrottle accepts, keeping only the first within each 500
        // ms window; for example, "complete" at 0 ms and again at 300 ms hides the spinner once,
        // while a third at 600 ms is handled again.
        subscription(viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribe {
                when (it) {
                    "complete" -> {
                        runOnUiThread {
                            ui.loading.visibility = View.GONE
                        }
                    }
                }
            }
        )

        // States rejected by shallThrottle arrive unthrottled; "ready" and "error" both hide the
        // spinner, and any other string is ignored.
        subscription(viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribe {
                when (it) {
                    "loading" -> {
                        runOnUiThread {
                            ui.loading.visibility = View.VISIBLE
                        }
                    }
                    "ready" -> {
                        runOnUiThread {
                            ui.loading.visibility = View.GONE
                        }
                    }
                    "error" -> {
                        runOnUiThread {
                            ui.loading.visibility = View.GONE
                        }
                    }
                }
            }
        )

        val activity = this
        // On a refusal the counter decides between asking again and giving up: refusals one and
        // two re-request the same permissions and request code, and the third publishes an
        // indefinite error message.
        subscription(viewModel.requestPermissions
            .subscribeUiThread(activity) {
                when {
                    it.granted -> {
                        permissionsRequested = 0
                    }
                    else -> {
                        permissionsRequested++
                        // give up asking after repeated refusals
                        if (permissionsRequested < 3) {
                            ActivityCompat.requestPermissions(this, it.permissions, it.requestCode)
                        } else {
                            viewModel.messages.top.errorIndefinite.onNext(ParameterizedMessage(R.string.mesh_error_permissions_disabled))
                        }
                    }
                }
            }
        )

        // A false value means location is off, so the user is offered the system location
        // settings; true needs no action.
        subscription(viewModel.requestLocation
            .subscribeUiThread(activity) {
                when {
                    it -> { // location enabled
                    }
                    else -> {
                        showLocationRequired()
                    }
                }
            }
        )

        // whitelisted hands the adapter changed entries through setChanged, while whitelistedFresh
        // below replaces the items through setWhitelistItems; both then show the empty-state
        // animation only when the adapter has no items.
        subscription(viewModel.whitelisted
            .subscribe {
                runOnUiThread {
                    whitelistItemsListAdapter.setChanged(it)

                    ui.lottieAnimation.visibility = when (whitelistItemsListAdapter.itemCount > 0) {
                        true -> View.GONE
                        false -> View.VISIBLE
                    }
                }
            }
        )

        subscription(viewModel.whitelistedFresh
            .subscribe {
                runOnUiThread {
                    whitelistItemsListAdapter.setWhitelistItems(it)

                    ui.lottieAnimation.visibility = when (whitelistItemsListAdapter.itemCount > 0) {
                        true -> View.GONE
                        false -> View.VISIBLE
                    }
                }
            }
        )

        // A row whose status is "unknown" is added by MAC address and name with a toast; every
        // other row, and a position with no item, goes to the removal dialog. Either way the soft
        // keyboard is hidden afterwards.
        whitelistItemsListAdapter.onItemClickListener = OnItemListener { position ->
            val item = whitelistItemsListAdapter.getItem(position)
            if (item != null && item.status == "unknown") {
                viewModel.add(item.macAddress, item.name)

                val toastText = getString(R.string.teacher_mesh_whitelist_confirm_added)

                Toast.makeText(applicationContext, toastText, Toast.LENGTH_SHORT).show()
            } else {
                showRemoveConfirmationPopup(position)
            }

            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(ui.activity.windowToken, 0)
        }

        whitelistItemsListAdapter.onItemLongClickListener = OnItemListener { position ->

        }

        // The delete action takes the same confirmation path as clicking a non-"unknown" row.
        whitelistItemsListAdapter.onItemDeleteListener = OnItemListener { position ->
            showRemoveConfirmationPopup(position)
        }
    }

    /**
     * Builds a cancelable warning dialog; only the positive button acts, while cancel and
     * back-dismiss do nothing.
     */
    private fun showRemoveConfirmationPopup(position: Int) {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setIcon(R.drawable.ic_alert_orange_24dp)
        alertDialog.setTitle(getString(R.string.teacher_mesh_whitelist_confirm_remove_title))
        alertDialog.setMessage(getString(R.string.teacher_mesh_whitelist_confirm_remove_body))
        alertDialog.setPositiveButton(getString(R.string.teacher_mesh_whitelist_confirm_remove_ok)
        ) { _, _ ->
            val toastText = getString(R.string.teacher_mesh_whitelist_confirm_removed)

            Toast.makeText(applicationContext, toastText, Toast.LENGTH_SHORT).show()

            // The item is looked up by position when the user confirms rather than when the dialog
            // opens, and a missing item passes a null MAC address to remove.
            viewModel.remove(whitelistItemsListAdapter.getItem(position)?.macAddress)
        }
        alertDialog.setNegativeButton(getString(R.string.teacher_mesh_whitelist_confirm_remove_cancel)
        ) { _, _ -> }
        alertDialog.setCancelable(true)
        alertDialog.setOnCancelListener { }

        val dialog = alertDialog.create()

        // The window can be null, in which case the dialog keeps its default background.
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)

        dialog.show()
    }

    @Suppress("MemberVisibilityCanBePrivate")
    internal fun showLocationRequired() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setIcon(R.drawable.ic_alert_orange_24dp)
        alertDialog.setTitle(getString(R.string.mesh_location_required_title))
        alertDialog.setMessage(getString(R.string.mesh_location_required_body))
        alertDialog.setPositiveButton(getString(R.string.mesh_location_required_ok)
        ) { _, _ ->
            startActivity(Intent().apply {
                action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
            })
        }
        alertDialog.setNegativeButton(getString(R.string.mesh_location_required_cancel)
        ) { _, _ -> }
        alertDialog.setCancelable(true)
        alertDialog.setOnCancelListener { }

        val dialog = alertDialog.create()

        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)

        dialog.show()
    }
}
