/*
 * Runs one mesh sync session with MeshViewModel, acting as either server or client. onCreate picks
 * the role, whether to hide the header, and a numeric key, taking them from a deep link or from
 * intent extras. It passes the key to the view model before initializing it. The listeners turn
 * the view model's state strings, transfer events, info records and countdown into progress bars,
 * a status log, a QR code and dialogs, all held in MeshUi. The session ends through complete(),
 * which is reached from the "complete" state, from the autostop countdown or from Back. The ringer
 * mode and system and notification volumes are captured in a lazy snapshot, and onDestroy writes
 * that snapshot back after the audio checkbox has raised them.
 */
package de.dortevo.university.mobile.languageapplication.ui.mesh

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.tools.Assets
import de.dortevo.university.mobile.languageapplication.mesh.info.Connection
import de.dortevo.university.mobile.languageapplication.mesh.info.Content
import de.dortevo.university.mobile.languageapplication.protokol.event.CommandMessageReceived
import de.dortevo.university.mobile.languageapplication.protokol.event.CommandMessageSent
import de.dortevo.university.mobile.languageapplication.protokol.event.Connected
import de.dortevo.university.mobile.languageapplication.protokol.event.Disconnected
import de.dortevo.university.mobile.languageapplication.protokol.event.ReceiveFileProgress
import de.dortevo.university.mobile.languageapplication.protokol.event.SendFileProgress
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.AudioVolumeInfo
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import de.dortevo.university.mobile.qrcode.BitmapUtil
import de.dortevo.university.mobile.qrcode.QrCodeUtil
import java.util.concurrent.TimeUnit

/**
 * Screen text is also built from concatenated and formatted strings, which this lint suppression
 * covers.
 */
@SuppressLint("SetTextI18n")
class MeshActivity : BaseActivity() {

