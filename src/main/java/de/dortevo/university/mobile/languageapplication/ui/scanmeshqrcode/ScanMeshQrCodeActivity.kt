/*
 * Lets a device join a mesh by reading a whole-number key from a deep-link path or from the
 * "random" extra, handing it to ScanMeshQrCodeViewModel, and backing out when no key is found. The
 * view model drives the screen through state strings, permission requests and location checks, and
 * initializeListeners binds each of them to a view change, a permission prompt or a dialog. A
 * main-thread Handler shows a timed prompt every 30 seconds asking whether the device was added.
 * Confirming leads to a second dialog that either opens MeshActivity as client or returns to
 * MainActivity.
 */
package de.dortevo.university.mobile.languageapplication.ui.scanmeshqrcode

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity
import de.dortevo.university.mobile.languageapplication.ui.mesh.MeshActivity
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import java.util.concurrent.TimeUnit

class ScanMeshQrCodeActivity : BaseActivity() {

    companion object {
        /**
         * Delay in milliseconds (30 s) before the already-added prompt first appears, and again
         * after each time it is declined or cancelled.
         */
        const val TIME_TO_CONFIRM_ADDED = 30000L
    }

    override val viewModelClass = ScanMeshQrCodeViewModel::class.java
    override val viewModel by lazy { super.viewModel as ScanMeshQrCodeViewModel }

