/*
 * Takes a connection descriptor either from a deep-link URI, when its host matches and its path
 * starts with the client prefix, or from the "extra" intent string. It splits the descriptor into
 * SSIDs, an optional spot id and optional Wi-Fi credentials, and passes them to
 * ConnectToSpotNetworkViewModel. After that the activity mostly reacts to view model streams:
 * state strings switch view visibility and trigger navigation, availableIp leads to connect once
 * location permissions check out, and permission or location-service requests open dialogs.
 * Because navigate and cleanRedirect read nextActivity, the next stream must emit before either
 * state arrives. Dialog references are kept in fields so that an open dialog is reused or not
 * stacked.
 */
package de.dortevo.university.mobile.languageapplication.ui.connecttospotnetwork

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.airbnb.lottie.LottieAnimationView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.RequestPermissions
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.common.maintopmenu.MainTopMenuFragment
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.startNavigation
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import java.util.concurrent.TimeUnit

class ConnectToSpotNetworkActivity : BaseActivity() {

    override val layoutResource = R.layout.activity_connect_to_spot_network
    override val viewModelClass = ConnectToSpotNetworkViewModel::class.java
    override val viewModel: ConnectToSpotNetworkViewModel by lazy { super.viewModel as ConnectToSpotNetworkViewModel }
    private lateinit var ui: UIObjects
    /**
     * Counts permission denials in a row, which decides between the direct prompt and the settings
     * wizard; it is reset on a grant and by either wizard button.
     */
    private var permissionsRequested = 0
    /**
     * Non-null while a permission dialog is open, which blocks further permission dialogs; the
     * dialogs cannot be cancelled, so only their buttons set it back to null.
     */
    private var permissionRequiredDialog: AlertDialog? = null
    /**
     * The last failure dialog, kept so that a later call can update its text while it is still
     * showing instead of opening a second one.
     */
    private var connectionFailedDialog: AlertDialog? = null
    private lateinit var nextActivity: Class<out AppCompatActivity>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The deep-link path wins over the extra; if the host matches but the path lacks the
        // prefix, the extra is read instead, and a missing value becomes an empty string.
        val host = intent?.data?.host
        var extra = if (host == getString(R.string.spot_activity_host_name)
            && intent?.data?.path?.startsWith(getString(R.string.spot_activity_client_path_prefix)) == true
        ) {
            intent?.data?.path?.replace(getString(R.string.spot_activity_client_path_prefix), "")
        } else {
            intent.getStringExtra("extra")
        } ?: ""

        // With nothing to connect to, the activity leaves at once and the view model is never
        // initialized.
        if (extra.isBlank()) {
            onBackPressedDispatcher.onBackPressed()
            return
        }

        // Format: comma-separated SSIDs / optional spot id / optional "ssid;password" of a local Wi-Fi
        val split = extra.split("/")

        if (split.isEmpty()) {
            onBackPressedDispatcher.onBackPressed()
            return
        }

        // Example: "NetA,NetB/1234/Home;pw" gives ssids [NetA, NetB], spotUuid "1234" and
        // credentials [Home, pw]; "NetA" alone gives a single SSID and no spot id.
        val ssids = split[0].split(",")
        val spotUuid = if (split.size >= 2) split[1] else null
        // Only the first two ";" fields are used, so "Home;pw;x" still yields Home and pw, while a
        // third part without ";" gives null and the spot-id branch runs.
        val wifiCredentials = if (split.size >= 3) split[2].split(";").takeIf { it.size >= 2 } else null