    private val audioManager: AudioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    /**
     * Main-thread handler used only for the autostop countdown. onDestroy clears its queue, so a
     * pending tick cannot call complete() after teardown starts.
     */
    private val autostopLooper: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Snapshot of the ringer mode and the system and notification volumes, taken on first access
     * and never refreshed. Unchecking the audio box and onDestroy both restore exactly these
     * values. If nothing reads it before onDestroy, the snapshot is taken there and restores the
     * current values.
     */
    private val audioVolumeInfo: AudioVolumeInfo by lazy { AudioVolumeInfo(audioManager.ringerMode, audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM), audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)) }

    override val viewModelClass: Class<MeshViewModel> = MeshViewModel::class.java
    /**
     * Narrows the base class's view model to this screen's type.
     */
    override val viewModel: MeshViewModel by lazy { super.viewModel as MeshViewModel }
    override val layoutResource: Int = R.layout.activity_mesh
    override val toolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }
    override val toolbarController: TeacherMainController by lazy { super.toolbarController as TeacherMainController }

    /**
     * Created during field initialization, before any layout exists, so its views must be resolved
     * lazily.
     */
    private val ui = MeshUi(this)

    /**
     * Filled from viewModel.next. complete() reads it for a deep-linked client, and reading it
     * before the view model has emitted throws because it is lateinit.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>

    /**
     * Seconds left in the autostop countdown. The runnable posted from the autostopIn subscription
     * decrements it.
     */
    private var autostopIn: Int = 0
    /**
     * Counts consecutive permission denials and is reset to 0 once all permissions are granted.
     */
    private var permissionsRequested: Int = 0
    /**
     * Key handed to setAutoWhitelistKey and embedded in the client QR code. It is 0 when nothing
     * was supplied or parsed, and it is overwritten whenever viewModel.random emits.
     */
    private var random: Int = 0
    /**
     * Compared against the literals "server" and "client" throughout. An extra holding anything
     * else takes the non-server path in most branches.
     */
    private var role: String = ""
    /**
     * True for deep-link launches or when the hideHeader extra is set. It hides the toolbar, and
     * for a client it makes complete() redirect instead of finish.
     */
    private var hideHeader: Boolean = false
    private var thumbnailBitmap: Bitmap? = null
    /**
     * False while a finger is down on the status scroll view, so new log lines do not jump the
     * view to the bottom during manual scrolling.
     */
    private var autoScrollStatus: Boolean = true
    /**
     * The open offer-to-flush dialog, kept so later sync states and onDestroy can dismiss it.
     */
    private var offerAutoFlushDialog: AlertDialog? = null

    /**
     * Every branch assigns role, hideHeader and random before super.onCreate, so anything the base
     * class runs during creation already sees them. Each branch then sets the whitelist key before
     * calling initialize(role).
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        when {
            // A matching host with a path exactly equal to the server path makes this device the
            // server.
            intent?.data?.host == getString(R.string.mesh_activity_host_name) && intent?.data?.path == getString(R.string.mesh_activity_server_path_prefix) -> {
                role = "server"
                hideHeader = true
                super.onCreate(savedInstanceState)
                viewModel.setAutoWhitelistKey(random)
                viewModel.initialize(role)
            }
            // A matching host with a path that only starts with the client prefix makes this
            // device a client, and the rest of the path carries the key.
            intent?.data?.host == getString(R.string.mesh_activity_host_name) && intent?.data?.path?.startsWith(getString(R.string.mesh_activity_client_path_prefix)) == true -> {
                role = "client"
                hideHeader = true
                // Strips the prefix and parses the remainder. A remainder of 4711 yields 4711,
                // while an empty or non-numeric remainder yields 0.
                random = intent?.data?.path?.replace(getString(R.string.mesh_activity_client_path_prefix), "")?.toIntOrNull() ?: 0
                super.onCreate(savedInstanceState)
                viewModel.setAutoWhitelistKey(random)
                viewModel.initialize(role)
            }
            else -> {
                // Any other launch reads all three values from extras. A missing role leaves an
                // empty string.
                role = intent.getStringExtra("role") ?: ""
                hideHeader = intent.getBooleanExtra("hideHeader", false)
                // The key arrives as a string extra, and a missing or non-numeric value becomes 0.
                random = (intent.getStringExtra("random") ?: "").toIntOrNull() ?: 0
                super.onCreate(savedInstanceState)
                viewModel.setAutoWhitelistKey(random)
                viewModel.initialize(role)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The animation is shown only for a client whose window has lost focus, for example to a
        // dialog. A server never shows it.
        ui.lottieAnimation.visibility = if (hasFocus || role != "client") {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        ui.lottieAnimation.visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        // Same rule as onWindowFocusChanged: a paused client shows the animation, and onResume
        // hides it again.
        ui.lottieAnimation.visibility = if (role == "client") {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun onDestroy() {
        // Teardown order: pending countdown ticks go first so none calls complete(), then the
        // flush dialog is dismissed so its window does not outlive the activity, then the audio
        // snapshot is restored. The view model is told last, after the base class.
        autostopLooper.removeCallbacksAndMessages(null)
        cleanCloseOfferAutoFlushDialog()
        setAudioVolume(audioManager, audioVolumeInfo)
        super.onDestroy()
        viewModel.onDestroy()
    }

    override fun initializeUi() {
        // Deep-linked launches get no toolbar at all. Otherwise the label names the role, and any
        // role other than "server" gets the client label.
        if (hideHeader) {
            toolbar.visibility = View.GONE
        } else {
            toolbarController.label = getString(if (role == "server") R.string.mesh_sync_server else R.string.mesh_sync_client)
            toolbarController.backVisible = true
            toolbarController.languageVisible = false
            toolbarController.profileVisible = false
        }
        ui.statusTextView.isClickable = false
    }

    override fun initializeListeners() {
        // Only states accepted by States.shallThrottle pass, and throttleFirst lets at most one
        // through per 500 ms. A burst of "complete" emissions therefore schedules a single delayed
        // completion.
        subscription(viewModel.state.filter { States.shallThrottle(it) }.throttleFirst(500, TimeUnit.MILLISECONDS).subscribeUiThread(this) { state ->
            when (state) {
                "complete" -> {
                    ui.progressPercentages.progress = 100
                    /**
                     * complete after a short delay unless already finishing
                     */
                    Handler(Looper.getMainLooper()).postDelayed({
                        // This task is posted on a fresh handler rather than autostopLooper, so
                        // onDestroy's cleanup does not remove it. This check keeps it from running
                        // complete() once the activity is already finishing.
                        if (!isFinishing) {
                            complete()
                        }
                    }, 2500)
                }
            }
        })
        // Every state emission, unthrottled, sets the visible widgets. The overall bar steps to
        // 33, 66 and 90 through collecting, propagating and logging, and the throttled
        // subscription sets 100. Entering collecting, propagating, logging or disconnected also
        // dismisses any open flush dialog.
        subscription(viewModel.state.subscribeUiThread(this) { state ->
            when (state) {
                "initializing" -> {
                    ui.statusTextView.visibility = View.GONE
                    ui.statusTextView.isClickable = false
                    ui.statusTextView.text = getString(R.string.mesh_sync_initializing)
                    ui.fileProgress.visibility = View.GONE
                    ui.filesProgress.visibility = View.GONE
                    if (role == "server") {
                        // The QR code is regenerated each time the server enters initializing,
                        // using the key held at that moment.
                        showQrCodeForClient()
                    }
                }
                "collecting" -> {
                    ui.statusTextView.visibility = View.VISIBLE
                    ui.statusTextView.text = getString(R.string.mesh_sync_collecting)
                    ui.fileProgress.visibility = View.GONE
                    ui.filesProgress.visibility = View.GONE
                    ui.qrCodeView.visibility = View.GONE
                    ui.qrCodeView.isClickable = false
                    ui.progressLayout.visibility = View.VISIBLE
                    ui.progressPercentages.progress = 33
                    /**
                     * only the server shows the ripple animation
                     */
                    if (role == "server") {
                        ui.rippleLayout.startRippleAnimation()
                    }
                    cleanCloseOfferAutoFlushDialog()
                }
                "propagating" -> {
                    ui.statusTextView.visibility = View.VISIBLE
                    ui.statusTextView.text = getString(R.string.mesh_sync_propagating)
                    ui.fileProgress.visibility = View.VISIBLE
                    ui.filesProgress.visibility = View.VISIBLE
                    // Both bars spin until a progress event or a Content record supplies real
                    // numbers.
                    ui.fileProgress.isIndeterminate = true
                    ui.filesProgress.isIndeterminate = true
                    ui.qrCodeView.visibility = View.GONE
                    ui.qrCodeView.isClickable = false
                    ui.progressLayout.visibility = View.VISIBLE
                    ui.progressPercentages.progress = 66
                    cleanCloseOfferAutoFlushDialog()
                }
                "logging" -> {
                    ui.statusTextView.visibility = View.VISIBLE
                    ui.statusTextView.text = getString(R.string.mesh_sync_logging)
                    ui.fileProgress.visibility = View.GONE
                    ui.filesProgress.visibility = View.GONE
                    ui.qrCodeView.visibility = View.GONE
                    ui.qrCodeView.isClickable = false
                    ui.progressLayout.visibility = View.VISIBLE
                    ui.progressPercentages.progress = 90
                    cleanCloseOfferAutoFlushDialog()
                }
                "disconnected" -> {
                    ui.fileProgress.visibility = View.GONE
                    ui.filesProgress.visibility = View.GONE
                    ui.qrCodeView.visibility = View.GONE
                    ui.qrCodeView.isClickable = false
                    // After a disconnect, a client keeps the progress area up with a waiting
                    // message. A server hides the text and resets the overall bar to 0.
                    if (role == "client") {
                        ui.statusTextView.visibility = View.VISIBLE
                        ui.statusTextView.text = getString(R.string.mesh_sync_waiting)
                        ui.progressLayout.visibility = View.VISIBLE
                    } else {
                        ui.statusTextView.visibility = View.GONE
                        ui.statusTextView.text = getString(R.string.empty_string)
                        ui.progressLayout.visibility = View.GONE
                        ui.progressPercentages.progress = 0
                    }
                    cleanCloseOfferAutoFlushDialog()
                }
                "loading" -> {
                    // loading, ready and error only toggle the spinner and leave everything else
                    // as the last phase set it.
                    ui.loading.visibility = View.VISIBLE
                }
                "ready" -> {
                    ui.loading.visibility = View.GONE
                }
                "error" -> {
                    ui.loading.visibility = View.GONE
                }
            }
        })
        subscription(viewModel.next.subscribe {
            // Not moved to the UI thread, because it only stores the class that complete()
            // redirects to.
            nextActivity = it
        })
        subscription(viewModel.requestPermissions.subscribeUiThread(this) { rp ->
            if (rp.granted) {
                info("[ system ] all permissions granted")
                ui.status.visibility = View.VISIBLE
                // A grant resets the counter, so a later denial again gets two requests before the
                // error appears.
                permissionsRequested = 0
            } else {
                info("[ system ] not all permissions granted, request permissions")
                ui.status.visibility = View.VISIBLE
                /**
                 * stop asking after the third request and show an error instead
                 */
                permissionsRequested++
                if (permissionsRequested < 3) {
                    // Trace: the first denial makes the counter 1 and the second makes it 2, both
                    // below 3, so each is re-requested. The third denial makes it 3 and shows the
                    // persistent error instead.
                    ActivityCompat.requestPermissions(this, rp.permissions, rp.requestCode)
                } else {
                    viewModel.messages.top.errorIndefinite.onNext(ParameterizedMessage(R.string.mesh_error_permissions_disabled))
                }
            }
        })
        subscription(viewModel.requestLocation.subscribeUiThread(this) { rl ->
            if (rl.not()) {
                showLocationRequired()
            }
        })
        subscription(viewModel.event.subscribeUiThread(this) { event ->
            if (viewModel.role == "server") {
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
                        // Scales the fraction to the bar's percent range, so 0.42 becomes 42.
                        // toInt truncates, so 0.999 shows 99.
                        ui.fileProgress.progress = (event.progress * 100).toInt()
                        ui.fileProgress.isIndeterminate = false
                    }
                }
            } else {
                when (event) {
                    is Connected -> {
                    }
                    is Disconnected -> {
                    }
                    is CommandMessageSent -> {
                    }
                    is CommandMessageReceived -> {
                    }
                    is ReceiveFileProgress -> {
                        ui.fileProgress.isIndeterminate = false
                        ui.fileProgress.progress = (event.progress * 100).toInt()
                    }
                }
            }
        })
        subscription(viewModel.autostopIn.subscribeUiThread(this) { countdown ->
            autostopIn = countdown
            // Each tick decrements before displaying, and the first tick runs immediately. An
            // emission of 5 shows 4, 3, 2 and 1 at one-second steps, then calls complete() one
            // second after showing 1.
            autostopLooper.post(object : Runnable {
                override fun run() {
                    autostopIn--
                    if (autostopIn != 0) {
                        ui.autostopInTextView.text = String.format(getString(R.string.mesh_sync_autostop_in), autostopIn)
                        autostopLooper.postDelayed(this, 1000)
                    } else {
                        complete()
                    }
                }
            })
        })
        subscription(viewModel.info.subscribeUiThread(this) { info ->
            info(info.toString())
            if (info is Content) {
                ui.filesProgress.progress = info.index
                ui.filesProgress.max = info.total
                ui.fileProgress.isIndeterminate = true
                ui.filesProgress.isIndeterminate = false
            } else if (info is Connection && info.on.not()) {
                ui.fileProgress.isIndeterminate = true
                ui.filesProgress.isIndeterminate = true
            }
        })
        subscription(viewModel.random.subscribeUiThread(this) { rnd ->
            random = rnd
        })
        subscription(viewModel.localFileUsage.subscribeUiThread(this) { usage ->
            if (usage.offerAutoFlush) {
                showFlushLocalFilesOnImport(usage)
            }
        })
        // Tapping the status text or the QR code lets the user force the next sync state after
        // confirming.
        ui.statusTextView.setOnClickListener {
            showAdvanceToNextStateConfirmation()
        }
        ui.qrCodeView.setOnClickListener {
            showAdvanceToNextStateConfirmation()
        }
        // Pressing pauses auto-scroll and dims the status text and progress area, with a red
        // background as the cue. Lifting restores both. Other actions only reapply the current
        // look. The event is then passed on so the scroll view still scrolls.
        ui.statusScrollView.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    autoScrollStatus = false
                }
                MotionEvent.ACTION_UP -> {
                    autoScrollStatus = true
                }
                else -> {
                }
            }
            ui.statusTextView.setBackgroundResource(if (autoScrollStatus) R.drawable.shape_circle_blue else R.drawable.shape_circle_red)
            ui.statusTextView.alpha = if (autoScrollStatus) 1.0f else 0.2f
            ui.progressLayout.alpha = if (autoScrollStatus) 1.0f else 0.2f
            v?.onTouchEvent(event) ?: true
        }
        ui.audioIncrease.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Checking the box sets the ringer to normal and raises system and notification
                // volume to their maximum. The snapshot is read first so it keeps the earlier
                // values.
                audioVolumeInfo
                val maxNotification = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)
                val maxSystem = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM)
                setAudioVolume(audioManager, AudioVolumeInfo(AudioManager.RINGER_MODE_NORMAL, maxSystem, maxNotification))
            } else {
                // Unchecking writes back the snapshot, which holds the values from before the
                // first check.
                setAudioVolume(audioManager, audioVolumeInfo)
            }
        }
        // Opens the notification policy settings when access is missing, since setRingerMode
        // changes nothing without that access. Returning false leaves the long press unconsumed.
        ui.audioIncrease.setOnLongClickListener {
            askRingerPermission()
            false
        }
        // Back goes through complete(), so a deep-linked client is redirected rather than just
        // closed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                complete()
            }
        })
    }

    private fun info(message: String) {
        // Keeps only the last 10000 characters of the existing log before appending, which bounds
        // the text. Each entry is prefixed with a space and ends with a newline.
        ui.status.text = "${ui.status.text.takeLast(10000)} $message\n"
        if (autoScrollStatus) {
            // Posted so the scroll runs after the new text has been laid out.
            ui.statusScrollView.post {
                ui.statusScrollView.fullScroll(ScrollView.FOCUS_DOWN)
            }
        }
    }

    private fun showQrCodeForClient() {
        // Chooses one of two icons at random as the thumbnail for the QR code.
        thumbnailBitmap = listOf(
                BitmapUtil.getBitmapFromVectorDrawable(this, R.drawable.ic_camera_24dp),
                BitmapUtil.getBitmapFromVectorDrawable(this, R.drawable.ic_qrcode_scan_24dp)
        ).shuffled().take(1).first()
        // Encodes the client link with the current key and passes a mutable copy of the thumbnail,
        // or null when its config is unknown. No scheduler is applied, so views are updated
        // through runOnUiThread. A failure is ignored and the QR code stays hidden.
        subscription(QrCodeUtil.generateQrCode("https://mesh.languageapp.example/client/${random}", thumbnailBitmap?.config?.let { thumbnailBitmap?.copy(it, true) }).subscribe({ bitmap ->
            runOnUiThread {
                ui.qrCodeView.setImageBitmap(bitmap)
                ui.qrCodeView.visibility = View.VISIBLE
                ui.qrCodeView.isClickable = true
                ui.progressLayout.visibility = View.GONE
            }
        }, {
        }))
    }

    private fun complete() {
        // Only a deep-linked client moves on to nextActivity through startCleanRedirect. Every
        // other case simply finishes.
        if (role == "client" && hideHeader) {
            startCleanRedirect(nextActivity)
        } else {
            finish()
        }
    }

    /**
     * Applies the ringer mode, then the notification volume, then the system volume, with flags 0
     * so no volume UI is shown. A SecurityException from any step skips the remaining steps and is
     * otherwise ignored.
     */
    private fun setAudioVolume(audioManager: AudioManager, value: AudioVolumeInfo) {
        try {
            setRingerMode(audioManager, value.ringerMode)
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, value.notificationVolume, 0)
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, value.systemVolume, 0)
        } catch (e: SecurityException) {
            /* volume changes without the needed permission are ignored */
        }
    }

    /**
     * Sets the ringer mode only if notification policy access is granted
     */
    @Suppress("deprecation")
    private fun setRingerMode(audioManager: AudioManager, ringerMode: Int) {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (notificationManager.isNotificationPolicyAccessGranted) {
            audioManager.ringerMode = ringerMode
        }
    }

    @Suppress("deprecation")
    private fun askRingerPermission() {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (notificationManager.isNotificationPolicyAccessGranted.not()) {
            // The new grant takes effect through the check in setRingerMode the next time volumes
            // are applied.
            val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            startActivityForResult(intent, 0)
        }
    }

    /**
     * Confirming shows a toast and calls advanceToNextState. Cancel and dismiss do nothing.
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
        builder.setNegativeButton(getString(R.string.mesh_advance_to_next_state_confirmation_cancel)) { _, _ ->
        }
        builder.setCancelable(true)
        builder.setOnCancelListener {
        }
        builder.create().apply {
            window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
            show()
        }
    }

    /**
     * Confirming opens the system location settings. Cancel and dismiss do nothing.
     */
    private fun showLocationRequired() {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.mesh_location_required_title))
        builder.setMessage(getString(R.string.mesh_location_required_body))
        builder.setPositiveButton(getString(R.string.mesh_location_required_ok)) { _, _ ->
           startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
        builder.setNegativeButton(getString(R.string.mesh_location_required_cancel)) { _, _ ->
        }
        builder.setCancelable(true)
        builder.setOnCancelListener {
        }
        builder.create().apply {
            window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
            show()
        }
    }

    private fun showFlushLocalFilesOnImport(localFileUsage: LocalFileUsage) {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.mesh_flush_local_files_on_import_title))
        // Used and free byte counts are formatted through Assets.humanReadableFileSize before
        // being inserted into the message.
        builder.setMessage(String.format(getString(R.string.mesh_flush_local_files_on_import_body), Assets.humanReadableFileSize(localFileUsage.used), Assets.humanReadableFileSize(localFileUsage.free)))
        builder.setPositiveButton(getString(R.string.mesh_flush_local_files_on_import_confirm)) { _, _ ->
            Toast.makeText(applicationContext, getString(R.string.mesh_flush_local_files_on_import_triggered), Toast.LENGTH_SHORT).show()
            viewModel.flushLocalFilesOnImport()
        }
        builder.setNegativeButton(getString(R.string.mesh_flush_local_files_on_import_cancel)) { _, _ ->
        }
        builder.setCancelable(true)
        builder.setOnCancelListener {
        }
        builder.create().apply {
            window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
            show()
        }.also {
            // Kept so a later state change or onDestroy can close the dialog.
            offerAutoFlushDialog = it
        }
    }

    private fun cleanCloseOfferAutoFlushDialog() {
        // Does nothing when no dialog is open. Otherwise it dismisses the dialog and drops the
        // reference, so a repeated call is a no-op.
        offerAutoFlushDialog?.apply {
            dismiss()
            offerAutoFlushDialog = null
        }
    }
}