    override val toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }
    override val layoutResource = R.layout.activity_scan_mesh_qr_code
    override val toolbarController by lazy { super.toolbarController as TeacherMainController }

    internal val ui = ScanMeshQrCodeUi(this)
    /**
     * Holds the delayed prompt; onDestroy drops every pending post on it.
     */
    private val autostopLooper by lazy { Handler(Looper.getMainLooper()) }

    private var nextActivity: Class<out AppCompatActivity>? = null
    /**
     * Count of denied permission requests in a row; a grant sets it back to 0.
     */
    internal var permissionsRequested = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.initialize()

        if (intent?.data?.host == getString(R.string.mesh_activity_host_name)
            && intent?.data?.path?.startsWith(getString(R.string.scan_mesh_qr_code_activity_scan_path_prefix)) == true
        ) {
            // The path with every occurrence of the prefix removed must be a whole number. A path
            // of prefix plus "42" gives 42, and a non-numeric rest gives 0. Here 0 means there is
            // no key, and the screen backs out.
            val autoWhitespaceKey = (intent?.data?.path
                ?.replace(getString(R.string.scan_mesh_qr_code_activity_scan_path_prefix), ""))
                ?.toIntOrNull()
                ?: 0
            // Zero stands for no key, so a key of 0 can never be set.
            if (autoWhitespaceKey != 0) {
                viewModel.setAutoWhitespaceKey(autoWhitespaceKey)
            } else {
                onBackPressedDispatcher.onBackPressed()
            }

        } else {
            // Links that do not match both host and prefix fall back to the "random" extra, read
            // as a string; a missing or non-numeric extra gives 0, and the screen backs out.
            val autoWhitespaceKey = intent.getStringExtra("random")
                ?.toIntOrNull()
                ?: 0

            if (autoWhitespaceKey != 0) {
                viewModel.setAutoWhitespaceKey(autoWhitespaceKey)

            } else {
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        // Clears the pending prompt first, so the 30 s runnable cannot open a dialog on a
        // destroyed activity.
        autostopLooper.removeCallbacksAndMessages(null)
        super.onDestroy()
        viewModel.onDestroy()
    }

    override fun initialize() {
        super.initialize()
        // An anonymous object rather than a lambda, so that inside run `this` is the Runnable
        // itself; the already-added dialog reposts that same instance when the user declines or
        // cancels.
        autostopLooper.postDelayed(object : Runnable {
            override fun run() {
                showAlreadyAddedConfirmation(this)
            }
        }, TIME_TO_CONFIRM_ADDED)
    }

    override fun initializeUi() {
        with(toolbarController) {
            label = getString(R.string.scan_mesh_qr_code)
            backVisible = true
            languageVisible = false
            profileVisible = false
            finishOnBack = true
        }
    }

    override fun initializeListeners() {
        // Only states that pass States.shallThrottle reach this branch, and only the first within
        // any 500 ms window, so "complete" calls finish at most once per burst.
        viewModel.state
            .filter(States::shallThrottle)
            .throttleFirst(500L, TimeUnit.MILLISECONDS)
            .subscribeUiThread(this) { state ->
                when (state) {
                    "complete" -> complete()
                }
            }
            .subscription()

        // Unthrottled view of the same stream: "loading" shows the spinner, "ready" shows the
        // animation, "error" hides both, and other strings leave the views unchanged.
        viewModel.state
            .subscribeUiThread(this) { state ->
                when (state) {
                    "loading" -> with(ui) {
                        loading.visibility = View.VISIBLE
                        lottieAnimation.visibility = View.GONE
                    }
                    "ready" -> with(ui) {
                        loading.visibility = View.GONE
                        lottieAnimation.visibility = View.VISIBLE
                    }
                    "error" -> with(ui) {
                        loading.visibility = View.GONE
                        lottieAnimation.visibility = View.GONE
                    }
                }
            }
            .subscription()

        viewModel.next
            .subscribe { next ->
                nextActivity = next
            }
            .subscription()

        // Denials are counted: the first and second denial ask again with the same permissions and
        // request code. At the third (counter 3), asking stops and the permissions-disabled
        // message goes to the top errorIndefinite stream instead.
        viewModel.requestPermissions
            .subscribeUiThread(this) { request ->
                if (request.granted) {
                    // reset
                    permissionsRequested = 0
                } else {
                    permissionsRequested++
                    if (permissionsRequested < 3) {
                        ActivityCompat.requestPermissions(this, request.permissions, request.requestCode)
                    } else {
                        viewModel.messages.top.errorIndefinite
                            .onNext(ParameterizedMessage(R.string.mesh_error_permissions_disabled))
                    }
                }
            }
            .subscription()

        viewModel.requestLocation
            .subscribeUiThread(this) { enabled ->
                if (!enabled) {
                    // Only false opens the dialog; true does nothing here.
                    showLocationRequired()
                }
            }
            .subscription()
    }

    internal fun complete() {
        finish()
    }

    internal fun showLocationRequired() {
        val builder = AlertDialog.Builder(this).apply {
            setIcon(R.drawable.ic_alert_orange_24dp)
            setTitle(getString(R.string.mesh_location_required_title))
            setMessage(getString(R.string.mesh_location_required_body))
            // Opens the system location settings; the negative button and cancelling only close
            // the dialog.
            setPositiveButton(getString(R.string.mesh_location_required_ok)) { _, _ ->
                this@ScanMeshQrCodeActivity
                    .startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            setNegativeButton(getString(R.string.mesh_location_required_cancel)) { _, _ -> }
            setCancelable(true)
            setOnCancelListener {  }
        }
        builder.create().apply {
            window?.apply {
                setBackgroundDrawableResource(R.drawable.warning_alert_background)
            }
        }.show()
    }

    /**
     * Asks whether the device was already added. Yes moves on to showProceedNextConfirmation. No
     * or cancel posts the same runnable again for another 30 s, so the prompt repeats until it is
     * confirmed or the activity is destroyed.
     */
    private fun showAlreadyAddedConfirmation(runnable: Runnable) {
        val builder = AlertDialog.Builder(this).apply {
            setIcon(R.drawable.ic_help_rhombus_orange_24dp)
            setTitle(getString(R.string.scan_mesh_qr_code_already_added_confirmation_title))
            setMessage(getString(R.string.scan_mesh_qr_code_already_added_confirmation_body))
            setPositiveButton(getString(R.string.scan_mesh_qr_code_already_added_confirmation_confirm)) { _, _ ->
                this@ScanMeshQrCodeActivity.showProceedNextConfirmation()
            }
            setNegativeButton(getString(R.string.scan_mesh_qr_code_already_added_confirmation_cancel)) { _, _ ->
                this@ScanMeshQrCodeActivity.autostopLooper.postDelayed(runnable, TIME_TO_CONFIRM_ADDED)
            }
            setCancelable(true)
            setOnCancelListener {
                this@ScanMeshQrCodeActivity.autostopLooper.postDelayed(runnable, TIME_TO_CONFIRM_ADDED)
            }
        }
        builder.create().apply {
            window?.apply {
                setBackgroundDrawableResource(R.drawable.warning_alert_background)
            }
        }.show()
    }

    /**
     * Second step after the user confirms. Confirm starts MeshActivity with role "client",
     * hideHeader true and the IntentParameters.CLEAR_BACK_STACK flags, then finishes this screen.
     * Cancelling, by button or by dismissing, redirects to MainActivity through
     * startCleanRedirect. No new timer is posted, so once this dialog appears the 30 s prompt
     * stops.
     */
    private fun showProceedNextConfirmation() {
        val builder = AlertDialog.Builder(this).apply {
            setIcon(R.drawable.ic_check_circle_green_24dp)
            setTitle(getString(R.string.scan_mesh_qr_code_next_step_confirmation_title))
            setMessage(getString(R.string.scan_mesh_qr_code_next_step_confirmation_body))
            setPositiveButton(getString(R.string.scan_mesh_qr_code_next_step_confirmation_confirm)) { _, _ ->
                MeshActivity::class.java.let {
                    val intent = Intent(this@ScanMeshQrCodeActivity.applicationContext, it)
                    intent.putExtra("role", "client")
                    intent.putExtra("hideHeader", true)
                    intent.flags = IntentParameters.CLEAR_BACK_STACK
                    this@ScanMeshQrCodeActivity.startActivity(intent)
                }
                this@ScanMeshQrCodeActivity.complete()
            }
            setNegativeButton(getString(R.string.scan_mesh_qr_code_next_step_confirmation_cancel)) { _, _ ->
                this@ScanMeshQrCodeActivity.startCleanRedirect(MainActivity::class.java)
            }
            setCancelable(true)
            setOnCancelListener {
                this@ScanMeshQrCodeActivity.startCleanRedirect(MainActivity::class.java)
            }
        }

        builder.create().apply {
            window?.apply {
                setBackgroundDrawableResource(R.drawable.warning_alert_background)
            }
        }.show()
    }
}
