/*
 * Screen that shows the advanced-settings switches, restores them from the view model on start,
 * and hands them back through `saveState` on pause and before sharing. The master switch enables
 * or disables the dependent switches and unchecks them when turned off. The share button builds a
 * text from the enabled keys in the "SPECIAL_SETTINGS_PREFERENCE" preferences and renders it as a
 * QR code in the background. A random token makes sure that only the newest result opens the
 * dialog. Back navigation either finishes or redirects to the main screen, depending on the
 * `fromSettings` extra.
 */
package de.dortevo.university.mobile.languageapplication.ui.settings

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.materialswitch.MaterialSwitch
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.qrcode.QrCodeView
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import de.dortevo.university.mobile.qrcode.BitmapUtil
import de.dortevo.university.mobile.qrcode.QrCodeUtil
import io.reactivex.rxjava3.disposables.Disposable

class AdvancedSettingsActivity : BaseActivity() {
    /**
     * Subscription of the QR generation in flight. It is disposed when a new request starts and in
     * `onDestroy`.
     */
    private var qrDisposable: Disposable? = null

    // Token of the latest QR code request; older results are ignored
    internal var qrDisposableRandom = 0.0

    /**
     * These keys are read in `generateSharedString`. The order of this list fixes the order of the
     * keys in the shared text.
     */
    private val keys by lazy {
        listOf("SPCL_STTNGS", "BCK_WRNNG", "AUT_PLY", "HIDE_DWNLOD", "SPNSH_MXC")
    }

    override val layoutResource = R.layout.activity_advanced_settings
    override val viewModelClass = AdvancedSettingsViewModel::class.java
    override val viewModel: AdvancedSettingsViewModel by lazy { super.viewModel as AdvancedSettingsViewModel }
    override val toolbar: Toolbar by lazy { findViewById(R.id.topMenu) }
    override val toolbarController: TeacherMainController by lazy { super.toolbarController as TeacherMainController }

    /**
     * View lookups are lazy, so each `findViewById` runs on first access. That access must happen
     * after the layout is inflated.
     */
    private val ui = object {
        val shareFabButton: View by lazy {
            findViewById(R.id.share_button)
        }

        val advancedSettingsSwitch: MaterialSwitch by lazy {
            findViewById(R.id.advancedSettingsSwitch)
        }

        val backWarningSwitch: MaterialSwitch by lazy {
            findViewById(R.id.backWarningSwitch)
        }

        val autoPlaySwitch: MaterialSwitch by lazy {
            findViewById(R.id.autoPlaySwitch)
        }
        val autoplayDescription: TextView by lazy {
            findViewById(R.id.autoPlayDescription)
        }
        val backDescription: TextView by lazy {
            findViewById(R.id.backDescription)
        }

        val showSpanishMexicoSwitch: MaterialSwitch by lazy {
            findViewById(R.id.showSpanishMexicoSwitch)
        }
        val spanishMexicoDescription: TextView by lazy {
            findViewById(R.id.spanishMexicoDescription)
        }

        val hideDownloadsSwitch: MaterialSwitch by lazy {
            findViewById(R.id.hideDownloadsSwitch)
        }

        val showTabletTitleSwitch: MaterialSwitch by lazy {
            findViewById(R.id.showTabletTitleSwitch)
        }

        val showTabletTitleDescription: TextView by lazy {
            findViewById(R.id.showTabletTitleDescription)
        }
    }

    /**
     * Set in `initialize` from the intent extra and read only by `actionGoBack`.
     */
    private var fromSettings = false

    /**
     * Comes from a resource boolean, so it follows the configuration qualifiers rather than any
     * runtime check.
     */
    private fun isTablet(): Boolean = this.resources.getBoolean(R.bool.isTablet)

    /**
     * Saving here persists the switch states whenever the screen is left or backgrounded, not only
     * on explicit back.
     */
    override fun onPause() {
        super.onPause()
        save()
    }

    override fun onDestroy() {
        // Disposed before `super`, so a pending QR result cannot reach `showQrCodeDialog` after
        // destruction.
        qrDisposable?.dispose()
        super.onDestroy()
    }

