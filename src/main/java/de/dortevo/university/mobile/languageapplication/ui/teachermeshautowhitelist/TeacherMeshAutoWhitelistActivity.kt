/*
 * Shows a teacher a QR code built from a random number the view model emits, and reacts to the
 * view model's streams. The state stream drives navigation, finishing and the loading spinner.
 * Other streams handle permission re-requests, the location prompt and which activity to open
 * next. Accepted or ignored devices each schedule a confirmation dialog on a main-thread handler,
 * and onDestroy clears that handler before the view model is torn down. onCreate calls
 * viewModel.initialize only after super.onCreate has run.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshautowhitelist

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.wifi.p2p.WifiP2pDevice
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.qrcode.QrCodeView
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import de.dortevo.university.mobile.qrcode.BitmapUtil
import de.dortevo.university.mobile.qrcode.QrCodeUtil
import java.util.concurrent.TimeUnit

/**
 * Displays a QR Code to the user that he can use from his students' device to connect them automatically
 */
class TeacherMeshAutoWhitelistActivity : BaseActivity() {

    /**
     * Set only by the view model's next stream, so navigate() throws
     * UninitializedPropertyAccessException if "navigate" arrives before any value was emitted.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>
    override val viewModelClass = TeacherMeshAutoWhitelistViewModel::class.java

    /**
     * Lazily narrows the base view model to this screen's type. The cast fails if
     * viewModelClass is changed to another class.
     */
    override val viewModel: TeacherMeshAutoWhitelistViewModel by lazy {
        super.viewModel as TeacherMeshAutoWhitelistViewModel
    }

    override val layoutResource = R.layout.activity_teacher_mesh_auto_whitelist

    /**
     * Looked up on first access rather than at construction, because the view does not exist until
     * the layout is set.
     */
    private val toolbarLazy: Toolbar by lazy {
        findViewById<Toolbar>(R.id.topMenu)
    }
    override val toolbar: Toolbar
        get() = toolbarLazy

    private val toolbarControllerLazy: TeacherMainController by lazy {
        // Fails with ClassCastException if the base class supplies a controller of another type.
        super.toolbarController as TeacherMainController
    }
    override val toolbarController: TeacherMainController
        get() = toolbarControllerLazy

    /**
     * Counts consecutive denied permission results; a grant resets it, so the limit applies to
     * each run of denials.
     */
    var permissionsRequested = 0

