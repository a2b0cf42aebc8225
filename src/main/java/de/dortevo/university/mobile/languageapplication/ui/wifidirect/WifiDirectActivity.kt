/*
 * Runs a Wi-Fi Direct transfer screen: it turns Wi-Fi on, opens a WifiP2pManager channel and keeps
 * discovering peers until a connection forms. P2P broadcasts arrive through a
 * WifiBroadcastReceiver registered only while resumed; they refresh peers and status in
 * WifiDirectViewMvc, and a formed group hands the owner's address to the view model as server or
 * client. The view, built with this activity as its ControllerListener, calls back to discover
 * peers and connect to a chosen device, while view model streams push transfer status, progress,
 * errors and finish into the view. onDestroy stops discovery, tears the channel down and switches
 * Wi-Fi off again if it was off at start.
 */
package de.dortevo.university.mobile.languageapplication.ui.wifidirect

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.mesh.WifiBroadcastListener
import de.dortevo.university.mobile.languageapplication.mesh.WifiBroadcastReceiver
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Suppress("MemberVisibilityCanBePrivate")
class WifiDirectActivity :
    BaseActivity(), WifiDirectViewMvc.ControllerListener {

    override val layoutResource: Int = R.layout.activity_wifi_direct

    override val viewModelClass = WifiDirectViewModel::class.java

    private inner class UIObjects {
        val descriptionTextView: TextView = findViewById(R.id.descriptionTextView)
    }

    /**
     * The ACTION extra carries the role; only SEND is compared against, so any other value,
     * RECEIVE included, makes isSendAction false.
     */
    companion object {
        const val ACTION = "action"
        const val SEND = "send"
        const val RECEIVE = "receive"
    }

    lateinit var viewMvc: WifiDirectViewMvc
    private lateinit var ui: UIObjects

    /**
     * Stays null when no channel could be opened, and then no broadcasts are registered.
     */
    private var receiver: BroadcastReceiver? = null
    private lateinit var p2pAction: String
    private var wifiForcedTurnOn = false // This is to remember if wifi was initially off, to switch it back off

    private val disposable: CompositeDisposable by lazy { CompositeDisposable() }

    /**
     * Null if the system offers no Wi-Fi P2P service; every manager call here goes through ?. so
     * nothing P2P happens then.
     */
    private val manager: WifiP2pManager? by lazy {
        getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager?
    }

    /**
     * Used to force Wi-Fi on at start and back off in onDestroy.
     */
    private val wifiManager: WifiManager? by lazy {
        applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
    }

    /**
     * Opened in onCreate and set to null by releaseWiFiP2P once closed.
     */
    private var channel: WifiP2pManager.Channel? = null
    /**
     * The four P2P broadcasts handled: connection changes, P2P enabled state, peer list changes
     * and this device's details.
     */
    private val intentFilter: IntentFilter by lazy {
        IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
    }

    /**
     * The repeated discovery loop; cancelled when a connection forms and in onDestroy.
     */
    private var discoverPeersJob: Job? = null

    override val viewModel: WifiDirectViewModel by lazy {
        super.viewModel as WifiDirectViewModel
    }




    //region Lifecycle methods
    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so the role is already set if code run from there reaches
        // isSendAction; a missing extra leaves it not SEND.
        p2pAction = intent.getStringExtra(ACTION) ?: ""
        super.onCreate(savedInstanceState)

        setScreenOrientation()

        // The channel returned here is needed by every later P2P call; the null listener means
        // channel loss is not reported.
        this.channel = manager?.initialize(this, mainLooper, null)
        receiver = channel?.run { WifiBroadcastReceiver(this@WifiDirectActivity.wifiBroadcastListener()) }

        checkWifi()

        repeatedPeerDiscovery()
    }

    override fun onResume() {
        super.onResume()
        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // screen is in the foreground.
        receiver?.also { registerReceiver(it, intentFilter) }
        // Checked on every resume, so the explanation text hides once the user has granted both
        // permissions and comes back.
        checkLocationPermission()
    }

    override fun onPause() {
        super.onPause()
        receiver?.also { unregisterReceiver(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The discovery loop stops first so it issues no further discoverPeers calls on the
        // channel that releaseWiFiP2P then closes.
        discoverPeersJob?.cancel()
        viewMvc.onDestroy()
        releaseWiFiP2P()
        disposable.clear()
        // Wi-Fi is switched off only when checkWifi found it off, so Wi-Fi the user had on stays
        // on.
        if (wifiForcedTurnOn) wifiManager?.isWifiEnabled = false
    }


    //endregion

    //region Methods defined in the BaseActiviy class

    override fun initialize() {
        super.initialize()
        ui = UIObjects()
    }

    override fun initializeUi() {
        // Built over the content root with this activity as ControllerListener; viewMvc must exist
        // before initializeListeners, onBackPressed or onDestroy use it.
        viewMvc =  WifiDirectViewMvcImpl(findViewById(android.R.id.content), this)
    }

    override fun initializeListeners() {
        viewMvc.registerListeners()
        viewModel.transferStatus
            .subscribeUiThread(this) { viewMvc.updateTransferStatus(it) }
        // A true value closes the screen; false is ignored.
        viewModel.finish
            .subscribeUiThread(this) { if (it) finish() }
        viewModel.errorStatus
            .subscribeUiThread(this) {
                // View model errors appear as a top banner over the content view.
                onScreenInformation.top.error(window.decorView.findViewById(android.R.id.content), it)
            }
        viewModel.transferPercentage
            .subscribeUiThread(this) { viewMvc.updateTransferPercentage(it) }
    }

    override fun onBackPressed() {
        // While connected, back asks for confirmation instead of leaving; only the dialog's
        // confirm button calls finish.
        if (viewMvc.isConnected()) {
            showLeaveConfirmationPopup()
        } else {
            super.onBackPressed()
        }
    }

    override fun onToolbarBackPress() {
        // The toolbar back goes through the same connected check as the system back.
        onBackPressed()
    }

    //endregion




    //region Methods defined in the ControllerListener interface

    override fun onDiscoverPeers() {
        discoverPeers()
    }

    override fun isSendAction(): Boolean {
        return p2pAction == SEND
    }

    override fun onRequestConnectionToDevice(device: WifiP2pDevice) {
        requestConnectionToDevice(device)
    }

    //endregion

    private fun wifiBroadcastListener() = object : WifiBroadcastListener {
        override fun p2pStateChanged(enabled: Boolean) {
            viewMvc.updateWiFiP2pStatus(enabled)
        }

        override fun p2pPeersChanged() {
            try {
                // Fetches the current peer list and hands it to getPeerListListener for the view.
                manager?.requestPeers(channel, getPeerListListener())
            } catch (securityException: SecurityException) {
                // Ignored: peers can't be requested without the location permission
            }
        }

        override fun p2pConnectionChanged(connected: Boolean) {
            if (connected) {
                // Once connected, repeated discovery stops and the connection info decides the
                // server or client role.
                discoverPeersJob?.cancel()
                viewMvc.p2pStatusConnected()
                manager?.requestConnectionInfo(channel, p2pConnectionInfoListener())
            } else {
                // On disconnect the view is told whether viewModel.canDisconnectStreamSafely()
                // reports true.
                viewMvc.p2pStatusDisconnected(viewModel.canDisconnectStreamSafely())
            }
        }

        override fun p2pThisDeviceChanged(deviceInfo: WifiP2pDevice) {
            viewMvc.updateThisDevice(deviceInfo)
        }
    }

    private fun getPeerListListener() = WifiP2pManager.PeerListListener { peers ->
        if (peers?.deviceList == null || peers.deviceList.isEmpty()) {
            // A null result and an empty device list both reach the view as a new empty list, so
            // it always gets a list.
            viewMvc.updateAvailableDevices(ArrayList())
        } else {
            viewMvc.updateAvailableDevices(peers.deviceList.toMutableList())
        }
    }

    private fun p2pConnectionInfoListener() = WifiP2pManager.ConnectionInfoListener { info ->
        if (info.groupFormed && info.isGroupOwner) {
            viewModel.server(info.groupOwnerAddress, isSendAction())
        } else if (info.groupFormed) {
            viewModel.client(info.groupOwnerAddress.hostAddress, isSendAction())
        }
    }

    private fun p2pActionListener() = object : WifiP2pManager.ActionListener {
        // Success needs no action here; its outcome shows up later through the P2P broadcasts.
        override fun onSuccess() {}
        override fun onFailure(reasonCode: Int) {
            failureWiFiP2pManager(reasonCode)
        }
    }

    /**
     * Wait in ms before the next discovery round; repeatedPeerDiscovery grows it by 1000 after
     * each round.
     */
    private var nextDiscoverTime: Long = 2000
    private fun discoverPeers() {
        try {
            // Starts one discovery round; found peers come back through the peers-changed
            // broadcast, failures through failureWiFiP2pManager.
            manager?.discoverPeers(channel, p2pActionListener())
        } catch (securityException: SecurityException) {
            // Ignored: discovery isn't possible without the location permission
        }
    }

    private fun requestConnectionToDevice(device: WifiP2pDevice) {

        val config = WifiP2pConfig().apply {
            // Only the target address is set; other config fields keep their defaults.
            deviceAddress = device.deviceAddress
        }

        // Push-button WPS setup is set explicitly only up to Android 9 (API 28).
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            config.wps.setup = WpsInfo.PBC
        }

        // Without a channel no connection is attempted.
        channel?.also { currentChannel ->
            try {
                manager?.connect(currentChannel, config, p2pActionListener())
            } catch (securityException: SecurityException) {
                // Ignored: connecting isn't possible without the location permission
            }
        }
    }

    private fun checkLocationPermission() {
        val hasSomeFineLocationPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) ==
            PackageManager.PERMISSION_GRANTED

        val hasSomeCoarseLocationPermission = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION
            ) ==
            PackageManager.PERMISSION_GRANTED

        // Both fine and coarse location must be granted. If either is missing, both are requested
        // once per activity instance and the explanation text stays visible.
        val hasPermission = hasSomeCoarseLocationPermission && hasSomeFineLocationPermission

        if (!hasPermission) {
            ui.descriptionTextView.visibility = View.VISIBLE
            if (!locationPermissionRequested) {
                locationPermissionRequested = true
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION , Manifest.permission.ACCESS_COARSE_LOCATION ),
                    PERMISSIONS_REQUEST_LOCATION
                )
            }
        } else {
            ui.descriptionTextView.visibility = View.GONE
        }
    }

    /**
     * Request code sent along with the location permission request.
     */
    private val PERMISSIONS_REQUEST_LOCATION = 10090
    private var locationPermissionRequested = false
    private fun repeatedPeerDiscovery() {
        // Runs on the main thread, and the waits suspend rather than block it. Starting at 2000 ms
        // and adding 1000 ms per round, the waits are 2 s, 3 s, 4 s and so on up to 101 s, about
        // 86 minutes over all 100 rounds unless cancelled first.
        discoverPeersJob = GlobalScope.launch(Dispatchers.Main) {
            for (i in 0 until 100) {
                discoverPeers()
                delay(nextDiscoverTime)
                nextDiscoverTime += 1000
            }
        }
    }

    /**
     * A missing WifiManager counts as Wi-Fi off, but every write goes through ?. so nothing is
     * switched then.
     */
    private fun checkWifi() {
        // We want to know if Wifi was off before starting the activity
        wifiForcedTurnOn = !(wifiManager?.isWifiEnabled ?: false)
        // We turn wifi on
        wifiManager?.isWifiEnabled = true
    }

    private fun releaseWiFiP2P() {
        // Returns early once the channel has been released, so a second call does nothing.
        if (channel == null) {
            return
        }

        // Each cleanup call gets a null listener, so its result is not observed; discovery, a
        // pending connect, the group and local service registrations and requests are all dropped.
        manager?.stopPeerDiscovery(channel, null)
        manager?.cancelConnect(channel, null)
        manager?.removeGroup(channel, null)
        manager?.clearLocalServices(channel,null)
        manager?.clearServiceRequests(channel,null)

        try {
            // Errors while closing the channel are ignored
            channel?.close()
            channel = null
        } catch (e: Throwable) {
        }
    }

    private fun failureWiFiP2pManager(reasonCode: Int) {
        // Any reason code other than the three handled below keeps the info level with the generic
        // wifi_direct_error text.
        var level = "info"
        var message = R.string.wifi_direct_error

        when (reasonCode) {
            WifiP2pManager.ERROR -> {
                level = "error"
                message = R.string.wifi_direct_error
            }
            WifiP2pManager.P2P_UNSUPPORTED -> {
                level = "error"
                message = R.string.wifi_direct_unsupported
            }
            WifiP2pManager.BUSY -> {
                level = "warning"
                message = R.string.wifi_direct_busy
            }
        }

        // The level only picks the banner style; all three show over the content view.
        when (level) {
            "warning" -> onScreenInformation.top.warning(
                window.decorView.findViewById(android.R.id.content),
                getString(message)
            )
            "error" -> onScreenInformation.top.error(
                window.decorView.findViewById(android.R.id.content),
                getString(message)
            )
            "info" -> onScreenInformation.top.info(
                window.decorView.findViewById(android.R.id.content),
                getString(message)
            )
        }
    }

    private fun setScreenOrientation() {
        // Tablets (R.bool.isTablet) follow the user's rotation setting; other devices stay locked
        // to portrait.
        requestedOrientation =
            if (resources.getBoolean(R.bool.isTablet))
                ActivityInfo.SCREEN_ORIENTATION_USER
            else
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    private fun showLeaveConfirmationPopup() {
        val builder =
            AlertDialog.Builder(this)
                .apply {
                    setIcon(R.drawable.ic_alert_orange_24dp)
                    setTitle(getString(R.string.wifi_direct_leave_title))
                    setMessage(getString(R.string.wifi_direct_leave_body))
                    setPositiveButton(getString(R.string.wifi_direct_leave_confirm)) { _, _ ->
                        finish()
                    }
                    setNegativeButton(getString(R.string.wifi_direct_leave_cancel)) { di, _ ->
                        di.dismiss()
                    }
                    // Cancelable, so tapping outside or pressing back dismisses it just like the
                    // cancel button.
                    setCancelable(true)
                }
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }
}

// Maps a WifiP2pDevice status to the string resource describing it
fun getDeviceStatus(deviceStatus: Int): Int {
  return when (deviceStatus) {
    WifiP2pDevice.CONNECTED -> R.string.wifi_direct_device_connected
    WifiP2pDevice.INVITED -> R.string.wifi_direct_device_invited
    WifiP2pDevice.FAILED -> R.string.wifi_direct_device_failed
    WifiP2pDevice.AVAILABLE -> R.string.wifi_direct_device_available
    WifiP2pDevice.UNAVAILABLE -> R.string.wifi_direct_device_unavailable
    else -> R.string.unknown
  }
}