    override fun initialize() {
        // Defaults to false when the extra is missing, which makes back redirect to
        // `MainActivity`.
        fromSettings = intent.getBooleanExtra("fromSettings", false)
    }

    override fun initializeUi() {
        toolbarController.run {
            label = getString(R.string.settings_screen_advanced_settings_title)
            backVisible = true
            languageVisible = false
            profileVisible = false
            finishOnBack = true
        }

        // The stored values are loaded first. `setButtonState` then applies the enabled states,
        // and if the master value is false it also unchecks every dependent switch, overriding
        // what was just loaded.
        ui.advancedSettingsSwitch.isChecked = viewModel.advancedSettingsEnabled()
        ui.backWarningSwitch.isChecked = viewModel.backWarningEnabled()
        ui.autoPlaySwitch.isChecked = viewModel.autoPlayDisabled()
        ui.showSpanishMexicoSwitch.isChecked = viewModel.spanishMexicoEnabled()
        ui.hideDownloadsSwitch.isChecked = viewModel.hideDownloadsEnabled()
        ui.showTabletTitleSwitch.isChecked = viewModel.isTabletLessonTitleEnabled()

        setButtonState(viewModel.advancedSettingsEnabled())
    }

    override fun initializeListeners() {
        ui.shareFabButton.setOnClickListener {
            // Save options when trying to create share code
            save()

            generateQrCodeAndShowDialog()
        }

        // Each toggle reapplies enablement at once. Turning the master off clears the dependents
        // in the UI, but nothing is persisted until `save` runs.
        ui.advancedSettingsSwitch.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            setButtonState(
                isChecked
            )
        }

