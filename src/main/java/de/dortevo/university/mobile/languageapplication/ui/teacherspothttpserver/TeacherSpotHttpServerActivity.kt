/*
 * Runs the teacher screen that starts and stops the local server for students. Taps go to the view
 * model, and the view model's streams (running state, addresses, SSID, hotspot data, client events
 * and warnings) are drawn into the views held by `ui`. Any change to the addresses, SSID or
 * hotspot data rebuilds the student QR code through generateQrCodeForClient. While the server
 * runs, leaving the screen goes to picture-in-picture when canPipNow allows it, and otherwise
 * shows a warning dialog. triggerUserInteraction restarts a ten-minute timer that covers the
 * content with an animation at zero brightness.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.app.AppOpsManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.app.TaskStackBuilder
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.util.Rational
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.RequestPermissions
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.teachermain.TeacherMainActivity
import de.dortevo.university.mobile.languageapplication.ui.teachershareapk.TeacherShareApkActivity
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.ConnectedDevicesBottomSheet
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices.list.DeviceData
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.help.HelpBottomSheetFragment
import de.dortevo.university.mobile.languageapplication.ui.util.isWindowsSubsystemAndroid
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.util.startNavigation
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherSpotServerController
import de.dortevo.university.mobile.qrcode.BitmapUtil
import de.dortevo.university.mobile.qrcode.QrCodeUtil

import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.disposables.Disposable

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

import org.jalvavo.instancefactory.Fi

/**
 * Also serves as the callback target of HelpBottomSheetFragment, so the help sheet can hand link
 * taps back to onLinkClicked.
 */
class TeacherSpotHttpServerActivity: BaseActivity(), HelpBottomSheetFragment.HelpBottomSheetCallback {

    companion object {
        /**
         * The tags are used to show the bottom sheets and to find them again in
         * pipModeChangedSupport, which removes them when the window shrinks to picture-in-picture.
         */
        private const val helpBottomSheetTag = "helpBottomSheetTag"
        private const val connectedBottomSheetTag = "connectedBottomSheetTag"
    }

