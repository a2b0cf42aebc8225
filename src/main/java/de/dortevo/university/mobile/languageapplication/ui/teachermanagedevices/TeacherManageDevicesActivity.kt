/*
 * Runs the teacher's screen for gathering student devices into a mesh before moving on, driven by
 * streams from TeacherManageDevicesViewModel. initializeListeners subscribes to the view model's
 * state, next, devices, device, info, event, permission and location streams. It turns each
 * emission into visibility changes, list updates, dialogs or a status log line. The initializing
 * flag decides whether device list updates may rearrange the header, QR code and start button: the
 * "initializing" state sets it and "collecting" clears it. Starting is a two-step path through
 * advanceToNextState: the first call reveals the ViewPager2 wizard, and the second hides it and
 * asks for confirmation before telling the view model to advance.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.mesh.info.Content
import de.dortevo.university.mobile.languageapplication.mesh.info.Info
import de.dortevo.university.mobile.languageapplication.protokol.event.CommandMessageReceived
import de.dortevo.university.mobile.languageapplication.protokol.event.CommandMessageSent
import de.dortevo.university.mobile.languageapplication.protokol.event.Connected
import de.dortevo.university.mobile.languageapplication.protokol.event.Disconnected
import de.dortevo.university.mobile.languageapplication.protokol.event.SendFileProgress
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.deviceslist.DeviceItem
import de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.deviceslist.DeviceItemsListAdapter
import de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.fileslist.WizardStateAdapter
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.qrcode.QrCodeView
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import de.dortevo.university.mobile.qrcode.QrCodeUtil
import java.util.concurrent.TimeUnit
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener

class TeacherManageDevicesActivity : BaseActivity() {

    /**
     * Given to BaseActivity so it can create the view model; the lazy viewModel below casts the
     * base instance back to this type on first use.
     */
    override val viewModelClass = TeacherManageDevicesViewModel::class.java

    override val viewModel: TeacherManageDevicesViewModel by lazy { super.viewModel as TeacherManageDevicesViewModel }

    override val layoutResource: Int = R.layout.activity_teacher_manage_devices

    /**
     * The custom Toolbar view; initialize() passes its inner toolbar view to setSupportActionBar,
     * so the options menu appears inside it.
     */
    override val toolbar: Toolbar by lazy { findViewById(R.id.topMenu) as Toolbar }

    override val toolbarController: TeacherMainController by lazy { super.toolbarController as TeacherMainController }

    override fun initializeViewModel() {
        viewModel.initialize()
    }

    /**
     * The activity's own teardown runs before the view model is told to clean up.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy()
    }

    /**
     * Holds the last list received from viewModel.devices; the start button re-checks this list,
     * so its choice matches what the list shows.
     */
    internal var devices: List<DeviceItem> = emptyList()

    /**
     * Casts the RecyclerView adapter again on every access, so it can only be used after
     * initialize() has installed a DeviceItemsListAdapter.
     */
    internal val deviceItemsListAdapter: DeviceItemsListAdapter get() = ui.deviceListRecyclerView.adapter as DeviceItemsListAdapter

    /**
     * Returns true for every item, so every menu selection counts as handled here; only the
     * auto-whitelist entry triggers anything, the same call the autoWhitelistButton makes.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_auto_whitelist) {
            viewModel.meshAutoWhitelist()
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_teacher_manage_devices, menu)
        return true
    }


    override fun initialize() {
        super.initialize()
        // The adapter must exist before initializeListeners runs, because that method attaches the
        // click, delete and skip listeners through deviceItemsListAdapter.
        ui.deviceListRecyclerView.adapter = DeviceItemsListAdapter()
        ui.deviceListRecyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        ui.deviceListRecyclerView.setHasFixedSize(true)
        // Always returning true makes change animations rebind the existing holder instead of
        // animating between an old and a new one; rows are marked changed often, on every file
        // progress event and every Content info.
        ui.deviceListRecyclerView.itemAnimator = object : DefaultItemAnimator() {
            override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean = true
        }

        setSupportActionBar(toolbar.findViewById(R.id.toolbar))
    }

    override fun initializeUi() {
        toolbarController.label = getString(R.string.teacher_manage_devices)
        toolbarController.backVisible = true
        toolbarController.languageVisible = false
        toolbarController.profileVisible = false
        // The QR code is requested before the wizard pager is bound; both use views from the ui
        // object.
        generateQrCodeForClient()
        initializeCoordinator()
    }

    /**
     * Set only from viewModel.next; redirect reads it, so a "redirect" state before any next
     * emission throws, because a lateinit property may not be read while unset.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>

    /**
     * Counts consecutive denied permission results; any grant resets it to zero.
     */
    private var permissionsRequested = 0

    /**
     * The device currently being served, taken from viewModel.device; file progress and Content
     * info are written into it, and with null the writes do nothing.
     */
    var device: DeviceItem? = null

    /**
     * Cleared while a finger is down on the status log and set again on release; info() only
     * scrolls to the bottom while it is true.
     */
    private var autoScrollStatus: Boolean = true

    override fun initializeListeners() {

        // Only states accepted by States.shallThrottle get here. throttleFirst passes the first
        // state in each 500 ms window and drops the rest, so a "complete" followed by another 200
        // ms later schedules a single finish.
        val throttledStateDisposable =
                viewModel.state.filter { state ->
                    States.shallThrottle(state)
                }.throttleFirst(500, TimeUnit.MILLISECONDS)
                        .subscribeUiThread(this) { state ->
                            when (state) {
                                "complete" -> {
                                    // Waits 2500 ms on the main looper before closing; the
                                    // isFinishing check skips finish when the activity is already
                                    // closing by then.
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        if (!isFinishing) complete()
                                    }, 2500)
                                }
                                "redirect" -> {
                                    redirect()
                                }
                            }
                        }

        subscription(throttledStateDisposable)

        // Receives every state, including those that also pass through the throttled stream above.
        val stateDisposable =
                viewModel.state.subscribeUiThread(this) { state ->
                    when (state) {
                        "initializing" -> {
                            // Lets later device list updates rearrange the header, QR code and
                            // start button again.
                            initializing = true
                        }

                        "disconnected" -> {
                            ui.statusButton.visibility = View.GONE
                        }

                        "ready" -> {
                            ui.loading.visibility = View.GONE
                        }

                        "loading" -> {
                            ui.loading.visibility = View.VISIBLE
                        }

                        "logging" -> {
                            ui.statusButton.visibility = View.GONE
                        }

                        "collecting" -> {
                            // Clearing the flag freezes the layout set below: later device list
                            // updates still refresh the rows but no longer touch the headers, QR
                            // code or start button.
                            initializing = false

                            ui.noDevicesHeaderTextView.visibility = View.GONE
                            ui.autoWhitelistButton.visibility = View.GONE

                            ui.qrCodeHeaderTextView.visibility = View.VISIBLE
                            ui.qrCodeHeaderTextView.text = getString(R.string.teacher_manage_devices_all_devices_online)
                            ui.qrCodeView.visibility = View.VISIBLE
                            ui.startButton.visibility = View.GONE

                            ui.statusButton.text = getString(R.string.teacher_manage_devices_status_collecting)
                            ui.statusButton.visibility = View.VISIBLE
                        }

                        "propagating" -> {
                            ui.statusButton.text = getString(R.string.teacher_manage_devices_status_propagating)
                            ui.statusButton.visibility = View.VISIBLE
                        }

                        "error" -> {
                            ui.loading.visibility = View.GONE
                        }
                    }
                }
        subscription(stateDisposable)

        val nextDisposable =
                viewModel.next.subscribe { next ->
                    nextActivity = next
                }
        subscription(nextDisposable)

        val permissionsDisposable =
                viewModel.requestPermissions.subscribeUiThread(this) { action ->
                    if (action.granted) {
                        permissionsRequested = 0
                    } else {
                        permissionsRequested++

                        if (permissionsRequested < 3) {
                            ActivityCompat.requestPermissions(this, action.permissions, action.requestCode)
                        } else {
                            viewModel.messages.top.errorIndefinite.onNext(ParameterizedMessage(R.string.mesh_error_permissions_disabled))
                        }
                    }
                }
        subscription(permissionsDisposable)

        val locationDisposable =
                viewModel.requestLocation.subscribeUiThread(this) { enabled ->
                    if (!enabled) {
                        showLocationRequired()
                    }
                }
        subscription(locationDisposable)

        val eventDisposable =
                viewModel.event.subscribeUiThread(this) { event ->
                    when (event) {
                        is Connected -> {
                        }
                        is Disconnected -> {
                        }
                        is CommandMessageSent -> {
                        }
                        is CommandMessageReceived -> {
                        }
                        is SendFileProgress -> {
                            // The progress event is stored on the current device item, and then
                            // that row is marked changed so the list redraws it.
                            device?.fileProgress = event
                            (ui.deviceListRecyclerView.adapter as DeviceItemsListAdapter).setChanged(device)
                        }
                    }
                }
        subscription(eventDisposable)

        val infoDisposable =
                viewModel.info.subscribeUiThread(this) { info ->
                    info(info)

                    // Content carries index and total; they overwrite the current device's file
                    // counters before its row is marked changed.
                    if (info is Content) {
                        device?.currentFile = info.index
                        device?.totalFiles = info.total

                        (ui.deviceListRecyclerView.adapter as DeviceItemsListAdapter).setChanged(device)
                    }
                }
        this.subscription(infoDisposable)

        val deviceDisposable =
                viewModel.device.subscribeUiThread(this) { device ->
                    this.device = device
                }
        this.subscription(deviceDisposable)

        val devicesDisposable =
                viewModel.devices.subscribeUiThread(this) { devices ->
                    this.devices = devices

                    // The adapter gets every list, even while the layout is frozen by the
                    // "collecting" state.
                    deviceItemsListAdapter.setDeviceItems(devices)

                    if (initializing) {
                        // An empty list shows the no-devices header and the auto-whitelist button
                        // and hides the QR code and the start button.
                        if (devices.isEmpty()) {
                            ui.noDevicesHeaderTextView.visibility = View.VISIBLE
                            ui.autoWhitelistButton.visibility = View.VISIBLE

                            ui.qrCodeHeaderTextView.visibility = View.GONE
                            ui.qrCodeView.visibility = View.GONE
                            ui.startButton.visibility = View.GONE
                        } else {
                            ui.noDevicesHeaderTextView.visibility = View.GONE
                            ui.autoWhitelistButton.visibility = View.GONE

                            ui.startButton.visibility = View.VISIBLE
                            // Counts the "online" items and compares that count with the list
                            // size: three devices with two online gives 2 against 3, so the
                            // offline header and the warning button style are used. An empty list
                            // never reaches this check.
                            if (devices.filter { item -> item.status == "online" }.size == devices.size) {
                                ui.qrCodeHeaderTextView.visibility = View.VISIBLE
                                ui.qrCodeHeaderTextView.text = getString(R.string.teacher_manage_devices_all_devices_online)
                                ui.qrCodeView.visibility = View.VISIBLE
                                ui.startButton.setBackgroundResource(R.drawable.selector_button_blue)
                            } else {
                                ui.qrCodeHeaderTextView.visibility = View.VISIBLE
                                ui.qrCodeHeaderTextView.text = getString(R.string.teacher_manage_devices_some_devices_offline)
                                ui.qrCodeView.visibility = View.VISIBLE
                                ui.startButton.setBackgroundResource(R.drawable.selector_button_warning)
                            }
                        }
                    }
                }
        this.subscription(devicesDisposable)

        val fileItemsDisposable =
                viewModel.fileItems.subscribeUiThread(this) { fileItems ->
                    wizardStateAdapter.partialSyncFiles = ArrayList(fileItems)
                }
        subscription(fileItemsDisposable)

        val meshNetDisposable = viewModel.isMeshNetDeprecationPopupShown.subscribeUiThread(this) {
            // The popup is shown each time false is emitted; true does nothing.
            if (!it) {
                showDepreciatedPopup()
            }
        }
        subscription(meshNetDisposable)

        deviceItemsListAdapter.onItemClickListener = OnItemListener {
            var item = deviceItemsListAdapter.getItem(it)

            // Removal is offered only for rows whose status is "online" or "offline"; the keyboard
            // is hidden on every click either way.
            if (item?.status == "online" || item?.status == "offline")
                showRemoveConfirmationPopup(it)

            val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(ui.activity.windowToken, 0)

        }
        deviceItemsListAdapter.onItemLongClickListener = OnItemListener {
        }
        deviceItemsListAdapter.onItemDeleteListener = OnItemListener {
            showRemoveConfirmationPopup(it)
        }

        deviceItemsListAdapter.onItemSkipListener = OnItemListener {
            showSkipConfirmationPopup(it)
        }

        ui.qrCodeView.setOnClickListener {
        }

        ui.autoWhitelistButton.setOnClickListener { viewModel.meshAutoWhitelist() }
        ui.startButton.setOnClickListener {
            // Uses the same all-online rule as the list update, applied to the stored devices at
            // tap time; the confirmation dialog's positive button leads to the same
            // advanceToNextState.
            if (devices.filter { item -> item.status == "online" }.size == devices.size) {
                advanceToNextState()
            } else {
                showNotAllDevicesArePresentConfirmation()
            }
        }

        ui.statusButton.setOnClickListener {
            // The second line reads the visibility after the toggle, so the close icon follows the
            // scroll view.
            ui.statusScrollView.visibility = if (ui.statusScrollView.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            ui.closeStatusScrollViewIcon.visibility = if (ui.statusScrollView.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        }

        ui.closeStatusScrollViewIcon.setOnClickListener {
            ui.statusScrollView.visibility = View.GONE
            ui.closeStatusScrollViewIcon.visibility = View.GONE
        }

        // Pause auto-scrolling of the status log while the user touches it
        ui.statusScrollView.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                autoScrollStatus = false
            } else if (event.action == MotionEvent.ACTION_UP) {
                autoScrollStatus = true
            }

            // Passing the event on to onTouchEvent keeps normal scrolling working; true is
            // returned only when the view is null.
            view?.onTouchEvent(event) ?: true
        }
    }

    internal fun complete() {
        finish()
    }

    /**
     * Builds an explicit intent for nextActivity and starts it with a fade transition; this
     * activity is not finished here.
     */
    internal fun redirect() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    /**
     * Created lazily, so the fragment manager and lifecycle are used only once the pager is bound
     * or file items arrive.
     */
    private val wizardStateAdapter: WizardStateAdapter by lazy {
        WizardStateAdapter(supportFragmentManager, lifecycle)
    }

    private fun initializeCoordinator() {
        // Swiping is turned off, so pages change only when the wizard adapter calls the page
        // callback, which calls setCurrentItem.
        ui.coordinator.isUserInputEnabled = false
        ui.coordinator.adapter = wizardStateAdapter

        // The second callback routes the wizard's own advance into advanceToNextState; once the
        // flag is set, every later call takes the hide-and-confirm branch.
        wizardStateAdapter.initialize(viewModel,
                { page -> ui.coordinator.setCurrentItem(page) },
                { _ -> this.advanceToNextState() }
        )
    }

    /**
     * Example: a start tap with all devices online sets the flag and shows the wizard. The
     * wizard's advance callback then hides it and opens the confirmation, and confirming calls
     * viewModel.advanceToNextState.
     */
    private fun advanceToNextState() {
        if (!ui.coordinatorShownAlready) {
            ui.coordinatorShownAlready = true

            ui.coordinator.visibility = View.VISIBLE

        } else {
            ui.coordinator.visibility = View.GONE

            showAdvanceToNextStateConfirmation()
        }
    }

    /**
     * The positive button re-enters advanceToNextState, so confirming with devices missing follows
     * the same path as a start with all devices online.
     */
    private fun showNotAllDevicesArePresentConfirmation() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.mesh_advance_to_next_state_with_not_located_devices_confirmation_title))
        builder.setMessage(getString(R.string.mesh_advance_to_next_state_with_not_located_devices_confirmation_body))
        builder.setPositiveButton(getString(R.string.mesh_advance_to_next_state_with_not_located_devices_confirmation_confirm)) { _, _ ->
            advanceToNextState()
        }
        builder.setNegativeButton(getString(R.string.mesh_advance_to_next_state_with_not_located_devices_confirmation_cancel)) { _, _ -> }
        builder.setCancelable(true)
        builder.setOnCancelListener { }
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * Only this dialog's positive button reaches viewModel.advanceToNextState; cancelling leaves
     * the wizard hidden and the flag set, so the next start tap asks again.
     */
    private fun showAdvanceToNextStateConfirmation() {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.mesh_advance_to_next_state_confirmation_title))
        builder.setMessage(getString(R.string.mesh_advance_to_next_state_confirmation_body))
        builder.setPositiveButton(getString(R.string.mesh_advance_to_next_state_confirmation_confirm)) { _, _ ->
            Toast.makeText(applicationContext, getString(R.string.mesh_advanced_to_next_state), Toast.LENGTH_SHORT).show()

            viewModel.advanceToNextState()
        }
        builder.setNegativeButton(getString(R.string.mesh_advance_to_next_state_confirmation_cancel)) { _, _ -> }
        builder.setCancelable(true)
        builder.setOnCancelListener { }
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * The positive button opens the system location source settings; nothing is read back when the
     * user returns.
     */
    internal fun showLocationRequired() {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.mesh_location_required_title))
        builder.setMessage(getString(R.string.mesh_location_required_body))
        builder.setPositiveButton(getString(R.string.mesh_location_required_ok)) { _, _ ->
            startActivity(Intent(ACTION_LOCATION_SOURCE_SETTINGS))
        }
        builder.setNegativeButton(getString(R.string.mesh_location_required_cancel)) { _, _ -> }
        builder.setCancelable(true)
        builder.setOnCancelListener { }
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * The position is resolved when the user confirms, not when the dialog opens, so the item at
     * that position at confirm time is used; with no item there, null is passed as the mac
     * address.
     */
    private fun showRemoveConfirmationPopup(position: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.teacher_mesh_whitelist_confirm_remove_title))
        builder.setMessage(getString(R.string.teacher_mesh_whitelist_confirm_remove_body))
        builder.setPositiveButton(getString(R.string.teacher_mesh_whitelist_confirm_remove_ok)) { _, _ ->
            Toast.makeText(applicationContext, getString(R.string.teacher_mesh_whitelist_confirm_removed), Toast.LENGTH_SHORT).show()

            viewModel.remove(deviceItemsListAdapter.getItem(position)?.macAddress)
        }
        builder.setNegativeButton(getString(R.string.teacher_mesh_whitelist_confirm_remove_cancel)) { _, _ -> }
        builder.setCancelable(true)
        builder.setOnCancelListener { }
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * Looks up the item the same way as the remove popup at confirm time and passes its mac
     * address, or null, to viewModel.skip.
     */
    private fun showSkipConfirmationPopup(position: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.teacher_mesh_whitelist_confirm_skip_title))
        builder.setMessage(getString(R.string.teacher_mesh_whitelist_confirm_skip_body))
        builder.setPositiveButton(getString(R.string.teacher_mesh_whitelist_confirm_skip_ok)) { _, _ ->
            Toast.makeText(applicationContext, getString(R.string.teacher_mesh_whitelist_confirm_skipped), Toast.LENGTH_SHORT).show()

            viewModel.skip(deviceItemsListAdapter.getItem(position)?.macAddress)
        }
        builder.setNegativeButton(getString(R.string.teacher_mesh_whitelist_confirm_skip_cancel)) { _, _ -> }
        builder.setCancelable(true)
        builder.setOnCancelListener { }
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * Only the button in the custom layout is wired, and it only dismisses the dialog; because the
     * dialog is cancelable, back and outside taps close it as well.
     */
    internal fun showDepreciatedPopup() {
        val builder = AlertDialog.Builder(this)
        val customDialog = layoutInflater.inflate(R.layout.dialog_depreciated_popup, null)
        builder.setView(customDialog)
        val buttonOpenServer = customDialog.findViewById<Button>(R.id.buttonOpenServer)
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.show()
        buttonOpenServer.setOnClickListener {
            if (dialog.isShowing)
                dialog.dismiss()
        }
    }

    /**
     * The bitmap callback moves to the main thread with runOnUiThread before touching the view;
     * the error callback is empty, so a failed generation leaves the QR view as it was.
     */
    private fun generateQrCodeForClient() {
        val qrCodeDisposable = QrCodeUtil.generateQrCode("https://mesh.languageapp.example/client/", null, "high", 0)
                .subscribe({ bitmap ->
                    runOnUiThread {
                        ui.qrCodeView.setQrCodeBitmap(bitmap)
                        ui.qrCodeView.setQrCodeIcon(0)
                        ui.qrCodeView.setQrCodeMainColor(ContextCompat.getColor(this, R.color.ak_primary_color))
                    }
                }, {
                })
        subscription(qrCodeDisposable)
    }


    /**
     * Starts false, so device list updates that arrive before the "initializing" state do not
     * rearrange the layout.
     */
    private var initializing: Boolean = false
    internal fun info(info: Info) {
        val infoString = info.toString()
        // takeLast(10000) keeps at most the last 10000 characters of the existing text before
        // appending: with 12000 characters the oldest 2000 are dropped, then a space, the entry
        // and a newline are added.
        ui.status.text = "${ui.status.text.takeLast(10000)} $infoString\n"

        if (autoScrollStatus) {
            // Posted so the scroll runs after the new text has been laid out; while a finger is
            // down the log stays where the user left it.
            ui.statusScrollView.post { ui.statusScrollView.fullScroll(View.FOCUS_DOWN) }
        }
    }


    /**
     * Each view is looked up on first access and then cached, so no member may be read before the
     * content view with these ids is in place.
     */
    private val ui = object {
        val activity: View by lazy { findViewById<View>(R.id.activity) }
        val coordinator: ViewPager2 by lazy { findViewById<ViewPager2>(R.id.coordinator) }
        val loading: ProgressBar by lazy { findViewById<ProgressBar>(R.id.loading) }
        val noDevicesHeaderTextView: TextView by lazy { findViewById<TextView>(R.id.noDevicesHeaderTextView) }
        val autoWhitelistButton: Button by lazy { findViewById<Button>(R.id.autoWhitelistButton) }
        val status: TextView by lazy { findViewById<TextView>(R.id.status) }
        val statusScrollView: ScrollView by lazy { findViewById<ScrollView>(R.id.statusScrollView) }
        val deviceListRecyclerView: RecyclerView by lazy { findViewById<RecyclerView>(R.id.deviceListRecyclerView) }

        val qrCodeHeaderTextView: TextView by lazy { findViewById<TextView>(R.id.qrCodeHeaderTextView) }
        val qrCodeView: QrCodeView by lazy { findViewById<QrCodeView>(R.id.qrCodeView) }
        val startButton: Button by lazy { findViewById<Button>(R.id.startButton) }
        val statusButton: Button by lazy { findViewById<Button>(R.id.statusButton) }
        val closeStatusScrollViewIcon: ImageButton by lazy { findViewById<ImageButton>(R.id.closeStatusScrollViewIcon) }

        // Drives advanceToNextState: false means the next call shows the wizard, true means it
        // hides the wizard and asks for confirmation; it never goes back to false.
        var coordinatorShownAlready: Boolean = false
    }
}