    /**
     * Bound to the main looper so the delayed dialogs run on the UI thread.
     */
    private val confirmationHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.initialize()
    }

    override fun onDestroy() {
        // A null token removes every pending callback, so no dialog is posted onto a destroyed
        // activity.
        confirmationHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
        viewModel.onDestroy()
    }

    override fun initializeUi() {
        toolbarController.label = getString(R.string.teacher_manage_devices_auto_whitelist)
        toolbarController.backVisible = true
        toolbarController.languageVisible = false
        toolbarController.profileVisible = false
        toolbarController.finishOnBack = true
    }

    override fun initializeListeners() {
        // Only states accepted by States.shallThrottle pass, and throttleFirst keeps the first of
        // them in each 500 ms window. For example, "navigate" emitted twice 100 ms apart starts
        // the next activity once.
        viewModel
                .state
                .filter { States.shallThrottle(it) }
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribeUiThread(this) { state ->
                    when (state) {
                        "navigate" -> navigate()
                        "complete" -> complete()
                    }
                }.apply { subscription(this) }

        // A separate, unthrottled subscription, so loading changes are never dropped; states other
        // than these leave the spinner as it is.
        viewModel.state.subscribeUiThread(this) { state ->
            when (state) {
                "loading" -> ui.loading.visibility = View.VISIBLE
                "ready", "error" -> ui.loading.visibility = View.GONE
            }
        }.apply { subscription(this) }

        // Not moved to the UI thread, since it only stores the class for the next navigate().
        viewModel.next.subscribe { next -> nextActivity = next }.apply { subscription(this) }

        viewModel.requestPermissions.subscribeUiThread(this) { message ->
            if (message.granted) {
                permissionsRequested = 0
            } else {
                // Permissions are requested at most 3 times, after that an error is shown instead
                permissionsRequested++
                if (permissionsRequested < 3)
                    // Tracing the counter: the first denial makes it 1 and the second makes it 2,
                    // and both re-request. The third makes it 3 and shows the indefinite error
                    // instead.
                    ActivityCompat.requestPermissions(this, message.permissions, message.requestCode)
                else viewModel.messages.top.errorIndefinite.onNext(ParameterizedMessage(R.string.mesh_error_permissions_disabled))
            }
        }.apply { subscription(this) }

        viewModel.requestLocation.subscribeUiThread(this) { status ->
            if (status.not()) {
                // Only a false status prompts the user; true is ignored.
                showLocationRequired()
            }
        }.apply { subscription(this) }

        viewModel.random.subscribeUiThread(this) { random ->
            showQrCodeForClient(random)
        }.apply { subscription(this) }

        viewModel.accepted.subscribeUiThread(this) { device ->
            confirmationHandler.postDelayed({ if (!isFinishing) showAcceptedConfirmation(device) }, 5200L)
        }.apply { subscription(this) }

        viewModel.ignored.subscribeUiThread(this) { device ->
            confirmationHandler.postDelayed({ if (!isFinishing) showIgnoredConfirmation(device) }, 5200L)
        }.apply { subscription(this) }

        ui.manualWhitelist.setOnClickListener {
            viewModel.manualWhitelist()
        }
    }

    /**
     * Generates the code asynchronously from a URL ending in the random value, so each new value
     * yields a different code. View changes are switched back to the UI thread.
     */
    fun showQrCodeForClient(random: Int) {
        val logoBitmap = BitmapUtil.getBitmapFromVectorDrawable(this, R.drawable.shape_rounded_3_white, Color.TRANSPARENT)
        logoBitmap.config?.let { logoBitmap.copy(it, true) }
        QrCodeUtil.generateQrCode("https://mesh.languageapp.example/scan/$random", logoBitmap, "high", Color.TRANSPARENT)
                .subscribe(
                        { bitmap ->
                            runOnUiThread {
                                ui.qrCodeView.setQrCodeBitmap(bitmap)
                                ui.qrCodeView.setQrCodeIcon(R.drawable.ic_mesh_24dp)
                                ui.qrCodeView.setQrCodeMainColor(ContextCompat.getColor(this, R.color.ak_primary_color))
                                ui.qrCodeView.visibility = View.VISIBLE
                                // The view becomes visible and clickable only once a bitmap has
                                // arrived.
                                ui.qrCodeView.isClickable = true
                            }
                        },
                        { error ->}
                )
                .apply { subscription(this) }
    }

    fun complete() {
        finish()
    }

    fun navigate() {
        // Uses an explicit class from the view model rather than an action, so nextActivity must
        // already be set.
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        startActivity(intent)

        // Replaces the default transition with a fade for the activity started above.
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    /**
     * The positive button opens the system location settings, while the negative button and
     * cancelling only dismiss the dialog without retrying.
     */
    fun showLocationRequired() {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.mesh_location_required_title))
        builder.setMessage(getString(R.string.mesh_location_required_body))
        builder.setPositiveButton(getString(R.string.mesh_location_required_ok)) { dialogInterface: DialogInterface, i: Int ->
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
        builder.setNegativeButton(getString(R.string.mesh_location_required_cancel)) { dialogInterface: DialogInterface, i: Int ->
        }
        builder.setCancelable(true)
        builder.setOnCancelListener {
        }
        val alertDialog = builder.create()
        // The window can be null, in which case the dialog keeps its default background.
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        alertDialog.show()
    }

    /**
     * Dismissing with the positive button keeps this screen open so another student can scan. The
     * negative button and cancelling by back or an outside tap both finish the activity.
     */
    fun showAcceptedConfirmation(device: WifiP2pDevice) {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_check_circle_green_24dp)
        builder.setTitle("device scanned and processing")
        builder.setMessage(String.format("The scanned device \"%s\" will soon appear in \"manage devices\" section.\n\nDo you want to add another device?", device.deviceName))
        builder.setPositiveButton(getString(R.string.confirm_ok)) { dialogInterface: DialogInterface, i: Int ->
        }
        builder.setNegativeButton(getString(R.string.teacher_mesh_auto_whitelist_accepted_cancel)) { dialogInterface: DialogInterface, i: Int ->
            finish()
        }
        builder.setCancelable(true)
        builder.setOnCancelListener {
            finish()
        }
        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        alertDialog.show()
    }

    /**
     * Same flow as the accepted dialog, for a scanned device that is already in the trusted list.
     */
    fun showIgnoredConfirmation(device: WifiP2pDevice) {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.teacher_mesh_auto_whitelist_ignored_title))
        builder.setMessage(String.format("The scanned device \"%s\" is already one of the trusted devices. You can manage all your devices from \"manage devices\" section.\n\nDo you want to add another device?", device.deviceName))
        builder.setPositiveButton(getString(R.string.teacher_mesh_auto_whitelist_ignored_ok)) { dialogInterface: DialogInterface, i: Int ->
        }
        builder.setNegativeButton(getString(R.string.teacher_mesh_auto_whitelist_ignored_cancel)) { dialogInterface: DialogInterface, i: Int ->
            finish()
        }
        builder.setCancelable(true)
        builder.setOnCancelListener {
            finish()
        }
        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        alertDialog.show()
    }

    /**
     * Created with the activity, but each view is resolved lazily on first access, so members must
     * not be read before the layout is inflated.
     */
    val ui = Ui(this)

    class Ui(private val activity: TeacherMeshAutoWhitelistActivity) {
        val loading by lazy { activity.findViewById<ProgressBar>(R.id.loading) }
        val manualWhitelist by lazy { activity.findViewById<Button>(R.id.manualWhitelist) }
        val qrCodeView by lazy { activity.findViewById<QrCodeView>(R.id.qrCodeView) }
    }
}