        // Toolbar back and system back both go through `actionGoBack`, so the `fromSettings` rule
        // applies to either path.
        toolbarController.backListener = { actionGoBack() }
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    actionGoBack()
                }
            },
        )
    }

    // If opened from settings only finish(), otherwise redirect to main screen.
    private fun actionGoBack() {
        if (fromSettings) finish() else startCleanRedirect(MainActivity::class.java)
    }

    private fun setButtonState(isEnabled: Boolean) {
        ui.run {
            backWarningSwitch.isEnabled = isEnabled
            backDescription.alpha = if (isEnabled) 1.0f else 0.5f
            showSpanishMexicoSwitch.isEnabled = isEnabled
            spanishMexicoDescription.alpha = if (isEnabled) 1.0f else 0.5f
            hideDownloadsSwitch.isEnabled = isEnabled
            autoplayDescription.alpha = if (isEnabled) 1.0f else 0.5f
            autoPlaySwitch.isEnabled = isEnabled

            // This switch needs both the master and a tablet. For example, on a phone with the
            // master on, it stays disabled at alpha 0.5.
            showTabletTitleDescription.alpha = if (!isEnabled || !isTablet()) 0.5f else 1.0f
            showTabletTitleSwitch.isEnabled = isEnabled && isTablet()
        }

        if (!isEnabled) {
            // Uncheck all when turned off advanced settings
            ui.run {
                backWarningSwitch.isChecked = false
                showSpanishMexicoSwitch.isChecked = false
                hideDownloadsSwitch.isChecked = false
                hideDownloadsSwitch.isChecked = false
                autoPlaySwitch.isChecked = false
                showTabletTitleSwitch.isChecked = false
            }
        }

        // Disable Share Button for qr code generation
        // when special settings is not activated
        ui.shareFabButton.isEnabled = isEnabled
    }

    /**
     * Arguments are positional, so their order must match the parameter order of `saveState`.
     */
    private fun save() {
        viewModel.saveState(
            ui.advancedSettingsSwitch.isChecked,
            ui.backWarningSwitch.isChecked,
            ui.autoPlaySwitch.isChecked,
            ui.showSpanishMexicoSwitch.isChecked,
            ui.hideDownloadsSwitch.isChecked,
            ui.showTabletTitleSwitch.isChecked,
        )
    }

    /*
     * will be in the format: opn_advncd_sttngs/<key1>,<key2>; if key is false, it will not be included
     */
    private fun generateSharedString(): String {
        // Preferences are read directly here. Because the share click calls `save()` first, the
        // text is built after the latest switch states have been handed to the view model.
        val sharedPreferences =
            getSharedPreferences(
                "SPECIAL_SETTINGS_PREFERENCE",
                Context.MODE_PRIVATE,
            )

        val enabledKeys = ArrayList<String>()

        // Check the enabled keys
        keys.forEach { key ->
            if (sharedPreferences.getBoolean(key, false)) {
                enabledKeys.add(key)
            }
        }

        // If only BCK_WRNNG and AUT_PLY are true, the result is
        // "opn_advncd_sttngs/BCK_WRNNG,AUT_PLY". If none are true, it is "opn_advncd_sttngs/" with
        // nothing after the slash.
        return "opn_advncd_sttngs/" + enabledKeys.joinToString(separator = ",")
    }

    private fun generateQrCodeAndShowDialog() {
        // Dispose previous attempt
        qrDisposable?.let { disposable ->
            disposable.dispose()
            qrDisposable = null
        }

        // Each request gets a fresh token. It is captured into `random` below and compared in the
        // callback, so a result that arrives after a newer request has started is dropped.
        qrDisposableRandom = Math.random()

        val qrCodeText = generateSharedString()
        val icon = BitmapUtil.getBitmapFromVectorDrawable(this, R.drawable.shape_rounded_3_white, 0)
        icon.config?.let { icon.copy(it, true) }

        val random = qrDisposableRandom

        // The disposable is kept so the next click or `onDestroy` can cancel this generation.
        qrDisposable =
            QrCodeUtil
                .generateQrCode(qrCodeText, icon, "high", 0)
                .subscribeUiThread(this, {}) { qrImg ->
                    if (random == qrDisposableRandom) {
                        // Runs on the UI thread via `subscribeUiThread`, which is where the dialog
                        // has to be built.
                        showQrCodeDialog(qrImg)
                    }
                }
    }

    internal fun showQrCodeDialog(qrImg: Bitmap) {
        // Showing a dialog on a finishing or destroyed activity would fail, so the result is
        // silently discarded in that case.
        if (isFinishing || isDestroyed) return
        // Declared before the builder block so the cancel listener can reference it. It is
        // assigned by `create()` before that listener is attached.
        var dialog: AlertDialog
        val activity = this
        AlertDialog.Builder(this).apply {
            val view = layoutInflater.inflate(R.layout.dialog_share_advanced_settings, null)
            this.setView(view)
            val qrCode = view.findViewById<QrCodeView>(R.id.qrCodeView)
            val cancelButton = view.findViewById<TextView>(R.id.cancelBtn)

            // The bitmap is the generated code. The icon and main colour are set separately on the
            // view.
            qrCode.visibility = View.VISIBLE
            qrCode.setQrCodeBitmap(qrImg)
            qrCode.setQrCodeIcon(R.drawable.ic_outline_settings_blue)
            qrCode.setQrCodeMainColor(ContextCompat.getColor(activity, R.color.ak_primary_color))
            // In landscape, the cancel button is re-anchored beside the QR view, aligned to its
            // bottom edge, instead of below it. The top margin is cleared and a start margin is
            // added.
            if (resources.getBoolean(R.bool.isLandscape)) {
                val params = cancelButton.layoutParams as ConstraintLayout.LayoutParams
                params.endToEnd = ConstraintLayout.LayoutParams.UNSET
                params.topToBottom = ConstraintLayout.LayoutParams.UNSET
                params.startToEnd = R.id.qrCodeView
                params.bottomToBottom = R.id.qrCodeView
                params.topMargin = 0
                params.marginStart =
                    resources.getDimensionPixelSize(R.dimen.global_spacing_xs)
                cancelButton.layoutParams = params
            }
            // Back press or an outside tap can also close the dialog, besides the cancel button.
            this.setCancelable(true)
            dialog = this.create()
            // The window exists only after `create()`, so the background must be set between
            // `create` and `show`.
            dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
            dialog.show()

            cancelButton.setOnClickListener {
                // The `isShowing` check avoids dismissing a dialog that was already closed by
                // cancel or an outside tap.
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }
        }
    }
}