    override val viewModelClass = TeacherSpotHttpServerViewModel::class.java
    override val layoutResource = R.layout.activity_teacher_spot_http_server
    /**
     * Lazy, so the view lookup happens on first use rather than when the object is built.
     */
    override val toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }
    /**
     * The cast fails with ClassCastException if the base class supplies a controller of any other
     * type. The same holds for viewModel below.
     */
    override val toolbarController by lazy { super.toolbarController as TeacherSpotServerController }
    override val viewModel: TeacherSpotHttpServerViewModel by lazy { super.viewModel as TeacherSpotHttpServerViewModel }

    internal val ui = TeacherSpotHttpServerUi(this@TeacherSpotHttpServerActivity)

    /**
     * Last SSID received from ssidSubject. Empty means none yet; otherwise it becomes the last
     * path segment of the student QR code.
     */
    internal var lastSSID = ""
    /**
     * Comma-joined addresses from the view model. While this is empty, generateQrCodeForClient
     * hides the QR code.
     */
    internal var localIpAddresses = ""
    /**
     * Read by generateQrCodeForClient only when lastSSID is empty; null or blank adds nothing to
     * the URL.
     */
    internal var localWifiHotspotQrCodeText: String? = null
    internal var nextActivity: Class<out AppCompatActivity>? = null

    /**
     * The QR generation in flight; it is disposed before each new generation starts.
     */
    private var qrDisposable: Disposable? = null
    /**
     * Token of the newest QR request; a result is drawn only while its captured token still equals
     * this value.
     */
    internal var qrDisposableRandom = 0.0
    /**
     * Pending ten-minute screensaver timer; every call to triggerUserInteraction replaces it.
     */
    private var screensaverDisposable: Disposable? = null
    /**
     * Pending one-minute recount of connected devices; at most one exists at a time.
     */
    private var connectedDevicesLoop: Disposable? = null
    /**
     * Open Wi-Fi/IP change dialog, kept so that a second change updates it instead of stacking a
     * new one. Its dismiss listener sets this back to null.
     */
    private var changeWarningDialog: AlertDialog? = null
    /**
     * Last exit, PiP or permission dialog. It is dismissed when PiP starts and before change or
     * battery warnings appear.
     */
    private var warningDialog: AlertDialog? = null

    /**
     * Copy of the view model's running stream, read by canPipNow.
     */
    internal var isServerRunning: Boolean = false

    /**
     * Brightness recorded at each user interaction and put back when the screensaver is dismissed.
     * A negative window value means no override, so putting it back returns the screen to the
     * system brightness.
     */
    private var defaultBrightness: Float = 0.75f

    /**
     * Counts taps on the QR code and on the warning text together. It is never reset, so only the
     * fifth tap in total reveals the hotspot button.
     */
    private var hotspotClickCount = 0

    /**
     * Step in the permission flow. From 0, a request shows the wizard and moves to 1. From 1 or 2,
     * a request moves to 2 and asks directly. The wizard's allow button and step 3 set it back to
     * 0.
     */
    internal var permissionsRequested = 0
    /**
     * Set by the noConfigurationWarning stream. The warning itself waits until a non-empty SSID
     * arrives.
     */
    internal var pendingNoConfigurationWarning = false

    private var oldConfig = Configuration()

    /**
     * False until the first back press that could enter PiP. That press shows the warning; later
     * presses minimise at once. The dialog's "stay" button makes the warning appear again next
     * time.
     */
    private var pipWarningOnce: Boolean = false


    /**
     * One Rect reused for every update. The pipLayout layout listener fills it and the PiP params
     * read it, so the animation starts from that area.
     */
    private val sourceRectHint = Rect()


    /**
     * The view model receives the activity only after the base class has finished its own
     * onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.initialize(this)
    }

    /**
     * Stops the server and cancels all three timers before super.onDestroy, so no delayed callback
     * touches views of a destroyed activity. finishAffinity then also closes the activities below
     * this one that share its affinity in the task.
     */
    override fun onDestroy() {
        viewModel.destroyServer()
        screensaverDisposable?.dispose()
        connectedDevicesLoop?.dispose()
        qrDisposable?.dispose()
        super.onDestroy()
        finishAffinity()
    }

    /**
     * Three cases. If the screensaver is showing, wake the screen. If the server runs, try PiP and
     * otherwise warn before leaving. If the server is stopped, return to the teacher main screen.
     */
    private fun backButtonPressedAction() {
        if (ui.lottieAnimation.visibility == View.VISIBLE) {
            ui.lottieAnimation.visibility = View.GONE
            ui.scrollView.visibility = View.VISIBLE
            val window: Window = this@TeacherSpotHttpServerActivity.window
            val layoutParameters: WindowManager.LayoutParams = window.attributes
            // Writing the attributes back is what applies the restored brightness; changing the
            // field alone has no effect on the window.
            layoutParameters.screenBrightness = defaultBrightness
            window.attributes = layoutParameters
            triggerUserInteraction()
        } else {
            if (ui.stopServer.visibility == View.VISIBLE) {
                if (canPipNow()) {
                    // Only the first qualifying press shows the explanation. After that the screen
                    // minimises straight away.
                    if (pipWarningOnce) {
                        minimizeToPip()
                    } else {
                        pipWarningOnce = true
                        showPipWarning()
                    }
                } else {
                    showExitWarning()
                }
            } else {
                goToParentActivityAndFinish()
            }
        }
    }

    /**
     * Called when the user leaves with the home button; a running server then keeps showing in a
     * PiP window.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (canPipNow()) {
            minimizeToPip()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        oldConfig = newConfig
    }

    @Deprecated("Deprecated in Java")
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        // The framework delivers the two-argument callback below on API 26 and up, and its super
        // call leads here. This guard keeps pipModeChangedSupport to one run per change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            pipModeChangedSupport(isInPictureInPictureMode)
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        pipModeChangedSupport(isInPictureInPictureMode)
    }

    /**
     * Sets up the stopped state. The start button stays disabled and the QR card half transparent
     * for two seconds, then both become active and the hotspot QR is hidden.
     */
    override fun initializeUi() {
        toolbarController.label = getString(R.string.teacher_spot_http_server)
        toolbarController.backVisible = true
        toolbarController.languageVisible = false
        toolbarController.profileVisible = false
        toolbarController.helpVisible = true
        toolbarController.settingsVisible = false
        toolbarController.moreOptionsVisible = false

        ui.startServer.visibility = View.VISIBLE
        ui.setupSever.visibility = View.VISIBLE
        ui.stopServer.visibility = View.GONE
        ui.viewAsStudent.visibility = View.GONE
        ui.showConnectedDevices.visibility = View.GONE

        ui.startServer.isEnabled = false
        ui.qrCodeView.alpha = 0.5f
        ui.warning.text = getString(R.string.teacher_spot_http_server_start_client_enable_wireless_warning)

        triggerUserInteraction()

        // One value is emitted after a 2-second delay. The block runs once, after which
        // startServer can be tapped.
        Maybe.just(true).delay(2, TimeUnit.SECONDS)
            .subscribeUiThread(this,
                onNext = {
                    ui.startServer.isEnabled = true
                    ui.qrCodeView.alpha = 1f
                    ui.warning.text = getString(R.string.teacher_spot_http_server_start_client_warning)

                    ui.wifiHotspotQrCodeTitleTextView.text = viewModel.getQrCodeTitle()

                    ui.wifiHotspotQrCode.visibility = View.GONE
                }
            )
            .subscription()
    }

    override fun initializeListeners() {
        // throttleFirst lets through only the first "ssid" in each 500 ms window. Events at 0, 200
        // and 450 ms cause one redraw; a fourth at 600 ms causes a second.
        viewModel.state
            .filter { it == "ssid" }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this,
                onNext = {
                    updateIpList()
                    generateQrCodeForClient()
                }
            )
            .subscription()


        // This is a plain subscribe, not subscribeUiThread, so each visibility change is posted
        // with runOnUiThread.
        viewModel.state
            .filter { it == "loading" || it == "ready" || it == "error" }
            .subscribe {
                when (it) {
                    "loading" -> runOnUiThread { ui.loading.visibility = View.VISIBLE }
                    "ready" -> runOnUiThread { ui.loading.visibility = View.GONE }
                    "error" -> runOnUiThread { ui.loading.visibility = View.GONE }
                }
            }
            .subscription()

        viewModel.next
            .subscribeUiThread(this,
                onNext = {
                    startNavigation(it)
                }
            )
            .subscription()

        // Two entries with addresses A and B give "A,B". Only the text is refreshed here; the QR
        // code uses the new value the next time generateQrCodeForClient runs.
        viewModel.localIpAddresses
            .subscribeUiThread(this)
            { localIpAddresses ->
                this@TeacherSpotHttpServerActivity.localIpAddresses = localIpAddresses.joinToString(",") { it.ipAddress }
                updateIpList()
            }
            .subscription()

        // Each value switches the screen between the running layout, at full opacity, and the
        // stopped layout, dimmed to 0.5 with the QR code hidden.
        viewModel.running
            .subscribeUiThread(this)
            { value ->
                val alpha = if (value) { 1f } else { 0.5f }
                ui.ips.alpha = alpha
                ui.qrCodeView.alpha = alpha
                ui.showConnectedDevices.alpha = alpha

                isServerRunning = value

                if (value) {
                    ui.qrCodeCard.elevation =  resources.getDimension(R.dimen.cardElevation)
                    ui.startServer.visibility = View.GONE
                    ui.setupSever.visibility = View.GONE
                    ui.stopServer.visibility = View.VISIBLE
                    // The hotspot button appears with the server only when the view model reports
                    // that a local hotspot can be created. The fifth-tap listener below can also
                    // reveal it.
                    if (viewModel.canCreateLocalHotspot()) {
                        ui.createHotspot.visibility = View.VISIBLE
                    }

                    updateIpList()
                    generateQrCodeForClient()
                    triggerUserInteraction()
                } else {
                    // When stopped, the card lies flat and the address text becomes the stopped
                    // message, which updateIpList overwrites the next time it runs.
                    ui.qrCodeCard.cardElevation =  0f
                    ui.ips.text = getString(R.string.teacher_spot_http_server_stopped)
                    ui.qrCodeView.visibility = View.GONE
                    ui.showConnectedDevices.text = getString(R.string.teacher_spot_not_connected_devices)
                    ui.startServer.visibility = View.VISIBLE
                    ui.setupSever.visibility = View.VISIBLE
                    ui.stopServer.visibility = View.GONE
                    ui.createHotspot.visibility = View.GONE
                }
            }
            .subscription()

        // A running server also shows the student-view and connected-devices buttons.
        viewModel.running
            .subscribe(ServerRunningConsumer<Boolean>(WeakReference(this), this))
            .subscription()

        // Picks the next step of the permission flow from permissionsRequested. A count above 2
        // opens the app details settings page instead of asking.
        viewModel.requestPermissions
            .subscribeUiThread(this)
            {
                // On this path the direct dialog is shown and the system request is also made at
                // once; the dialog's allow button can ask again.
                if (permissionsRequested == 1 || permissionsRequested == 2) {
                    permissionsRequested = 2
                    showRequiredPermissionsDirect(it)
                    requestPermissions(
                        it.permissions,
                        it.requestCode
                    )
                } else {
                    if (permissionsRequested > 2) {
                        startActivityForResult(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", packageName, null)
                            ),
                            0
                        )
                    } else {
                        permissionsRequested++
                        showRequiredPermissionsWizard()
                    }
                }
            }
            .subscription()

        viewModel.locationServicesStatus
            .subscribeUiThread(this)
            {
                // Location services on: the server starts. Off: a dialog points the user to the
                // location settings.
                if (it) {
                    viewModel.startServer()
                    triggerUserInteraction()
                } else {
                    showLocationServicesRequired()
                    triggerUserInteraction()
                }
            }
            .subscription()

        viewModel.ssidSubject
            .subscribeUiThread(this)
            { ssid ->
                lastSSID = ssid
                updateIpList()
                generateQrCodeForClient()
                // Shown at most once per pending flag. It needs a non-empty SSID and
                // viewModel.hasLocalpod() to be false; the flag is cleared after showing.
                if (pendingNoConfigurationWarning && lastSSID.isNotEmpty() && lastSSID != "" && !viewModel.hasLocalpod()) {
                    showNoConfigurationWarning()
                    pendingNoConfigurationWarning = false
                }
            }
            .subscription()

        // Wi-Fi and IP changes share showQRChangeWarning, which reuses an open change dialog
        // instead of stacking a second one.
        viewModel.wifiChangeWarning
            .subscribeUiThread(this)
            {
                showQRChangeWarning(
                    getString(R.string.teacher_spot_http_server_wifi_change),
                    getString(R.string.teacher_spot_http_server_wifi_change_description, it)
                )
                triggerUserInteraction()
            }
            .subscription()

        viewModel.ipsChangeWarning
            .subscribeUiThread(this)
            {
                showQRChangeWarning(
                    getString(R.string.teacher_spot_http_server_ips_change),
                    getString(R.string.teacher_spot_http_server_ips_change_description)
                )
                triggerUserInteraction()
            }
            .subscription()

        viewModel.batteryWarning
            .subscribeUiThread(this)
            {
                showBatteryWarning()
                triggerUserInteraction()
            }
            .subscription()

        viewModel.hotspot
            .subscribeUiThread(this)
            {
                // While a hotspot is active its QR image is hidden; when none is active it is
                // shown.
                ui.wifiHotspotQrCode.visibility = if (it) View.GONE else View.VISIBLE
                triggerUserInteraction()
            }
            .subscription()

        viewModel.noConfigurationWarning
            .subscribeUiThread(this)
            {
                pendingNoConfigurationWarning = it
            }
            .subscription()

        viewModel.classroomName
            .subscribeUiThread(this)
            {
                ui.classroomNameTextView.text = it
            }
            .subscription()

        viewModel.localWifiHotspotQrCode
            .subscribeUiThread(this)
            {
                ui.wifiHotspotQrCode.setImageBitmap(it)
                updateIpList()
                generateQrCodeForClient()
            }
            .subscription()

        viewModel.localWifiHotspotOffline
            .subscribeUiThread(this)
            {
                ui.wifiHotspotQrCodeTitleTextView.text = viewModel.getQrCodeTitle()
                triggerUserInteraction()
            }
            .subscription()

        viewModel.localHotspotButtonText
            .subscribeUiThread(this)
            {
                ui.createHotspot.text = it.message
                triggerUserInteraction()
            }
            .subscription()

        viewModel.localWifiHotspotCredentials
            .subscribeUiThread(this)
            {
                // Null or empty credentials hide the text view and clear its text.
                ui.wifiHotspotCredentials.visibility = if (it.isNullOrEmpty()) View.GONE else View.VISIBLE
                ui.wifiHotspotCredentials.text = if (it.isNullOrEmpty()) null else it
                triggerUserInteraction()
            }
            .subscription()

        // The same "ssid;password" goes into the students' QR code, which joins them to the hotspot.
        viewModel.localWifiHotspotCredentials
            .subscribe(LocalQrCodeTextUiConsumer(WeakReference(this), this))
            .subscription()

        // Each event list recomputes the device count. Errors are swallowed, so a failing stream
        // only stops further updates.
        viewModel.spotClientEvents
            .subscribeUiThread(this,
                onNext = {
                    runOnUiThread {
                        setConnectedDevicesCount(it)
                    }
                },
                onError = { _ -> }
            )
            .subscription()

        // sample emits at most one size per second, the latest in each window. Several files
        // received within one second therefore give a single toast.
        viewModel.transmittedFileSizePublisher
            .sample(1, TimeUnit.SECONDS)
            .subscribeUiThread(this)
            { size ->
                Toast.makeText(this, "\uD83D\uDCE5 Arquivo recebido: ${android.text.format.Formatter.formatFileSize(this, size)}", Toast.LENGTH_LONG).show()
            }
            .subscription()


        // Does nothing until location permissions are granted. The same operateServer call is also
        // how proceedStopServer stops the server.
        ui.startServer.setOnClickListener {
            if (viewModel.checkLocationPermissions()) {
                ui.qrCodeView.alpha = 1f
                viewModel.operateServer()
                triggerUserInteraction()
                // Warns about the PiP permission only on devices that support PiP at all.
                if (supportsPip() && !hasPipPermission()) {
                    showNoPipPermissionWarning()
                }
            }
        }

        ui.setupSever.setOnClickListener {
            viewModel.spotHttpServerConfiguration()
        }

        ui.stopServer.setOnClickListener {
            confirmStopServer()
        }

        ui.showConnectedDevices.setOnClickListener {
            val sheet = ConnectedDevicesBottomSheet()
            sheet.show(supportFragmentManager, connectedBottomSheetTag)
        }

        // Opens the student home screen in a cleared task and shrinks this screen to PiP, so the
        // server keeps running in view. Without PiP the exit warning is shown instead.
        ui.viewAsStudent.setOnClickListener {
            if (canPipNow()) {
                viewModel.normalUserMode()
                val intent = Intent(this, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                minimizeToPip()
            } else {
                showExitWarning()
            }
        }

        // Same decisions as the system back button, except that the screensaver branch is absent.
        toolbarController.backListener = {
            if (ui.stopServer.visibility == View.VISIBLE) {
                if (canPipNow()) {
                    if (pipWarningOnce) {
                        minimizeToPip()
                    } else {
                        pipWarningOnce = true
                        showPipWarning()
                    }
                } else {
                    showExitWarning()
                }
            } else {
                goToParentActivityAndFinish()
            }
            triggerUserInteraction()
        }

        toolbarController.settingButtonListener = {
            serverSettingsButtonClicked()
        }

        toolbarController.helpButtonListener = {
            val sheet = HelpBottomSheetFragment()
            sheet.show(supportFragmentManager, helpBottomSheetTag)
        }

        // Tapping the screensaver animation wakes the screen the same way the back button does.
        ui.lottieAnimation.setOnClickListener {
            ui.scrollView.visibility = View.VISIBLE
            ui.lottieAnimation.visibility = View.GONE
            val window: Window = window
            val layoutParameters: WindowManager.LayoutParams = window.attributes
            layoutParameters.screenBrightness = defaultBrightness
            window.attributes = layoutParameters
            triggerUserInteraction()
        }

        // Runs only when the bounds really change. The guideline moves to the new bottom, the
        // title width becomes the layout width minus two double paddings, and the two logo views
        // shrink when the window is at most min_pip_width wide.
        ui.pipLayout.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) {

                val set = ConstraintSet()
                set.clone(ui.pipLayout)
                set.setGuidelineBegin(ui.pipGuide.id, bottom)
                set.constrainWidth(
                    ui.pipTitleTextView.id,
                    ui.pipLayout.width - resources.getDimensionPixelSize(R.dimen.double_padding) * 2
                )

                if (ui.pipLayout.width <= resources.getDimensionPixelSize(R.dimen.min_pip_width)) {
                    set.constrainWidth(
                        ui.dortevo.id,
                        resources.getDimensionPixelSize(R.dimen.pip_logo_width_xs)
                    )
                    set.constrainWidth(
                        ui.unicef.id,
                        resources.getDimensionPixelSize(R.dimen.pip_logo_width_xs)
                    )
                } else {
                    set.constrainWidth(
                        ui.dortevo.id,
                        resources.getDimensionPixelSize(R.dimen.pip_logo_width)
                    )
                    set.constrainWidth(
                        ui.unicef.id,
                        resources.getDimensionPixelSize(R.dimen.pip_logo_width)
                    )
                }

                set.applyTo(ui.pipLayout)

                // Posted so the re-layout happens after the new constraints apply. Selection is
                // what lets a TextView that uses marquee ellipsizing scroll.
                ui.pipTitleTextView.post {
                    ui.pipTitleTextView.requestLayout()
                    ui.pipTitleTextView.isSelected = true
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The rect is refreshed on every change, so the params always point at where
                    // the layout currently sits on screen.
                    ui.pipLayout.getGlobalVisibleRect(sourceRectHint)

                    val builder = PictureInPictureParams.Builder()

                    builder.setSourceRectHint(sourceRectHint)

                    setPictureInPictureParams(builder.build())
                }
            }
        }

        ui.qrCodeView.setOnClickListener {
            if (++hotspotClickCount == 5) {
                // API above 26, i.e. 27 and up; the same bound guards the hotspot button's tap.
                if (Build.VERSION.SDK_INT > 26) {
                    ui.createHotspot.visibility = View.VISIBLE
                }
            }
        }

        ui.warning.setOnClickListener {
            if (++hotspotClickCount == 5) {
                if (Build.VERSION.SDK_INT > 26) {
                    ui.createHotspot.visibility = View.VISIBLE
                }
            }
        }

        ui.createHotspot.setOnClickListener {
            if (Build.VERSION.SDK_INT > 26) {
                viewModel.operateWifiHotspot()
            }
        }

        // The hotspot QR becomes visible first. The scroll is posted so that its y position is
        // read after the view has been laid out.
        ui.createHotspot.setOnLongClickListener {
            ui.wifiHotspotQrCode.visibility = View.VISIBLE
            ui.wifiHotspotQrCode.post {
                ui.scrollView.smoothScrollTo(0, ui.wifiHotspotQrCode.y.toInt())
            }
            true
        }

        // Enabled from the start, so every system back press goes through backButtonPressedAction
        // instead of finishing the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(
            true
        ) {
            override fun handleOnBackPressed() {
                backButtonPressedAction()
            }
        })
    }

    /**
     * While the server runs, a warning is posted to the top message stream instead of opening the
     * configuration.
     */
    private fun serverSettingsButtonClicked() {
        if (ui.stopServer.visibility == View.VISIBLE) {
            viewModel.messages.top.warning.onNext(ParameterizedMessage(R.string.teacher_spot_server_configuration_change_warning))
        } else {
            viewModel.spotHttpServerConfiguration()
        }
        triggerUserInteraction()
    }

    /**
     * With the server running and PiP possible, the screen minimises and the share screen opens
     * above the teacher main screen. Without PiP, a dialog offers to stop the server first. With
     * the server stopped, sharing starts directly.
     */
    override fun onLinkClicked() {
        if (ui.stopServer.visibility == View.VISIBLE) {
            if (canPipNow()) {
                minimizeToPip()
                startShareActivityOnTopOfTeacherMainActivity()
            } else {
                showExitWarningShareApk()
            }
        } else {
            viewModel.shareApk()
        }
    }

    /**
     * Asks before stopping. Only the approve button calls proceedStopServer; cancel and outside
     * taps leave the server running.
     */
    private fun confirmStopServer() {
        val builder = AlertDialog.Builder(this@TeacherSpotHttpServerActivity)
        val view = layoutInflater.inflate(R.layout.dialog_confirm_stop_server, null)
        builder.setView(view)
        val cancelButton: Button = view.findViewById(R.id.cancelButton)
        val approveButton: Button = view.findViewById(R.id.approveButton)
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
        cancelButton.setOnClickListener {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
        approveButton.setOnClickListener {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
            proceedStopServer()
        }

    }

    /**
     * Dims the QR code at once, before the running stream reports the new state.
     */
    private fun proceedStopServer() {
        ui.qrCodeView.alpha = 0.5f
        viewModel.operateServer()
        triggerUserInteraction()
    }

    /**
     * Entering PiP shows the compact layout, cancels the screensaver and drops the warning dialog
     * and both bottom sheets. Leaving PiP hides the compact layout.
     */
    private fun pipModeChangedSupport(isInPipMode: Boolean) {
        if (isInPipMode) {
            ui.pipLayout.visibility = View.VISIBLE
            ui.pipTitleTextView.isSelected = true
            screensaverDisposable?.dispose()
            warningDialog?.dismiss()
            supportFragmentManager.findFragmentByTag(helpBottomSheetTag)?.let {
                // commitNowAllowingStateLoss is used because the activity's state may already be
                // saved when PiP starts; a normal commit could then throw.
                supportFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
            }
            supportFragmentManager.findFragmentByTag(connectedBottomSheetTag)?.let {
                supportFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
            }
        } else {
            ui.pipLayout.visibility = View.GONE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Turns off automatic PiP again on API 31 and up; minimizeToPip turns it back on
                // next time.
                setPictureInPictureParams(
                    PictureInPictureParams.Builder()
                        .setAutoEnterEnabled(false)
                        .setSeamlessResizeEnabled(false)
                        .build()
                )
            }
            // When the PiP window is closed instead of expanded, the activity is left stopped in
            // CREATED, so the whole task is finished and removed.
            if (lifecycle.currentState == Lifecycle.State.CREATED) {
                finishAndRemoveTask()
            }
        }
    }


    /**
     * False whenever isWindowsSubsystemAndroid reports true; otherwise the system feature flag
     * decides.
     */
    private fun supportsPip(): Boolean {
        return if (isWindowsSubsystemAndroid().not()) {
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        } else {
            false
        }
    }

    /**
     * Reads the PiP app-op: unsafeCheckOpNoThrow from API 29, checkOpNoThrow on 26 to 28, and
     * always false below 26.
     */
    private fun hasPipPermission(): Boolean {
        val appOps = getSystemService(APP_OPS_SERVICE) as AppOpsManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                Process.myUid(),
                packageName
            ) == AppOpsManager.MODE_ALLOWED
        } else Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
            Process.myUid(),
            packageName
        ) == AppOpsManager.MODE_ALLOWED
    }

    internal fun isInPipMode(): Boolean {
        return isInPictureInPictureMode
    }

    /**
     * All four checks must pass: the server runs, PiP is supported, the window is not already in
     * PiP, and the app-op allows it.
     */
    private fun canPipNow(): Boolean {
        return (isServerRunning &&
                supportsPip() &&
                isInPipMode().not() &&
                hasPipPermission())
    }

    /**
     * Requests a 16:9 window with one action that brings this activity back to the front through
     * an immutable PendingIntent.
     */
    private fun minimizeToPip() {
        val builder = PictureInPictureParams.Builder()
        val aspectRatio = Rational(16, 9)
        builder.setAspectRatio(aspectRatio)

        val icon = RemoteAction(Icon.createWithResource(
            this,
            R.drawable.ic_square_pip2),
            getString(R.string.open),
            getString(R.string.open),
            PendingIntent.getActivity(
                this,
                12,
                Intent(this, javaClass)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_IMMUTABLE
            )
        )

        builder.setActions(listOf(icon))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setSourceRectHint(sourceRectHint)
            // With auto-enter on API 31 and up, later exits can enter PiP without another call
            // here; pipModeChangedSupport turns it off on leaving.
            builder.setAutoEnterEnabled(true)
            enterPictureInPictureMode(builder.build())
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setSourceRectHint(sourceRectHint)
            enterPictureInPictureMode(builder.build())
        } else {
            // Before API 26 the no-argument call is used, and the params built above are not
            // passed to it.
            @Suppress("DEPRECATION")
            enterPictureInPictureMode()
        }
    }

    internal fun updateIpList() {
        // The joined addresses fill the placeholder in the string resource; an empty value leaves
        // it blank.
        ui.ips.text = String.format(getString(R.string.teacher_spot_http_server_start_client_ip_list), localIpAddresses)
    }

    /**
     * Rebuilds the student QR code from localIpAddresses plus either lastSSID or the hotspot text.
     */
    internal fun generateQrCodeForClient() {
        if (qrDisposable != null) {
            qrDisposable?.dispose()
            qrDisposable = null
        }

        // A fresh token per call. Even if a disposed generation still delivers, its captured token
        // no longer matches and it cannot draw over a newer code.
        qrDisposableRandom = Math.random()
        // With addresses "A,B": SSID "Net" gives the prefix plus "A,B/Net". An empty SSID with
        // hotspot text "S;P" gives the prefix plus "A,B//S;P". Both empty gives the prefix plus
        // "A,B".
        if (localIpAddresses.isNotEmpty()) {
            // the SSID segment is left empty when only the hotspot text is present
            val clientListenUrl: String = "https://spot.example/client/" + localIpAddresses +
                (lastSSID.takeIf { it.isNotEmpty() }?.let { "/$it" } ?: run {
                    var _params = ""
                    if (!localWifiHotspotQrCodeText.isNullOrBlank()) {
                        _params += "/"
                    }
                    if (!localWifiHotspotQrCodeText.isNullOrBlank()) {
                        _params += "/" + localWifiHotspotQrCodeText
                    }
                    _params
                })

            val logo = BitmapUtil.getBitmapFromVectorDrawable(this, R.drawable.shape_rounded_3_white, 0)
            logo.config?.let { logo.copy(it, true) }

            val currentRandon = qrDisposableRandom
            // The bitmap is drawn only if no newer request started meanwhile. Errors are ignored,
            // leaving the previous image.
            qrDisposable = QrCodeUtil.generateQrCode(clientListenUrl, logo, "high", 0)
                .subscribeUiThread(this,
                    onNext = {
                        if (currentRandon == qrDisposableRandom) {
                            ui.qrCodeView.visibility = View.VISIBLE
                            ui.qrCodeView.setQrCodeBitmap(
                                it)
                        }
                    },
                    onError = { }
                )
        } else {
            // No address yet means there is no usable URL, so the QR view is hidden.
            ui.qrCodeView.visibility = View.GONE
        }
    }

    /**
     * Explains the request in a dialog that cannot be dismissed by tapping outside. Allow asks the
     * system through ActivityCompat with the same permissions and request code.
     */
    internal fun showRequiredPermissionsDirect(request: RequestPermissions) {
        val layout =
            layoutInflater.inflate(R.layout.dialog_location_permissions, null)
        val allowBtn = layout.findViewById<Button>(R.id.allowBtn)
        val cancelBtn = layout.findViewById<Button>(R.id.cancelBtn)
        val builder = AlertDialog.Builder(this)
        builder.setView(layout)
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        allowBtn.setOnClickListener {
            ActivityCompat.requestPermissions(
                this@TeacherSpotHttpServerActivity,
                request.permissions,
                request.requestCode
            )
            dialog.dismiss()
        }
        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Offered on the first request. Allow sets the counter back to 0 and starts the three-step
     * guide; cancel keeps the count at 1.
     */
    internal fun showRequiredPermissionsWizard() {
        val builder = AlertDialog.Builder(this@TeacherSpotHttpServerActivity)
        val layout = layoutInflater.inflate(R.layout.dialog_location_permissions, null)
        val allowBtn = layout.findViewById<Button>(R.id.allowBtn)
        val cancelBtn = layout.findViewById<Button>(R.id.cancelBtn)
        allowBtn.text = getString(R.string.show_me_how)
        builder.setView(layout)
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        allowBtn.setOnClickListener {
            permissionsRequested = 0
            showMeHowStep1Dialog()
            dialog.dismiss()
        }
        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * First of three chained dialogs. Each allow opens the next step before dismissing itself, and
     * cancel ends the guide.
     */
    private fun showMeHowStep1Dialog() {
        val layout =
            layoutInflater.inflate(R.layout.dialog_show_how_to_step_1, null)
        val allowBtn = layout.findViewById<Button>(R.id.allowBtn)
        val cancelBtn = layout.findViewById<Button>(R.id.cancelBtn)

        val builder = AlertDialog.Builder(this@TeacherSpotHttpServerActivity)
        builder.setView(layout)
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        allowBtn.setOnClickListener {
            showMeHowStep2Dialog()
            dialog.dismiss()
        }
        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun showMeHowStep2Dialog() {
        val layout =
            layoutInflater.inflate(R.layout.dialog_show_how_to_step_2, null)
        val allowBtn = layout.findViewById<Button>(R.id.allowBtn)
        val cancelBtn = layout.findViewById<Button>(R.id.cancelBtn)

        val builder = AlertDialog.Builder(this@TeacherSpotHttpServerActivity)
        builder.setView(layout)
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        allowBtn.setOnClickListener {
            showMeHowStep3Dialog()
            dialog.dismiss()
        }
        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Last step: opens this app's details settings page and sets the counter back to 0.
     */
    private fun showMeHowStep3Dialog() {
        val layout =
            layoutInflater.inflate(R.layout.dialog_show_how_to_step_3, null)
        val allowBtn = layout.findViewById<Button>(R.id.allowBtn)
        val cancelBtn = layout.findViewById<Button>(R.id.cancelBtn)

        val builder = AlertDialog.Builder(this@TeacherSpotHttpServerActivity)
        builder.setView(layout)
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        allowBtn.setOnClickListener {
            permissionsRequested = 0
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
            dialog.dismiss()
        }
        cancelBtn.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Not cancellable, so the user must pick settings or cancel. Cancel does nothing more, and the
     * server stays off.
     */
    internal fun showLocationServicesRequired() {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_spot_server_antenna_primary_color_24dp)
        builder.setTitle(getString(R.string.teacher_spot_http_server_location_services_title))
        builder.setMessage(getString(R.string.teacher_spot_http_server_location_services_description))
        builder.setPositiveButton(getString(R.string.settings)) { _, _ ->
            startActivity(
                Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS
                )
            )
        }
        builder.setNegativeButton(getString(R.string.cancel)) { _, _ -> }
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    internal fun showBatteryWarning() {
        // An open exit or PiP dialog is dismissed first so it does not sit behind this one.
        if (warningDialog?.let { warningDialog != null && it.isShowing } == true) {
            warningDialog?.dismiss()
        }
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_battery_alert_24)
        builder.setTitle(getString(R.string.teacher_spot_http_server_battery_warning))
        builder.setMessage(getString(R.string.teacher_spot_http_server_battery_warning_description))
        builder.setPositiveButton(getString(R.string.confirm_ok)) { _, _ -> }
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * Reuses an open change dialog. With the IP title shown, an IP warning changes nothing and a
     * Wi-Fi warning replaces only the message. With the Wi-Fi title shown, a Wi-Fi warning changes
     * nothing and an IP warning replaces only the title.
     */
    internal fun showQRChangeWarning(title: String, description: String) {
        if (warningDialog?.let { warningDialog != null && it.isShowing } == true) {
            warningDialog?.dismiss()
        }
        if (changeWarningDialog?.let { changeWarningDialog != null && it.isShowing } == true) {
            val changeTitle: TextView? = changeWarningDialog?.findViewById(android.R.id.title)
            val changeMessage: TextView? = changeWarningDialog?.findViewById(android.R.id.message)
            if (changeTitle != null && changeMessage != null) {
                if (changeTitle.text == getString(R.string.teacher_spot_http_server_ips_change)) {
                    if (changeTitle.text == title) {
                        return
                    } else {
                        changeMessage.text = description
                        return
                    }
                } else if (changeTitle.text == getString(R.string.teacher_spot_http_server_wifi_change)) {
                    if (changeTitle.text == title) {
                        return
                    } else {
                        changeTitle.text = title
                        return
                    }
                }
            }
        } else {
            // The dialog is not cancellable, so only the OK button closes it and fires the dismiss
            // listener.
            val builder = AlertDialog.Builder(this)
            builder.setIcon(R.drawable.ic_alert_orange_24dp)
            builder.setTitle(title)
            builder.setMessage(description)
            builder.setPositiveButton(getString(R.string.confirm_ok)) { _, _ -> }
            builder.setCancelable(false)
            builder.setOnDismissListener { changeWarningDialog = null }
            changeWarningDialog = builder.create()
            changeWarningDialog?.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
            changeWarningDialog?.show()
        }
    }

    /**
     * Stored in warningDialog so entering PiP can close it. "Go back" runs goBackAction when one
     * is given, otherwise returns to the teacher main screen; "stay" does nothing.
     */
    private fun showExitWarning(goBackAction: (() -> Unit)? = null) {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.teacher_spot_http_server_exit_warning))
        builder.setMessage(getString(R.string.teacher_spot_http_server_exit_warning_description))
        builder.setNegativeButton(getString(R.string.go_back)) { _, _ ->
            if (goBackAction != null) {
                goBackAction()
            } else {
                goToParentActivityAndFinish()
            }
        }
        builder.setPositiveButton(getString(R.string.stay)) { _, _ -> }
        builder.setCancelable(true)
        warningDialog = builder.create()
        warningDialog?.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        warningDialog?.show()
    }

    /**
     * "Continue" stops the server before sharing starts, since sharing cannot keep the server in a
     * PiP window here.
     */
    private fun showExitWarningShareApk() {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.teacher_spot_http_server_exit_warning))
        builder.setMessage(getString(R.string.teacher_spot_http_server_exit_warning_share_apk_description))
        builder.setNegativeButton(getString(R.string.continue_string)) { _, _ ->
            proceedStopServer()
            viewModel.shareApk()
        }
        builder.setPositiveButton(getString(R.string.stay)) { _, _ -> }
        builder.setCancelable(true)
        warningDialog = builder.create()
        warningDialog?.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        warningDialog?.show()
    }

    /**
     * Three choices: go back and leave, stay (which makes the warning appear again next time), or
     * minimise to PiP and then run goBackAction if one is given.
     */
    private fun showPipWarning(goBackAction: (() -> Unit)? = null) {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.teacher_spot_http_server_exit_minimize))
        builder.setMessage(getString(R.string.teacher_spot_http_server_exit_minimize_description))
        builder.setNegativeButton(getString(R.string.go_back)) { _, _ ->
            if (goBackAction != null) {
                goBackAction()
            } else {
                goToParentActivityAndFinish()
            }
        }
        builder.setNeutralButton(getString(R.string.stay)) { _, _ ->
            pipWarningOnce = false
        }
        builder.setPositiveButton(getString(R.string.teacher_spot_http_server_minimize)) { _, _ ->
            minimizeToPip()
            if (goBackAction != null) {
                goBackAction()
            }
        }
        builder.setCancelable(true)
        warningDialog = builder.create()
        warningDialog?.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        warningDialog?.show()
    }

    private fun showNoPipPermissionWarning() {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.teacher_spot_http_server_pip_permission))
        builder.setMessage(getString(R.string.teacher_spot_http_server_pip_permission_description))
        builder.setNegativeButton(getString(R.string.cancel)) { _, _ -> }
        // Opens the system PiP settings page for this package by its action string.
        builder.setPositiveButton(getString(R.string.grant_permission)) { _, _ ->
            startActivityForResult(
                Intent(
                    "android.settings.PICTURE_IN_PICTURE_SETTINGS",
                    Uri.parse("package:$packageName")
                ),
                0
            )
        }
        builder.setCancelable(true)
        warningDialog = builder.create()
        warningDialog?.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        warningDialog?.show()
    }

    /**
     * The create button opens the server configuration, the same as the setup button.
     */
    private fun showNoConfigurationWarning() {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.teacher_spot_http_server_no_configuration))
        builder.setMessage(getString(R.string.teacher_spot_http_server_no_configuration_description))
        builder.setNegativeButton(getString(R.string.cancel)) { _, _ -> }
        builder.setPositiveButton(getString(R.string.teacher_spot_http_server_no_configuration_create)) { _, _ ->
            viewModel.spotHttpServerConfiguration()
        }
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * Records the current brightness and restarts the ten-minute timer. When it fires, the content
     * is hidden, the animation shown and the brightness set to 0 on the attributes read at call
     * time.
     */
    private fun triggerUserInteraction() {
        val attr: WindowManager.LayoutParams = window.attributes
        defaultBrightness = attr.screenBrightness
        screensaverDisposable?.dispose()
        screensaverDisposable = Maybe.just(true)
            .delay(10, TimeUnit.MINUTES)
            .subscribeUiThread(this,
                onNext = {
                    ui.scrollView.visibility = View.GONE
                    ui.lottieAnimation.visibility = View.VISIBLE
                    attr.screenBrightness = 0f
                    window.attributes = attr
                }
            )
    }

    /**
     * Opens the teacher main screen in a cleared task, then finishAffinity closes this activity
     * and those below it that share its affinity.
     */
    private fun goToParentActivityAndFinish() {
        val intent = Intent(this, TeacherMainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finishAffinity()
    }


    /**
     * Counts the distinct client IPs whose latest event still counts as connected, shows the
     * count, and schedules the same count again one minute later so devices age out without new
     * events.
     */
    internal fun setConnectedDevicesCount(eventList: List<ClientEvent>) {
        // Reversing the list makes distinctBy keep the entry nearest the end for each IP. For
        // [x@1, y@2, z@1] it keeps z and y.
        eventList.toList().reversed().filter {
            // Entries whose ip is blank are dropped. An exception while reading an entry is logged
            // and that entry is dropped, not rethrown.
            try {
                !it.ip.isNullOrBlank()
            } catch (e: Exception) {
                Fi.get(CrashlyticsManager::class.java).logException(e, "setConnectedDevicesCount:: value: $it")
                false
            }
        }.distinctBy {
            it.ip
        }.count {
            DeviceData.isStillConnected(it.date)
        }.also {
            ui.showConnectedDevices.text = String.format(getString(R.string.teacher_spot_connected_devices), it)
            // The previous recount is cancelled, so only the newest list is re-evaluated after the
            // minute.
            connectedDevicesLoop?.dispose()
            connectedDevicesLoop = Maybe.just(eventList).delay(1, TimeUnit.MINUTES)
                .subscribeUiThread(this,
                    onNext = { value ->
                        runOnUiThread {
                            setConnectedDevicesCount(value)
                        }
                    }
                )
        }
    }

    /**
     * Builds a back stack of the teacher main screen, together with any parent chain declared for
     * it, with the share screen on top. Back from sharing therefore lands on the main screen.
     */
    private fun startShareActivityOnTopOfTeacherMainActivity() {
        val shareActivityIntent = Intent(this@TeacherSpotHttpServerActivity, TeacherShareApkActivity::class.java)
        shareActivityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        TaskStackBuilder.create(this@TeacherSpotHttpServerActivity)
            .addNextIntentWithParentStack(Intent(this@TeacherSpotHttpServerActivity, TeacherMainActivity::class.java))
            .addNextIntent(shareActivityIntent)
            .startActivities()
    }

}
