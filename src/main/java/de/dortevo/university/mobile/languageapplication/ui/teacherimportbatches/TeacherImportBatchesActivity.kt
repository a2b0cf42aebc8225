/*
 * Opens the teacher import screen from a deep link or an intent extra, passes the parsed batch
 * keys to the view model, and then mirrors the view model's streams in the UI. State strings are
 * handled in two subscriptions: one throttled branch reacts to "complete", "navigate" and
 * "cleanRedirect", and one unthrottled branch switches the progress and button panes. Other
 * streams drive permission requests, dialogs, the list contents and the next activity target.
 * `nextActivity` must be set by `viewModel.next` before a navigate or cleanRedirect state arrives.
 * A repeating 10 s timer cycles the waiting texts until complete, fail, error or destroy disposes
 * it.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherimportbatches

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.DividerItemDecoration.VERTICAL
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchSummary
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.teacherimportbatches.list.ImportGroup
import de.dortevo.university.mobile.languageapplication.ui.teacherimportbatches.list.ImportItem
import de.dortevo.university.mobile.languageapplication.ui.teacherimportbatches.list.ImportListAdapter
import de.dortevo.university.mobile.languageapplication.ui.teacherimportbatches.list.ImportUser
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.startNavigation
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

class TeacherImportBatchesActivity : BaseActivity() {

    /**
     * Lazy so that `getString` runs on first use, once the activity has its resources; the "ready"
     * state also reads the last entry.
     */
    private val waitingMessages by lazy {
        listOf(
            getString(R.string.teacher_import_batches_initializing_0),
            getString(R.string.teacher_import_batches_initializing_1),
            getString(R.string.teacher_import_batches_initializing_2)
        )
    }

    /**
     * Index of the text the next timer tick shows; it wraps back to 0 after the last entry.
     */
    private var waitingMessagesIndex = 0

    /**
     * Assigned only by the `viewModel.next` subscription; `navigate()` or the cleanRedirect state
     * would throw `UninitializedPropertyAccessException` if either ran first.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>

    override val viewModelClass = TeacherImportBatchesViewModel::class.java

    /**
     * Narrows the base view model to this screen's type; the cast throws if the base supplies
     * another class.
     */
    override val viewModel by lazy { super.viewModel as TeacherImportBatchesViewModel }

    override val layoutResource = R.layout.activity_teacher_import_batches

    override val toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }

    override val toolbarController by lazy {
        super.toolbarController as TeacherMainController
    }

    /**
     * Built at construction, but every view lookup inside is lazy, so the views resolve only on
     * first access and that access must come after the layout exists.
     */
    private val ui = TeacherImportBatchesUi(this)

    /**
     * Casts on every read and is valid only after `initialize()` has assigned the adapter.
     */
    private val importListAdapter: ImportListAdapter
        get() = ui.recyclerView.adapter as ImportListAdapter

    /**
     * Only one waiting-text cycle runs at a time; it is disposed on restart, complete, fail, error
     * and destroy.
     */
    private var waitingMessageLooper: Disposable? = null

    /**
     * Kept so that a later server-unavailable event rewrites the dialog already showing instead of
     * stacking a second one.
     */
    private var connectionFailedDialog: AlertDialog? = null

    /**
     * Counts denials: the first denial asks the system, and any later one shows the settings
     * dialog; it resets on grant or on the settings button.
     */
    private var permissionsRequested = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Batch data comes either from the deep link path or from the "extra" intent extra
        val sendBatches = if (intent?.data?.host == getString(R.string.import_batches_activity_host_name) &&
            intent?.data?.path?.startsWith(getString(R.string.import_batches_activity_path_prefix)) == true
        ) {
            // With prefix P and path P + "a,b/t7/src", this yields "a,b/t7/src"; `replace` removes
            // every occurrence of P, not only the leading one.
            intent?.data?.path?.replace(getString(R.string.import_batches_activity_path_prefix), "") ?: ""
        } else {
            intent.getStringExtra("extra") ?: ""
        }

        if (sendBatches.isNotBlank()) {
            // Segment 0 holds comma-separated batch keys, 1 the transfer id and 2 the origin, so
            // "a,b/t7/src" gives [a, b], "t7", "src" and "a" gives [a], null, null.
            val keys = sendBatches.split("/")
            if (keys.isNotEmpty()) {
                val batches = keys[0].split(",")
                val transferId = if (keys.size >= 2) keys[1] else null
                val from = if (keys.size >= 3) keys[2] else null
                viewModel.initialize(batches, transferId, from)
            } else {
                onBackPressedDispatcher.onBackPressed()
            }
        } else {
            // Blank input has nothing to import, so the screen leaves through the back dispatcher.
            onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Stops the timer before teardown so that no tick writes to views of a destroyed activity.
        waitingMessageLooper?.dispose()
        super.onDestroy()
    }

    override fun initialize() {
        super.initialize()

        // `importListAdapter` and the summary and group subscriptions depend on this assignment.
        ui.recyclerView.adapter = ImportListAdapter()

        val drawableDivider = DividerItemDecoration(this, VERTICAL)
        drawableDivider.setDrawable(
            ContextCompat.getDrawable(baseContext, R.drawable.shape_divider_line)!!
        )
        ui.recyclerView.addItemDecoration(drawableDivider)

        // Updated items keep their view holder
        ui.recyclerView.itemAnimator = object : DefaultItemAnimator() {
            // Returning true runs change animations on the same holder, so `setDifferentGroups`
            // updates rebind rows in place.
            override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder) = true
        }
    }

    override fun initializeUi() {
        toolbarController.label = getString(R.string.teacher_import_batches)
        toolbarController.backVisible = true
        toolbarController.languageVisible = false
        toolbarController.profileVisible = false
        toolbarController.finishOnBack = true
        // The first text appears only after 10 s, because the delay comes before each emission.
        loopWaitingMessages()
    }

    override fun initializeListeners() {
        // `throttleFirst` keeps the first state in each 500 ms window: "complete" at 0 ms and
        // again at 300 ms runs `complete()` once.
        viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) { state ->
                when (state) {
                    "complete" -> complete()
                    "navigate" -> navigate()
                    "cleanRedirect" -> startCleanRedirect(nextActivity)
                }
            }.also { subscription(it) }

        // No UI scheduler here, so each branch wraps its view changes in `runOnUiThread`.
        viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribe { state ->
                when (state) {
                    "different" -> runOnUiThread {
                        // Hides the spinner and shows the accept button, so the user must confirm
                        // the group changes through `viewModel.accept()`.
                        ui.buttonsContainer.visibility = View.GONE
                        ui.contentTextView.visibility = View.VISIBLE
                        ui.progressPane.visibility = View.VISIBLE
                        ui.progressIndicator.visibility = View.GONE
                        ui.progressStatus.visibility = View.GONE
                        ui.progressAccept.visibility = View.VISIBLE
                    }
                    "loading" -> runOnUiThread {
                        ui.buttonsContainer.visibility = View.GONE
                        ui.contentTextView.visibility = View.GONE
                        ui.progressAccept.visibility = View.GONE
                        ui.progressPane.visibility = View.VISIBLE
                        ui.progressIndicator.visibility = View.VISIBLE
                        ui.progressStatus.visibility = View.VISIBLE
                    }
                    "ready" -> runOnUiThread {
                        ui.buttonsContainer.visibility = View.GONE
                        ui.contentTextView.visibility = View.VISIBLE
                        ui.progressAccept.visibility = View.GONE
                        ui.progressPane.visibility = View.VISIBLE
                        ui.progressIndicator.visibility = View.VISIBLE
                        ui.progressStatus.visibility = View.VISIBLE
                        ui.progressHeader.text = getString(R.string.teacher_import_batches_progress)
                        // Pins the status to the final waiting text, though the still-running
                        // cycle replaces it on its next tick.
                        ui.progressStatus.text = waitingMessages[waitingMessages.size - 1]
                    }
                    "fail" -> runOnUiThread {
                        ui.buttonsContainer.visibility = View.VISIBLE
                        ui.contentTextView.visibility = View.GONE
                        ui.progressPane.visibility = View.GONE
                        ui.progressAccept.visibility = View.GONE

                        // Stopping the cycle keeps the canceled text in place; the detailed
                        // warning goes to the top message channel.
                        waitingMessageLooper?.dispose()
                        ui.progressStatus.text = getString(R.string.teacher_import_batches_canceled)
                        viewModel.messages.top.warning
                            .onNext(
                                ParameterizedMessage(
                                    R.string.teacher_import_batches_canceled_detailed
                                )
                            )
                    }
                    "error" -> runOnUiThread {
                        ui.buttonsContainer.visibility = View.VISIBLE
                        ui.contentTextView.visibility = View.GONE
                        ui.progressPane.visibility = View.GONE
                        waitingMessageLooper?.dispose()
                        // Called without text, so a new dialog gets the generic body.
                        showServerNotAvailable()
                    }
                }
            }.also { subscription(it) }

        viewModel.next
            .subscribeUiThread(this) { nextPage ->
                nextActivity = nextPage
            }
            .also { subscription(it) }

        viewModel.requestPermissions
            .subscribeUiThread(this) { state ->
                if (state.granted) {
                    permissionsRequested = 0
                    viewModel.retry()
                } else {
                    // Post-increment compares the old value: 0 < 1 requests permissions, then 1 <
                    // 1 fails and the settings dialog appears.
                    if (permissionsRequested++ < 1) {
                        ActivityCompat.requestPermissions(
                            this,
                            state.permissions,
                            state.requestCode
                        )
                    } else {
                        // Repeated denial means the system prompt may no longer show, so the user
                        // is sent to the app settings instead.
                        showLocationPermissionRequired()
                    }
                }
            }
            .also { subscription(it) }

        viewModel.requestLocationServices
            .subscribeUiThread(this) {
                showLocationServicesRequired()
            }
            .also { subscription(it) }

        // Passes the view model's text into the dialog; if the dialog is already open, only its
        // body is rewritten.
        viewModel.wifiNoMatchToServer
            .subscribeUiThread(this) { state ->
                showServerNotAvailable(state)
            }
            .also { subscription(it) }

        viewModel.creationBatchSummaries
            .subscribeUiThread(this) { summaries ->
                importListAdapter.setItems(generateExchangeGroups(summaries))
            }
            .also { subscription(it) }

        viewModel.differentGroups
            .subscribeUiThread(this) { groups ->
                importListAdapter.setDifferentGroups(groups.map { it.key })
                if (groups.isNotEmpty()) {
                    ui.progressHeader.text = getString(
                        R.string.teacher_import_batches_groups_changes,
                        groups.joinToString(", ") { "\"${it.label}\"" }
                    )
                }
            }
            .also { subscription(it) }

        ui.progressCancel.setOnClickListener {
            viewModel.cancel()
        }

        ui.progressAccept.setOnClickListener {
            viewModel.accept()
        }

        ui.retry.setOnClickListener {
            viewModel.retry()
        }

        ui.scan.setOnClickListener {
            viewModel.scan()
        }
    }

    /**
     * Flattens summaries into rows: a group row, then one row per user that reuses the group's
     * color and creation time. Two summaries with 2 and 0 users give G1, U, U, G2.
     */
    private fun generateExchangeGroups(creationBatchSummaries: List<CreationBatchSummary>): List<ImportItem> {
        val importItems = mutableListOf<ImportItem>()
        creationBatchSummaries.forEach { summary ->
            val parent = ImportGroup(
                key = summary.key,
                label = summary.label,
                color = summary.color,
                icon = summary.icon,
                createdAt = summary.createdAt,
            )
            importItems.add(ImportItem(parent, null))
            summary.users.forEach { user ->
                importItems.add(
                    ImportItem(
                        null,
                        ImportUser(
                            name = user.name,
                            color = parent.color,
                            createdAt = parent.createdAt
                        )
                    )
                )
            }
        }
        // Returns a read-only copy so that callers cannot grow the builder list.
        return importItems.toList()
    }

    private fun complete() {
        ui.contentTextView.visibility = View.GONE
        ui.recyclerView.visibility = View.GONE
        ui.progressCancel.visibility = View.GONE
        ui.separator.visibility = View.GONE
        // INVISIBLE keeps the icon's space in the layout while the share icon appears.
        ui.importComplete.visibility = View.INVISIBLE

        ui.shareComplete.visibility = View.VISIBLE
        // Switches to determinate mode, because a fixed progress value only shows when the bar is
        // not indeterminate.
        ui.progressIndicator.isIndeterminate = false
        ui.progressIndicator.progress = 100
        waitingMessageLooper?.dispose()
        ui.progressStatus.text = getString(R.string.teacher_import_batches_complete)

        // Goes home after 7.5 s, unless the activity is already finishing, for example through
        // back.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing) {
                viewModel.home()
            }
        }, 7500)
    }

    private fun loopWaitingMessages() {
        waitingMessageLooper?.dispose()
        // `delay` then `repeat` re-subscribes after each emission, so it ticks every 10 s until
        // disposed; with 3 texts it shows index 0, 1, 2, 0 and so on.
        waitingMessageLooper = Maybe.just(true)
            .delay(10, TimeUnit.SECONDS)
            .repeat()
            .subscribeUiThread(this) {
                ui.progressStatus.text = waitingMessages[waitingMessagesIndex]
                waitingMessagesIndex = if (waitingMessagesIndex == waitingMessages.size - 1) {
                    0
                } else {
                    waitingMessagesIndex + 1
                }
            }
    }

    private fun navigate() {
        // Tells the next screen, through "completeMode", to just finish when done.
        val info = Bundle()
        info.putString("completeMode", "justFinish")

        startNavigation(
            nextActivity = nextActivity,
            bundle = info
        )
        // Finishing removes this screen from the back stack after handing over.
        finish()
    }

    private fun showLocationPermissionRequired() {
        val dialogBuilder = AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_alert_orange_24dp)
            .setTitle(getString(R.string.teacher_import_batches_nearby_permission_title))
            .setMessage(getString(R.string.teacher_import_batches_nearby_permission_description))
            .setPositiveButton(getString(R.string.settings)) { _, _ ->
                permissionsRequested = 0
                // Resets the counter first, so that after the user returns from settings a new
                // denial asks the system again.
                val intent = Intent().apply {
                    action = ACTION_APPLICATION_DETAILS_SETTINGS
                    // The "package" scheme URI selects this app's details page.
                    data = Uri.fromParts("package", packageName, null)
                }
                startActivity(intent)
            }
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
            .setCancelable(false)

        val dialog = dialogBuilder.create().apply {
            window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        }
        dialog.show()
    }

    /**
     * If the dialog is showing, only its message changes to the wifi body formatted with
     * `updateText`; a new dialog always shows the generic body and does not use `updateText`.
     */
    private fun showServerNotAvailable(updateText: String = "") {
        if (this.connectionFailedDialog?.isShowing == true) {
            // `android.R.id.message` is the platform id of the AlertDialog body view.
            val contentText = this.connectionFailedDialog?.findViewById<TextView>(android.R.id.message)
            contentText?.text = getString(R.string.teacher_import_batches_not_available_body_wifi, updateText)
            return
        }

        val dialogBuilder = AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_help_rhombus_orange_24dp)
            .setTitle(getString(R.string.teacher_import_batches_not_available_title))
            .setMessage(getString(R.string.teacher_import_batches_not_available_body))
            .setPositiveButton(getString(R.string.teacher_import_batches_not_available_ok)) { _, _ -> }
            .setCancelable(true)
            .setOnCancelListener { }

        val dialog = dialogBuilder.create().apply {
            window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        }
        // Stored before showing so that later calls can find it through `isShowing`.
        this.connectionFailedDialog = dialog
        this.connectionFailedDialog?.show()
    }

    private fun showLocationServicesRequired() {
        val dialogBuilder = AlertDialog.Builder(this)
            .setIcon(R.drawable.ic_alert_orange_24dp)
            .setTitle(getString(R.string.teacher_import_batches_location_services_title))
            .setMessage(getString(R.string.teacher_import_batches_location_services_description))
            .setPositiveButton(getString(R.string.settings)) { _, _ ->
                this.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
            .setCancelable(false)

        val dialog = dialogBuilder.create().apply {
            window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        }
        dialog.show()
    }
}
