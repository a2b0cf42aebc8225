/*
 * Shows a screen for sharing the app. A QR code and caption come from the view model and are drawn
 * into a QrCodeView. initializeListeners subscribes to the view model's streams. The "loading" and
 * "ready" states toggle a spinner and dim the code, a single-IP flag picks between a hint text and
 * a button that requests another code, and a missing-APK flag either opens a download dialog or
 * shows the code at full opacity. A repeated no-IP signal replaces any open warning, which is
 * tracked in noIpWarningDialog.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachershareapk

import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.qrcode.QrCodeView
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController

class TeacherShareApkActivity : BaseActivity() {
    override val viewModelClass = TeacherShareApkViewModel::class.java
    /**
     * The cast throws ClassCastException if the inherited viewModel is not a
     * TeacherShareApkViewModel.
     */
    override val viewModel by lazy { super.viewModel as TeacherShareApkViewModel }
    override val layoutResource = R.layout.activity_share_apk
    override val toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }
    override val toolbarController by lazy { super.toolbarController as TeacherMainController }

    /**
     * Each view is looked up on first access and then cached, so these members must not be touched
     * before the layout holding these ids is set.
     */
    private val ui = object {
        val createNewButton by lazy { findViewById<Button>(R.id.createNewButton) }
        val notWorkingTextView by lazy { findViewById<TextView>(R.id.notWorkingTextView) }
        val qrCodeView by lazy { findViewById<QrCodeView>(R.id.qrCodeView) }
        val qrLoadingProgress by lazy { findViewById<ProgressBar>(R.id.qrLoadingProgress) }
        val qrTextView by lazy { findViewById<TextView>(R.id.qrTextView) }
    }
    /**
     * Kept so that a later no-IP signal can dismiss the dialog that is already open.
     */
    private var noIpWarningDialog: AlertDialog? = null

    override fun initializeViewModel() {
        viewModel.initialize()
    }

    override fun initializeUi() {
        with(toolbarController) {
            label = getString(R.string.teacher_share_application)
            backVisible = true
            languageVisible = false
            profileVisible = false
            finishOnBack = true
        }
    }

    override fun initializeListeners() {
        // Any state string other than "loading" or "ready" is ignored.
        subscription(viewModel.state.subscribeUiThread(this) { state ->
            when (state) {
                "loading" -> loading()
                "ready" -> ready()
            }
        })

        subscription(viewModel.ipQrCode.subscribeUiThread(this) { ip ->
            ui.qrCodeView.setQrCodeBitmap(ip)
            ui.qrCodeView.setQrCodeIcon(R.drawable.ic_qr_server)
            ui.qrCodeView.setQrCodeMainColor(
                ContextCompat.getColor(this@TeacherShareApkActivity, R.color.ak_primary_color))
        })

        subscription(viewModel.ipQrCodeText.subscribeUiThread(this) { ipText ->
            ui.qrTextView.text = ipText
        })

        subscription(viewModel.noIpWarning.subscribeUiThread(this) { showNoIpWarning() })

        // Example: true hides the hint and removes the button from layout; false shows the hint
        // and makes the button visible.
        subscription(viewModel.singleIp.subscribeUiThread(this) { hasSingleIp ->
            ui.notWorkingTextView.isVisible = !hasSingleIp
            ui.createNewButton.isGone = hasSingleIp
        })

        // true asks the user about downloading, while false marks sharing as available at full
        // opacity.
        subscription(viewModel.downloadMissingApk.subscribeUiThread(this) { missingApk ->
            if (missingApk) {
                showDownloadMissingApk()
            } else {
                apkShareStatus(true)
            }
        })

        ui.createNewButton.setOnClickListener {
            viewModel.changeQrCode()
        }
    }

    //region helpers
    private fun apkShareStatus(on: Boolean) {
        // Off fades both the code and its text to 0.3; on restores both to 1.0.
        if (on) {
            ui.qrCodeView.alpha = 1.0f
            ui.qrTextView.alpha = 1.0f
        } else {
            ui.qrCodeView.alpha = 0.3f
            ui.qrTextView.alpha = 0.3f
        }
    }

    private fun showDownloadMissingApk() {
        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.teacher_share_application_no_apk_title))
        builder.setMessage(getString(R.string.teacher_share_application_no_apk_description))
        // Opacity is not changed here; only the decline paths below fade the code.
        builder.setPositiveButton(getString(R.string.download)) { _, _ ->
            viewModel.ensureLatestApk()
        }
        builder.setNegativeButton(getString(R.string.cancel)) { _, _ ->
            apkShareStatus(false)
        }
        builder.setCancelable(true)
        // Back press or an outside tap is treated like Cancel and fades the code the same way.
        builder.setOnCancelListener {
            apkShareStatus(false)
        }

        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    private fun loading() {
        ui.qrTextView.text = ""
        ui.qrCodeView.setQrCodeIcon(0)
        // Half opacity while loading. ready() resets only the code to 1.0, so the text keeps
        // whatever alpha apkShareStatus last set.
        ui.qrCodeView.alpha = 0.5f
        ui.qrLoadingProgress.isVisible = true
    }

    private fun ready() {
        ui.qrCodeView.alpha = 1.0f
        ui.qrLoadingProgress.isVisible = false
    }

    private fun showNoIpWarning() {
        // Dismissing first keeps a single warning on screen when the signal fires repeatedly.
        if (noIpWarningDialog?.isShowing == true) {
            noIpWarningDialog?.dismiss()
        }

        val builder = AlertDialog.Builder(this)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.teacher_share_application_no_ip_title))
        builder.setMessage(getString(R.string.teacher_share_application_no_ip_description))
        // The empty handler means OK only closes the dialog.
        builder.setPositiveButton(getString(R.string.confirm_ok)) { _, _ -> }
        builder.setCancelable(true)

        noIpWarningDialog = builder.create()
        noIpWarningDialog?.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        noIpWarningDialog?.show()
    }
    //endregion
}