        // When credentials are present, the spot id is not passed to the view model.
        if (wifiCredentials != null) {
            // This writes to ui, so ui must already be assigned by initialize at this point.
            localWifiCredentialsAvailable(wifiCredentials[0], wifiCredentials[1])
            viewModel.initialize(ssids, wifiCredentials[0], wifiCredentials[1])
        } else {
            viewModel.initialize(ssids, spotUuid)
        }
    }

    /**
     * The result arrays are ignored; the view model's own check decides whether to connect after
     * the system dialog closes.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (viewModel.checkLocationPermissions()) {
            viewModel.connect()
        }
    }

    override fun initialize() {
        super.initialize()
        ui = UIObjects()
    }

    override fun initializeUi() {
        ui.topMenu.showBack()
        ui.topMenu.hideProfile()
        ui.topMenu.hideLanguage()
    }

    override fun initializeListeners() {
        // States.shallThrottle selects the events that navigate or finish, and throttleFirst keeps
        // only the first one in each 500 ms window, so a burst cannot start the next activity
        // twice.
        subscription(
            viewModel.state
                .filter { States.shallThrottle(it) }
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribeUiThread(this) {
                    when (it) {
                        "navigate" -> navigate()
                        "cleanRedirect" -> startCleanRedirect(nextActivity)
                        "complete" -> complete()
                    }
                }
        )

        // This subscription is not throttled, so every state change updates visibility; states
        // that no branch matches leave the views as they are.
        subscription(
            viewModel.state
                .subscribeUiThread(this) {
                    when (it) {
                        "loading" -> {
                            ui.buttonsContainer.visibility = View.GONE
                            ui.loading.visibility = View.VISIBLE
                            ui.titleTextView.visibility = View.VISIBLE
                            ui.lottieAnimation.visibility = View.VISIBLE
                        }

                        "ready" -> {
                            ui.buttonsContainer.visibility = View.GONE
                            ui.loading.visibility = View.GONE
                            ui.titleTextView.visibility = View.VISIBLE
                            ui.lottieAnimation.visibility = View.VISIBLE
                        }

                        "error" -> {
                            ui.loading.visibility = View.GONE
                            ui.buttonsContainer.visibility = View.VISIBLE
                            ui.titleTextView.visibility = View.GONE
                            ui.lottieAnimation.visibility = View.GONE
                            showServerNotAvailable()
                        }
                    }
                }
        )

        subscription(
            viewModel.next.subscribe {
                nextActivity = it
            }
        )

        // The emitted IP value itself is not used; each emission only schedules a connect attempt
        // 2 s later, and the delay pushes the callback back onto the UI thread through
        // subscribeUiThread.
        subscription(
            viewModel.availableIp
                .delay(2, TimeUnit.SECONDS)
                .subscribeUiThread(this) {
                    if (viewModel.checkLocationPermissions()) {
                        viewModel.connect()
                    }
                }
        )

        // Trace: the first denial raises the counter from 0 to 1 and asks directly; the next
        // denial raises it to 2 and opens the settings wizard. A denial while a permission dialog
        // is open is ignored and not counted.
        subscription(
            viewModel.requestPermissions.subscribeUiThread(this) {
                if (it.granted) {
                    permissionsRequested = 0
                } else if (permissionRequiredDialog == null) {
                    // The first request asks directly, later ones lead to the app settings
                    if (++permissionsRequested < 2) {
                        showRequiredPermissionsDirect(it)
                    } else {
                        showRequiredPermissionsWizard()
                    }
                }
            }
        )

        subscription(
            viewModel.requestLocationServices.subscribeUiThread(this) {
                showLocationServicesRequired()
            }
        )

        subscription(
            viewModel.wifiNoMatchToServer.subscribeUiThread(this) {
                showServerNotAvailable(it)
            }
        )

        ui.retry.setOnClickListener { viewModel.retry() }
        ui.scan.setOnClickListener { viewModel.scan() }

        // Back presses go to the top menu's home action instead of the default finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                ui.topMenu.home()
            }
        })
    }

    internal fun complete() {
        finish()
    }

    /**
     * completeMode "justFinish" tells the next activity how to complete, and this activity
     * finishes so it is not left on the back stack.
     */
    internal fun navigate() {
        val bundle = Bundle()
        bundle.putString("completeMode", "justFinish")
        startNavigation(nextActivity, bundle)

        finish()
    }

    /**
     * A long press copies only the password to the clipboard, shows a toast and opens the system
     * Wi-Fi settings; returning false reports the long press as not consumed.
     */
    private fun localWifiCredentialsAvailable(ssid: String, password: String) {
        ui.wiFiLocalInfoText.text = getString(R.string.connect_to_spot_network_local_wifi, ssid, password)
        ui.wiFiLocalInfoText.visibility = View.VISIBLE
        ui.wiFiLocalInfoText.setOnLongClickListener {
            val clipboard: ClipboardManager =
                getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(
                getString(R.string.connect_to_spot_network_local_wifi_label),
                password
            )
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, getString(R.string.connect_to_spot_network_local_wifi_label), Toast.LENGTH_SHORT).show()

            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            startActivity(intent)

            false
        }
    }

    private fun showServerAvailable(ip: String) {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_check_circle_green_24dp)
        builder.setTitle(getString(R.string.connect_to_spot_network_available_title))
        builder.setMessage(String.format(getString(R.string.connect_to_spot_network_available_body), ip))
        builder.setPositiveButton(getString(R.string.connect_to_spot_network_available_ok)) { _, _ ->
            viewModel.connect()
        }
        builder.setNegativeButton(getString(R.string.connect_to_spot_network_available_cancel)) { _, _ ->
            ui.buttonsContainer.visibility = View.VISIBLE
        }
        builder.setCancelable(true)
        builder.setOnCancelListener {
            ui.buttonsContainer.visibility = View.VISIBLE
        }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        alertDialog.show()
    }

    /**
     * If the failure dialog is showing, only its message is replaced with the Wi-Fi variant that
     * includes updateText. Otherwise a new dialog opens with the generic body, and updateText is
     * not used.
     */
    internal fun showServerNotAvailable(updateText: String = "") {
        connectionFailedDialog?.also {
            if (it.isShowing) {
                it.findViewById<TextView>(android.R.id.message)?.text =
                    getString(R.string.connect_to_spot_network_not_available_body_wifi, updateText)
                return
            }
        }

        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_help_rhombus_orange_24dp)
        builder.setTitle(getString(R.string.connect_to_spot_network_not_available_title))
        builder.setMessage(getString(R.string.connect_to_spot_network_not_available_body))
        builder.setPositiveButton(getString(R.string.connect_to_spot_network_not_available_ok)) { _, _ ->
        }
        builder.setCancelable(true)
        builder.setOnCancelListener {
        }
        val alertDialog: AlertDialog = builder.create()
        connectionFailedDialog = alertDialog
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        alertDialog.show()
    }

    /**
     * The positive button starts the system permission request, whose outcome arrives in
     * onRequestPermissionsResult. Cancel clears the guard field and runs the permission check
     * again, which can emit another request and then reach the wizard.
     */
    internal fun showRequiredPermissionsDirect(request: RequestPermissions) {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_spot_server_antenna_primary_color_24dp)
        builder.setTitle(getString(R.string.teacher_spot_http_server_nearby_permission_title))
        builder.setMessage(getString(R.string.teacher_spot_http_server_nearby_permission_description))
        builder.setPositiveButton(getString(R.string.user_profile_ok)) { _, _ ->
            ActivityCompat.requestPermissions(this, request.permissions, request.requestCode)
            permissionRequiredDialog = null
        }
        builder.setNegativeButton(getString(R.string.cancel)) { _, _ ->
            permissionRequiredDialog = null
            viewModel.checkLocationPermissions()
        }
        builder.setCancelable(false)
        val alertDialog: AlertDialog = builder.create()
        permissionRequiredDialog = alertDialog
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        alertDialog.show()
    }

    private fun showRequiredPermissionsAlreadyGranted() {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_spot_server_antenna_primary_color_24dp)
        builder.setTitle(getString(R.string.teacher_spot_http_server_permissions_already_granted_title))
        builder.setMessage(getString(R.string.teacher_spot_http_server_permissions_already_granted_description))
        builder.setPositiveButton(getString(R.string.teacher_spot_http_server_permissions_already_granted_ok)) { _, _ ->
            startCleanRedirect(nextActivity)
        }
        builder.setCancelable(false)
        val alertDialog: AlertDialog = builder.create()
        permissionRequiredDialog = alertDialog
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        alertDialog.show()
    }

    /**
     * Opens the app's details page in system settings, where permissions can be granted by hand.
     * Both buttons reset the denial counter, so the next denial asks directly again. Cancel pushes
     * "error" into the state stream, which hides the animation, shows retry and scan, and opens
     * the failure dialog.
     */
    internal fun showRequiredPermissionsWizard() {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_spot_server_antenna_primary_color_24dp)
        builder.setTitle(getString(R.string.teacher_spot_http_server_nearby_permission_title))
        builder.setMessage(getString(R.string.teacher_spot_http_server_nearby_permission_description))
        builder.setPositiveButton(getString(R.string.settings)) { _, _ ->
            permissionsRequested = 0

            val intent: Intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri: Uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)

            permissionRequiredDialog = null
        }
        builder.setNegativeButton(getString(R.string.cancel)) { _, _ ->
            permissionsRequested = 0
            permissionRequiredDialog = null

            viewModel.state.onNext("error")
        }
        builder.setCancelable(false)
        val alertDialog: AlertDialog = builder.create()
        permissionRequiredDialog = alertDialog
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        alertDialog.show()
    }

    /**
     * This dialog is not kept in a field, so each emission of requestLocationServices opens a new
     * one.
     */
    internal fun showLocationServicesRequired() {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_spot_server_antenna_primary_color_24dp)
        builder.setTitle(getString(R.string.teacher_spot_http_server_location_services_title))
        builder.setMessage(getString(R.string.teacher_spot_http_server_location_services_description))
        builder.setPositiveButton(getString(R.string.settings)) { _, _ ->
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
        }
        builder.setNegativeButton(getString(R.string.cancel)) { _, _ ->
        }
        builder.setCancelable(false)
        val alertDialog: AlertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        alertDialog.show()
    }

    /**
     * All views are looked up when the object is built, so it can only be created after the layout
     * is set. The topMenu cast throws if the fragment is missing or is of another type.
     */
    inner class UIObjects {
        val buttonsContainer: LinearLayout = findViewById(R.id.buttonsContainer)
        val loading: ProgressBar = findViewById(R.id.loading)
        val lottieAnimation: LottieAnimationView = findViewById(R.id.lottieAnimation)
        val retry: Button = findViewById(R.id.retry)
        val scan: Button = findViewById(R.id.scan)
        val titleTextView: TextView = findViewById(R.id.titleTextView)
        val wiFiLocalInfoText: TextView = findViewById(R.id.wiFiLocalInfoText)
        val topMenu = supportFragmentManager.findFragmentById(R.id.topMenu) as MainTopMenuFragment
    }
}
