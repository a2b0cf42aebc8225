/*
 * Acts as the view half of a Wi-Fi Direct sharing screen: it binds the layout's views, forwards
 * taps to the controller listener, and redraws itself when the controller pushes peer, connection,
 * transfer and error updates. The peer list is shared with the dialog adapter, and it is updated
 * in place so an open dialog can refresh. The last transfer status key decides how later
 * percentage updates are worded. Two delayed main-thread jobs auto-hide the details and the
 * no-peers dialog, and onDestroy cancels them. Clicks only reach the controller after
 * registerListeners has been called.
 */
package de.dortevo.university.mobile.languageapplication.ui.wifidirect

import android.content.Context
import android.content.res.Resources
import android.net.wifi.p2p.WifiP2pDevice
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.ripple.RippleLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every view lookup below runs at construction, so the given layout must contain all these ids; a
 * missing one fails when assigned to the non-null fields.
 */
class WifiDirectViewMvcImpl(
    contentView: View,
    private val controllerListener: WifiDirectViewMvc.ControllerListener
) : WifiDirectViewMvc {

    private val toolbarBack: ImageButton = contentView.findViewById(R.id.toolbarBack)
    private val bubbleTextView: TextView = contentView.findViewById(R.id.bubbleTextView)
    private val peersAvailableTextView: TextView = contentView.findViewById(R.id.peersAvailableTextView)
    private val appVersionTextView: TextView = contentView.findViewById(R.id.appVersionTextView)

    private val startingConnectionGroup: Group = contentView.findViewById(R.id.startingConnectionGroup)
    private val wifiDetailsGroup: Group = contentView.findViewById(R.id.wifiDetailsGroup)

    private val wiFiP2pStatusTextView: TextView = contentView.findViewById(R.id.wiFiP2pStatusTextView)
    private val deviceNameTextView: TextView = contentView.findViewById(R.id.deviceNameTextView)
    private val deviceMacAddressTextView: TextView = contentView.findViewById(R.id.deviceMacAddressTextView)
    private val deviceStatusTextView: TextView = contentView.findViewById(R.id.deviceStatusTextView)
    private val communicationProgressTextView: TextView =
        contentView.findViewById(R.id.communicationProgressTextView)

    private val rippleLayout: RippleLayout = contentView.findViewById(R.id.rippleLayout)
    private val communicationProgressBar: ProgressBar = contentView.findViewById(R.id.communicationProgressBar)

    private val showDetailsButton: Button = contentView.findViewById(R.id.showDetailsButton)

    /**
     * Set once from init by hideDetailGroup and cancelled in onDestroy, so the delayed visibility
     * change cannot run after teardown.
     */
    private var hideJob: Job? = null
    /**
     * Replaced each time the no-peers dialog is shown, so it only tracks the newest dialog's
     * timer.
     */
    private var cancelDialogJob: Job? = null

    /**
     * Holds the most recent peers dialog; it is dismissed when a device is picked or when the peer
     * count drops to zero.
     */
    private var deviceListDialog: AlertDialog? = null
    /**
     * Assigned only when a peers dialog is opened, so updateAvailableDevices checks isInitialized
     * before notifying it.
     */
    private lateinit var peerDeviceAdapter: PeersRVAdapter

    private var connected: Boolean = false

    override fun isConnected(): Boolean = connected

    private val context: Context = contentView.context
    private val resources: Resources = context.resources

    /**
     * The same list instance is handed to each adapter, which is why updates clear and refill it
     * instead of reassigning it.
     */
    private val peerDeviceList: MutableList<WifiP2pDevice> by lazy { mutableListOf<WifiP2pDevice>() }

    /**
     * Last status key from updateTransferStatus; updateTransferPercentage reads it to choose the
     * sending or receiving wording, and other keys leave the text unchanged.
     */
    private var transfterStatus = ""

    init {
        bubbleTextView.setText(getBubbleText())
        // Shows a zero count until the first peer update arrives.
        peersAvailableTextView.text =
            resources.getQuantityString(R.plurals.wifi_direct_device_peer_available, 0, 0)
        appVersionTextView.text = resources.getString(R.string.wifi_direct_app_version, "1.6.4.0")

        startingConnectionGroup.visibility = View.VISIBLE
        communicationProgressTextView.visibility = View.GONE
        communicationProgressBar.visibility = View.GONE

        // The details group keeps its layout visibility until this timer collapses it.
        hideDetailGroup()
    }

    override fun registerListeners() {
        toolbarBack.setOnClickListener {
            controllerListener.onToolbarBackPress()
        }

        bubbleTextView.setOnClickListener {
            // With no known peers, a tap starts discovery and shows a timed info dialog; the list
            // itself only fills through updateAvailableDevices.
            if (peerDeviceList.isEmpty()) {
                controllerListener.onDiscoverPeers()
                showNoPeersDialog()
                return@setOnClickListener
            }

            // In receive mode a tap with peers present does nothing.
            if (controllerListener.isSendAction()) {
                showAvailablePeers()
            }
        }

        // Reverses hideDetailGroup; nothing hides the details again afterwards.
        showDetailsButton.setOnClickListener {
            wifiDetailsGroup.visibility = View.VISIBLE
            showDetailsButton.visibility = View.GONE
        }
    }

    /**
     * Only the pending jobs are cancelled here; open dialogs are not dismissed.
     */
    override fun onDestroy() {
        hideJob?.cancel()
        cancelDialogJob?.cancel()
    }

    override fun updateThisDevice(device: WifiP2pDevice) {
        deviceNameTextView.text = resources.getString(R.string.wifi_direct_device_name, device.deviceName)
        deviceStatusTextView.text = resources.getString(
            R.string.wifi_direct_device_status,
            resources.getString(getDeviceStatus(device.status))
        )
        deviceMacAddressTextView.text = resources.getString(R.string.wifi_direct_device_mac, device.deviceAddress)

        // The ripple runs only while this device reports AVAILABLE, and every other status stops
        // it.
        if (device.status != WifiP2pDevice.AVAILABLE) {
            rippleLayout.stopRippleAnimation()
        } else {
            rippleLayout.startRippleAnimation()
        }
    }

    /**
     * For example, 3 peers set the plural text with 3, replace the list contents and refresh an
     * open adapter, while 0 peers also close the peers dialog.
     */
    override fun updateAvailableDevices(peerList: List<WifiP2pDevice>) {
        val devices = peerList.size
        peersAvailableTextView.text =
            resources.getQuantityString(R.plurals.wifi_direct_device_peer_available, devices, devices)

        peerDeviceList.clear()
        peerDeviceList.addAll(peerList)

        if (this::peerDeviceAdapter.isInitialized) {
            peerDeviceAdapter.notifyDataSetChanged()
        }

        if (devices == 0) {
            deviceListDialog?.dismiss()
        }
    }

    override fun updateWiFiP2pStatus(enabled: Boolean) {
        val enabledRes = if (enabled) {
            R.string.enabled
        } else {
            R.string.disabled
        }

        wiFiP2pStatusTextView.text =
            resources.getString(R.string.wifi_direct_wifi_p2p_status, resources.getString(enabledRes))
    }

    /**
     * Switches from the discovery look to the progress look; the bar stays indeterminate until a
     * percentage arrives.
     */
    override fun p2pStatusConnected() {
        connected = true
        rippleLayout.stopRippleAnimation()

        startingConnectionGroup.visibility = View.GONE

        communicationProgressBar.visibility = View.VISIBLE
        communicationProgressBar.isIndeterminate = true

        communicationProgressTextView.visibility = View.VISIBLE
        communicationProgressTextView.setText(R.string.wifi_direct_device_connected)
    }

    /**
     * A safe disconnect keeps the current message, such as a sent-files notice, and no visibility
     * changes here.
     */
    override fun p2pStatusDisconnected(safeDisconnect: Boolean) {
        connected = false
        if (!safeDisconnect) {
            communicationProgressTextView.setText(R.string.wifi_direct_device_disconnected)
        }
    }

    /**
     * The key is stored before mapping even when it is unrecognised, in which case the generic
     * unknown text is shown.
     */
    override fun updateTransferStatus(status: String) {
        transfterStatus = status

        val statusResource = when (status) {
            "preparing_files" -> {
                R.string.wifi_direct_wifi_p2p_preparing_files
            }

            "file_ready" -> {
                R.string.wifi_direct_wifi_p2p_files_ready
            }

            "receiving_files" -> {
                R.string.wifi_direct_wifi_p2p_receiving_files
            }

            "sending_files" -> {
                R.string.wifi_direct_wifi_p2p_sending_files
            }

            "files_sent" -> {
                R.string.wifi_direct_wifi_p2p_files_sent
            }

            else -> R.string.unknown

        }

        communicationProgressTextView.setText(statusResource)
        // Each new status resets the bar to indeterminate until the next percentage update.
        communicationProgressBar.isIndeterminate = true
    }

    override fun updateTransferPercentage(value: Double) {
        // Only exactly 100.0 makes the bar indeterminate; 42.7 shows progress 42 and, while
        // sending or receiving, text formatted with the raw 42.7.
        communicationProgressBar.isIndeterminate = value == 100.toDouble()
        communicationProgressBar.progress = value.toInt()

        if (transfterStatus == "sending_files") {
            communicationProgressTextView.text =
                context.getString(R.string.wifi_direct_wifi_p2p_sending_files_percentage).format(value)

        } else if (transfterStatus == "receiving_files") {
            communicationProgressTextView.text =
                context.getString(R.string.wifi_direct_wifi_p2p_receiving_files_percentage).format(value)
        }
    }

    /**
     * Unmatched reason keys fall back to a generic error. The view then shows only the message,
     * and the connected flag is left unchanged.
     */
    override fun error(reason: String) {
        val errorResource = when (reason) {
            "file_not_valid" -> {
                R.string.wifi_direct_file_not_valid
            }

            "creating_connection_failed" -> {
                R.string.wifi_direct_connection_failed
            }

            "transfer_failed" -> {
                R.string.wifi_direct_transfer_failed
            }

            else -> {
                R.string.unknown_error

            }
        }

        communicationProgressBar.visibility = View.GONE

        startingConnectionGroup.visibility = View.GONE

        communicationProgressTextView.visibility = View.VISIBLE
        communicationProgressTextView.setText(errorResource)

    }

    /**
     * Builds a fresh dialog on every call.
     */
    private fun showAvailablePeers() {
        val deviceListDialog = AlertDialog.Builder(context)
            .setCancelable(true)
            .setTitle(R.string.wifi_direct_peers_dialog_title)
            .setView(R.layout.layout_dialog_peer_list)
            .setCancelable(true)
            .setNegativeButton(R.string.downloader_confirm_delete_cancel, null)
            .create()

        deviceListDialog.show()

        // The lookup comes after show(), when the dialog content exists; the !! throws if the
        // layout lacks the id.
        val rvDevices = deviceListDialog.findViewById<RecyclerView>(R.id.dialogRecyclerView)!!

        // Replaces any earlier adapter, but it still wraps the shared peer list.
        peerDeviceAdapter = PeersRVAdapter(peerDeviceList, deviceListClickListener())

        rvDevices.adapter = peerDeviceAdapter

        // Stored so the click listener and updateAvailableDevices can dismiss this dialog.
        this.deviceListDialog = deviceListDialog
    }

    private fun showNoPeersDialog() {
        val deviceListDialog = AlertDialog.Builder(context)
            .setCancelable(true)
            .setTitle(R.string.wifi_direct_no_peers_title)
            .setMessage(R.string.wifi_direct_no_peers_description)
            .setCancelable(true)
            .setNegativeButton(R.string.downloader_confirm_delete_cancel, null)
            .create()

        deviceListDialog.show()

        // Close the dialog automatically if the user has not done so already
        cancelDialogJob?.cancel()
        // Runs on the main thread and closes the dialog after 7000 ms; cancelling first means a
        // dialog from an earlier tap loses its timer and stays until closed by hand.
        cancelDialogJob = GlobalScope.launch(Dispatchers.Main) {
            delay(7000L)

            // This covers the case where the user already closed the dialog.
            if (deviceListDialog.isShowing) {
                deviceListDialog.dismiss()
            }
        }
    }

    // Collapses the Wi-Fi details after a short delay
    private fun hideDetailGroup() {
        // Runs 4000 ms after construction; the show-details button appears only once the details
        // are hidden.
        hideJob = GlobalScope.launch(Dispatchers.Main) {
            delay(4000L)
            wifiDetailsGroup.visibility = View.GONE

            showDetailsButton.visibility = View.VISIBLE
        }
    }

    /**
     * Evaluated once in init, so the bubble wording does not follow later mode changes.
     */
    private fun getBubbleText(): Int {
        return if (controllerListener.isSendAction()) {
            R.string.wifi_direct_click_to_share
        } else {
            R.string.wifi_direct_listening_for_peers
        }
    }

    /**
     * The lambda receives the adapter position and indexes the shared list at click time. It
     * dismisses the dialog before requesting the connection.
     */
    private fun deviceListClickListener(): (position: Int) -> Unit {
        return {
            deviceListDialog?.dismiss()
            controllerListener.onRequestConnectionToDevice(peerDeviceList[it])
        }
    }
}
