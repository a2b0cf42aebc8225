/*
 * Runs the teacher-side screen that shares a set of creation batches. The ids come from the
 * launching intent, and they are handed to the view model. The screen then reacts to the view
 * model's Rx streams. Address, salt and Wi-Fi name emissions are stored in fields, and
 * `generateQrCodeForClient` reads those fields to build a link and render it as a QR code.
 * Location status decides whether the server starts. Wi-Fi and address changes raise warning
 * dialogs, and an SSID change also stops the server. Back presses ask for confirmation while a
 * transfer is in progress, and `onDestroy` always tears the server down.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchSummary
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.Event
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.qrcode.BitmapUtil
import de.dortevo.university.mobile.qrcode.QrCodeUtil
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

class TeacherShareBatchesActivity : de.dortevo.university.mobile.languageapplication.ui.BaseActivity() {
    override val viewModelClass = TeacherShareBatchesViewModel::class.java
    /**
     * Casts the base class's view model to this screen's type once, on first access.
     */
    override val viewModel: TeacherShareBatchesViewModel by lazy { super.viewModel as TeacherShareBatchesViewModel }

    override val layoutResource = de.dortevo.university.mobile.languageapplication.R.layout.activity_teacher_share_batches
    override val toolbar: de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar by lazy {
        findViewById(
            de.dortevo.university.mobile.languageapplication.R.id.topMenu
        )
    }
    override val toolbarController: de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController by lazy {
        super.toolbarController as de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
    }

    /**
     * Created together with the activity and given the activity itself.
     */
    internal val ui = TeacherShareBatchesUi(this)

    /**
     * Read by `togglePopup`, `showBatteryWarning` and `showQRChangeWarning`, each of which
     * dismisses it first if it is showing.
     */
    private var popupDialog: AlertDialog? = null
    /**
     * Holds the change warning while it is open and is cleared by that dialog's dismiss listener,
     * so a later warning updates the open dialog instead of stacking a second one.
     */
    private var changeWarningDialog: AlertDialog? = null

    internal var nextActivity: Class<out androidx.appcompat.app.AppCompatActivity> ? = null
    /**
     * Formatted addresses joined with commas; while this is empty no QR code is shown.
     */
    internal var localIpAddresses: String = ""
    /**
     * Last segment of the shared link; it is replaced on each salt emission.
     */
    internal var salt: String = ""
    /**
     * Counts permission requests; it is reset to 0 when the user chooses to open the app settings.
     */
    internal var permissionsRequested = 0
    internal var batchesSet = false
    /**
     * Empty until the first Wi-Fi name arrives; that first name is only recorded and never treated
     * as a change.
     */
    internal var lastSSID: String = ""
    internal var isTransferInProgress = false
    /**
     * True only when more than one batch id was passed in.
     */
    internal var groupSharingMode = false

    /**
     * Enabled from construction but registered only at the end of `onCreate`; it is consulted on
     * every back press after that.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (isTransferInProgress) {
                showExitConfirmationDialog()
            } else {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Example: a list of 3 ids gives group mode, a list of 1 gives single mode, and a missing
        // extra or a non-list gives false. The mode is computed before `super.onCreate`, so
        // anything run there already sees the final value.
        val exchangeItem = intent.getSerializableExtra("ids")
        val batchIds = exchangeItem as? List<*>

        groupSharingMode = batchIds?.size?.let { it > 1 } ?: false

        super.onCreate(savedInstanceState)

        // A missing or empty id list backs out. Because the custom callback is only added
        // afterwards, this uses the dispatcher's default back handling rather than the transfer
        // confirmation.
        if (exchangeItem != null && batchIds != null && batchIds.isNotEmpty()) {
            viewModel.initialize(batchIds as List<Long>)
        } else {
            onBackPressedDispatcher.onBackPressed()
        }

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    override fun onDestroy() {
        // Stops the server before the base teardown, whether the screen was closed by back, by
        // confirmation or by the system.
        viewModel.destroyServer()
        super.onDestroy()
    }

    override fun initializeUi() {
        // The toolbar title and header text use the plural strings in group mode and the singular
        // strings otherwise.
        toolbarController.label =
            if (groupSharingMode) {
                getString(de.dortevo.university.mobile.languageapplication.R.string.teacher_share_groups_title)
            } else {
                getString(de.dortevo.university.mobile.languageapplication.R.string.teacher_share_group_title)
            }
        toolbarController.backVisible = true
        toolbarController.languageVisible = false
        toolbarController.profileVisible = false
        toolbarController.finishOnBack = true
        ui.titleTextView.text = if (groupSharingMode) {
            getString(de.dortevo.university.mobile.languageapplication.R.string.teacher_share_batches_header_groups)
        } else {
            getString(de.dortevo.university.mobile.languageapplication.R.string.teacher_share_batches_header_group)
        }

        ui.warning.text = getString(de.dortevo.university.mobile.languageapplication.R.string.teacher_spot_http_server_start_client_enable_wireless_warning)
    }

    /**
     * Drops batches without a label and joins the rest with ", ". Example: labels "A", null, "B"
     * give "A, B"; an empty list gives "".
     */
    internal fun getExchangeGroupsLabel(exchangeItem: List<CreationBatchSummary>): String {
        val labels = exchangeItem
            .filter { it.label != null }
            .map { it.label }
        return labels.joinToString(", ")
    }

    override fun initializeListeners() {
        // Error states are throttled to at most one per 500 ms.
        subscription(viewModel.state.filter { it == "error" }.throttleFirst(500, TimeUnit.MILLISECONDS).subscribeUiThread(this, {
            if (it == "error") {
                runOnUiThread { }
            }
        }))

        // Uses a plain subscribe, so each branch switches to the UI thread itself. Loading shows
        // the spinner, and both ready and error hide it.
        subscription(viewModel.state.filter { it == "loading" || it == "ready" || it == "error" }.subscribe {
            when(it) {
                "loading" -> runOnUiThread { ui.loading.visibility = View.VISIBLE }
                "ready" -> runOnUiThread { ui.loading.visibility = View.GONE }
                "error" -> runOnUiThread { ui.loading.visibility = View.GONE }
            }
        })

        subscription(viewModel.next.subscribeUiThread(this,{ nextActivity = it }))
        // Each address passes through `IpAddressFormatter` and the results are joined with ",".
        // Example: formatted X and Y give "X,Y". The visible list and the QR code are then
        // refreshed from the new value.
        subscription(viewModel.localIpAddresses.subscribeUiThread(this, { localIpAddresses = it.joinToString(",", transform = IpAddressFormatter); updateIpList(); generateQrCodeForClient() }))
        // Salt and addresses can arrive in either order, because each emission regenerates the
        // code from the current values of both fields.
        subscription(viewModel.salt.subscribeUiThread(this, { salt = it; generateQrCodeForClient() }))
        subscription(viewModel.running.subscribeUiThread(this, { }))
        subscription(viewModel.requestPermissions.subscribeUiThread(this) { ActivityCompat.requestPermissions(this, it.permissions, it.requestCode); permissionsRequested++ })
        subscription(
            viewModel
                .locationServicesStatus
                .subscribeUiThread(this, {
                    // Location services on starts the server; off shows the dialog that leads to
                    // the system location settings.
                    if (it) {
                        viewModel.startServer()
                    } else {
                        showLocationServicesRequired()
                    }
                })
        )

        // Every SSID emission re-checks the hotspot state, and the result comes back through the
        // hotspot stream.
        subscription(viewModel.ssidSubject.subscribeUiThread(this, {
            viewModel.isHotspotEnabled()
        }))

        subscription(viewModel.wifiChangeWarning.subscribeUiThread(this, {
            // Example: with `lastSSID` empty, "Net1" is only stored. A later "Net2" shows the
            // Wi-Fi change warning, destroys the server and stores "Net2". Repeating the same name
            // does nothing beyond storing it and re-sending the event.
            if (lastSSID.isNotEmpty() && it != lastSSID) {
                showQRChangeWarning(getString(R.string.teacher_spot_http_server_wifi_change), getString(R.string.teacher_spot_http_server_wifi_change_warning))
                viewModel.destroyServer()
            }
            lastSSID = it
            viewModel.callEvent(Event.SetLastWifiName(it))
        }))

        subscription(viewModel.ipsChangeWarning.subscribeUiThread(this, {
            showQRChangeWarning(getString(R.string.teacher_spot_http_server_ips_change), getString(R.string.teacher_spot_http_server_ips_change_warning))
        }))

        subscription(viewModel.batteryWarning.subscribeUiThread(this, {
            showBatteryWarning()
        }))

        subscription(viewModel.hotspot.subscribeUiThread(this, {
            // The start-server dialog needs a known SSID, so it is skipped until a Wi-Fi name has
            // been recorded. The view model is told about the hotspot either way.
            if (it) {
                ui.hotspotTextView.visibility = View.VISIBLE

                if (lastSSID.isNotEmpty()) {
                    viewModel.showStartServerDialog(lastSSID)
                }

                viewModel.hotspotEnabled()
            }
        }))

        subscription(viewModel.event.subscribeUiThread(this, {
            when (it) {
                is Event.OpenStudentScan -> {
                    // Closes any open popup before moving on to the scan coordinator. The batch
                    // ids are passed as a string under the scan activity's key.
                    togglePopup()
                    val intent = Intent(this, TeacherStudentScanCoordinatorActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString(TeacherStudentScanActivity.BATCH_COLLECTION_KEY, it.batchIds)
                    intent.putExtras(bundle)
                    startActivity(intent)
                }
            }
        }))

        subscription(viewModel.batchGroups.subscribeUiThread(this, { newGroups ->
            if (groupSharingMode) {
                // In group mode the selection becomes the ids of every emitted group, so nothing
                // in a new emission is left unselected; in single mode the emissions are ignored.
                viewModel.selectedGroups = newGroups.map { it.creationBatch.id }
            }
        }))
    }

    /**
     * The pending QR generation, if any; it is replaced on each regeneration.
     */
    private var qrDisposable: Disposable? = null

    /**
     * Closes the popup when one is showing.
     */
    internal fun togglePopup() {
        val dialog = popupDialog
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
    }

    internal fun updateIpList() {
        // Inserts the comma-joined addresses into the placeholder of the formatted string
        // resource.
        ui.ips.text = java.lang.String.format(getString(de.dortevo.university.mobile.languageapplication.R.string.teacher_spot_http_server_start_client_ip_list), localIpAddresses)
    }
    internal fun generateQrCodeForClient() {
        // Cancels a generation still in flight, so an older result cannot overwrite a newer code.
        // A null disposable also passes the check, and the safe call then does nothing.
        if (qrDisposable?.isDisposed != true) {
            qrDisposable?.dispose()
        }

        if (localIpAddresses.isNotEmpty()) {
            // Built from the fixed prefix, then the addresses, the SSID segment and the salt.
            // Example: addresses "X", SSID "Net" and salt "s" end in "X/Net/s", while an empty
            // SSID gives "X//s".
            val link = "https://spot.languageapp.example/share/batches/$localIpAddresses${if(lastSSID.isNotEmpty()) "/$lastSSID" else "/"}/$salt"

            // Rasterises the rounded white shape as the background that the QR code is drawn on.
            val drawable = BitmapUtil.getBitmapFromVectorDrawable(
                this,
                de.dortevo.university.mobile.languageapplication.R.drawable.shape_rounded_3_white,
                0
            )
            drawable.config?.let { drawable.copy(it, true) }

            // On success the bitmap is shown and the view made visible; an error leaves the view
            // as it was.
            qrDisposable = QrCodeUtil.generateQrCode(link, drawable, "high", 0).subscribeUiThread(
                this,
                onNext = {
                    ui.qrCodeView.setQrCodeBitmap(it)
                    ui.qrCodeView.visibility = View.VISIBLE
                }, onError = {
                }
            )
            // Registered alongside the other subscriptions, so it is released with them.
            subscription(qrDisposable!!)
        } else {
            // Without any address there is nothing to link to, so the code is hidden.
            ui.qrCodeView.visibility = View.GONE
        }
    }

    internal fun showLocationPermissionRequired() {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(de.dortevo.university.mobile.languageapplication.R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(de.dortevo.university.mobile.languageapplication.R.string.teacher_spot_http_server_nearby_permission_title))
        builder.setMessage(getString(de.dortevo.university.mobile.languageapplication.R.string.teacher_spot_http_server_nearby_permission_description))
        // Resets the request counter before sending the user to this app's details page in the
        // system settings.
        builder.setPositiveButton(getString(de.dortevo.university.mobile.languageapplication.R.string.settings)) { di, i ->
            this.permissionsRequested = 0
            Intent().apply {
                action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = android.net.Uri.fromParts("package", this@TeacherShareBatchesActivity.packageName, null)
                startActivity(this)
            }
        }

        builder.setNegativeButton(getString(de.dortevo.university.mobile.languageapplication.R.string.cancel)) { dialogInterface, i ->
            // NOOP
        }

        // Not cancelable, so only one of its two buttons closes it.
        builder.setCancelable(false)

        val dialog = builder.create()

        dialog.window?.setBackgroundDrawableResource(de.dortevo.university.mobile.languageapplication.R.drawable.warning_alert_background);
        dialog.show()
    }

    internal fun showLocationServicesRequired() {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(de.dortevo.university.mobile.languageapplication.R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(de.dortevo.university.mobile.languageapplication.R.string.teacher_spot_http_server_location_services_title))
        builder.setMessage(getString(de.dortevo.university.mobile.languageapplication.R.string.teacher_spot_http_server_location_services_description))
        // Opens the system location settings; the dialog itself starts nothing.
        builder.setPositiveButton(getString(de.dortevo.university.mobile.languageapplication.R.string.settings)) { di, i ->
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }

        builder.setNegativeButton(getString(de.dortevo.university.mobile.languageapplication.R.string.cancel)) { dialogInterface, i ->
            // NOOP
        }

        builder.setCancelable(false)

        val dialog = builder.create()

        dialog.window?.setBackgroundDrawableResource(de.dortevo.university.mobile.languageapplication.R.drawable.warning_alert_background);
        dialog.show()
    }

    /**
     * Dismisses the popup first, then shows a dismissable battery notice whose OK button does
     * nothing else.
     */
    internal fun showBatteryWarning() {
        val dialog = popupDialog

        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }

        val builder = AlertDialog.Builder(this)
        builder.setIcon(de.dortevo.university.mobile.languageapplication.R.drawable.ic_battery_alert_24)
        builder.setTitle(getString(de.dortevo.university.mobile.languageapplication.R.string.teacher_spot_http_server_battery_warning))
        builder.setMessage(getString(de.dortevo.university.mobile.languageapplication.R.string.teacher_spot_http_server_battery_warning_description))
        builder.setPositiveButton(getString(de.dortevo.university.mobile.languageapplication.R.string.confirm_ok)) { di, i -> }
        builder.setCancelable(true)

        val d = builder.create()

        d.window?.setBackgroundDrawableResource(de.dortevo.university.mobile.languageapplication.R.drawable.warning_alert_background);
        d.show()
    }

    internal fun showQRChangeWarning(title: String, description: String) {
        val dialog = popupDialog

        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }

        val warningDialog = changeWarningDialog

        // If a change warning is already open it is updated in place. An open IP-change dialog
        // gets only its message replaced, and an open Wi-Fi-change dialog gets only its title
        // replaced. Example: with the IP warning open, a Wi-Fi warning swaps in the Wi-Fi
        // description but keeps the IP title. Calling again with the same title changes nothing.
        if (warningDialog != null && warningDialog.isShowing) {

            val titleTextView = warningDialog.findViewById<TextView>(android.R.id.title)
            val messageTextView = warningDialog.findViewById<TextView>(android.R.id.message)

            if (titleTextView != null && messageTextView != null) {
                if (titleTextView.text == getString(de.dortevo.university.mobile.languageapplication.R.string.teacher_spot_http_server_ips_change) && titleTextView.text != title) {
                    messageTextView.text = description
                } else if (titleTextView.text == getString(de.dortevo.university.mobile.languageapplication.R.string.teacher_spot_http_server_wifi_change) && titleTextView.text != title) {
                    titleTextView.text = title
                }
            }

        } else {
            val builder = AlertDialog.Builder(this)
            builder.setIcon(de.dortevo.university.mobile.languageapplication.R.drawable.ic_alert_orange_24dp)
            builder.setTitle(title)
            builder.setMessage(description)
            builder.setPositiveButton(getString(de.dortevo.university.mobile.languageapplication.R.string.confirm_ok)) { _, _ -> }
            builder.setCancelable(false)
            // Clearing the field on dismiss lets the next warning build a fresh dialog.
            builder.setOnDismissListener { this@TeacherShareBatchesActivity.changeWarningDialog = null }
            changeWarningDialog = builder.create()

            changeWarningDialog?.window?.setBackgroundDrawableResource(de.dortevo.university.mobile.languageapplication.R.drawable.warning_alert_background);
            changeWarningDialog?.show()
        }
    }

    /**
     * Shown from the back callback only while a transfer is in progress. It uses a custom layout
     * and is cancelable, which keeps the screen open.
     */
    fun showExitConfirmationDialog() {
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_confirm_stop_sharing, null)
        builder.setView(dialogView)

        val cancelButton = dialogView.findViewById<Button>(R.id.cancelButton)
        val stopSharingButton = dialogView.findViewById<Button>(R.id.stopSharingButton)

        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()

        // The listeners are attached after `show` so they can refer to the created dialog.
        cancelButton.setOnClickListener {
            if (dialog.isShowing) dialog.dismiss()
        }

        // Finishing leads to `onDestroy`, which destroys the server.
        stopSharingButton.setOnClickListener {
            if (dialog.isShowing) dialog.dismiss()
            finish()
        }
    }
}
