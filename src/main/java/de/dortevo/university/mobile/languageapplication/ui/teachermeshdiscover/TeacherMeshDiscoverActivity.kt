/*
 * Shows a list of discovered items pushed by the view model, with a placeholder animation while
 * the list is empty and a progress bar driven by string states. The view model also emits
 * permission requests, which this screen passes to the system until a denial limit is reached, and
 * a location flag that opens a settings dialog when it is false. The adapter getter reads the
 * RecyclerView's adapter, so initialize must have installed it before the listeners touch it.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshdiscover

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import java.util.concurrent.TimeUnit
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener

class TeacherMeshDiscoverActivity : BaseActivity() {

    override val viewModelClass = TeacherMeshDiscoverViewModel::class.java
    /**
     * Casts the base class's instance to the concrete type; this throws if the base builds
     * anything other than viewModelClass.
     */
    override val viewModel: TeacherMeshDiscoverViewModel by lazy { super.viewModel as TeacherMeshDiscoverViewModel }
    override val layoutResource = R.layout.activity_teacher_mesh_discover
    override val toolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }
    override val toolbarController: TeacherMainController
    by lazy { super.toolbarController as TeacherMainController }

    /**
     * Re-read and cast on every access; it throws if used before initialize has set the adapter.
     */
    private val discoveredItemsListAdapter: DiscoveredListAdapter
        get() = ui.recyclerView.adapter as (DiscoveredListAdapter)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.initialize()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy()
    }

    override fun initialize() {
        super.initialize()

        ui.recyclerView.adapter = DiscoveredListAdapter()
        ui.recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // Returning true makes a changed row rebind into the same ViewHolder instead of
        // cross-fading between two holders.
        ui.recyclerView.itemAnimator = object : DefaultItemAnimator() {
            override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
                return true
            }
        }
    }

    override fun initializeUi() {
        toolbarController.apply {
            label = getString(R.string.teacher_mesh_discover)
            backVisible = true
            languageVisible = false
            profileVisible = false
        }

        // Visible from the start because the list begins empty; the discovered subscription hides
        // it once items arrive.
        ui.lottieAnimation.visibility = View.VISIBLE
    }

    override fun initializeListeners() {
        // The state stream is split by States.shallThrottle: throttled states keep only the first
        // value in each 500 ms window, so a burst of "complete" is handled once, and any other
        // throttled value is ignored.
        viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribe { state ->
                when (state) {
                    "complete" -> runOnUiThread {
                        ui.loading.visibility = View.GONE
                    }

                    else -> {
                    }
                }
            }.let(::subscription)

        // Unthrottled states arrive without delay; "loading" shows the progress bar, "ready" and
        // "error" hide it, and other values change nothing.
        viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribe { state ->
                when (state) {
                    "loading" -> runOnUiThread {
                        ui.loading.visibility = View.VISIBLE
                    }

                    "ready" -> runOnUiThread {
                        ui.loading.visibility = View.GONE
                    }

                    "error" -> runOnUiThread {
                        ui.loading.visibility = View.GONE
                    }
                }
            }.let(::subscription)

        // The counter is pre-incremented: the first denial gives 1 and the second gives 2, and
        // both re-request. The third gives 3 and publishes the error. Later denials keep
        // publishing until a grant resets the count.
        viewModel.requestPermissions.subscribeUiThread(this) {
            // Stop asking after three unsuccessful permission requests
            if (it.granted) {
                permissionsRequested = 0
            } else if (++permissionsRequested < 3) {
                ActivityCompat.requestPermissions(this, it.permissions, it.requestCode)
            } else {
                viewModel.messages.top.errorIndefinite.onNext(ParameterizedMessage(R.string.mesh_error_permissions_disabled))
            }
        }.let(::subscription)

        viewModel.requestLocation.subscribeUiThread(this) {
            // False means location is unavailable, so the user is sent towards system settings.
            if (!it) showLocationRequired()
        }.let(::subscription)

        viewModel.discovered.subscribe(
            {
                // The stream may emit off the main thread, so adapter and view changes are posted
                // to it.
                runOnUiThread {
                    discoveredItemsListAdapter.setDiscoveredItems(it)

                    // itemCount is read after setDiscoveredItems, so the placeholder reflects the
                    // new list.
                    ui.lottieAnimation.visibility =
                        if (discoveredItemsListAdapter.itemCount == 0)
                            View.VISIBLE
                        else View.GONE
                }
            }
        ).let(::subscription)

        // The click, long-click and delete handlers are empty, so these gestures have no effect on
        // this screen.
        discoveredItemsListAdapter.onItemClickListener = OnItemListener { }

        discoveredItemsListAdapter.onItemLongClickListener = OnItemListener { }

        discoveredItemsListAdapter.onItemDeleteListener = OnItemListener { }
    }

    /**
     * The positive button opens the system location settings; the negative button and cancelling
     * only dismiss the dialog.
     */
    internal fun showLocationRequired() {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.mesh_location_required_title))
        builder.setMessage(getString(R.string.mesh_location_required_body))
        builder.setPositiveButton(
            getString(R.string.mesh_location_required_ok)
        ) { _: DialogInterface, _: Int ->
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
        builder.setNegativeButton(
            getString(R.string.mesh_location_required_cancel)
        ) { _: DialogInterface, _: Int -> }
        builder.setCancelable(true)
        builder.setOnCancelListener {
        }
        val alert = builder.create()
        // The background is set after create() and before show(); window is nullable, hence the
        // safe call.
        alert.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        alert.show()
    }

    /**
     * Each view is found on first use, so these are valid only once the layout has been inflated.
     */
    private val ui = object {

        val loading: ProgressBar by lazy { findViewById<ProgressBar>(R.id.loading) }

        val lottieAnimation: LottieAnimationView by lazy { findViewById<LottieAnimationView>(R.id.lottieAnimation) }

        val recyclerView: RecyclerView by lazy { findViewById<RecyclerView>(R.id.recyclerView) }
    }

    /**
     * Lives on the activity instance, so a recreated activity starts counting from zero again.
     */
    private var permissionsRequested = 0
}
