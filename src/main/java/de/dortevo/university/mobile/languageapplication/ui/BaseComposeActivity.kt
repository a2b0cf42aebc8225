/*
 * Abstract base activity that draws content edge to edge, wraps its context in the locale from
 * LocaleManager, and wires a subclass-chosen BaseComposeViewModel to snackbars and dialogs.
 * onCreate runs a fixed sequence of hooks and listener setups, gated by processInitialization.
 * View model streams are subscribed there: dialogue info, spot inactivity and spot Wi-Fi loss.
 * Their disposables go through the Dispenser subscription() method and are released by dispose()
 * in onDestroy. decorView is shared state and serves as the anchor for every snackbar. The two
 * warning dialog fields are replaced on each show and closed on destroy.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.management.LocaleManager
import de.dortevo.university.mobile.languageapplication.rafter.Rafter
import de.dortevo.university.mobile.languageapplication.tools.Dispenser
import de.dortevo.university.mobile.languageapplication.ui.debug.ExtraMenu
import de.dortevo.university.mobile.languageapplication.ui.debug.HiddenMenu
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity
import de.dortevo.university.mobile.languageapplication.ui.notification.BottomSnackbar
import de.dortevo.university.mobile.languageapplication.ui.notification.Dialogues
import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformationSpots
import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInteraction
import de.dortevo.university.mobile.languageapplication.ui.notification.TopComposeSnackbar
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessages
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessagesSpots
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.ToolbarBaseController
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.jalvavo.instancefactory.Fi
import kotlin.system.exitProcess

/**
 * Subclasses must name their view model class. Everything else has defaults they can override: the
 * toolbar, the transition flag and the initialization hooks.
 */
abstract class BaseComposeActivity : AppCompatActivity(), Dispenser {

    override val compositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }
    /**
     * Resolved through Fi on first access. That first access happens in attachBaseContext, which
     * runs before onCreate.
     */
    private val localeManager: LocaleManager by lazy {
        Fi.get(LocaleManager::class.java)
    }

    protected lateinit var onScreenInformation: OnScreenInformationSpots
    protected lateinit var onScreenInteraction: OnScreenInteraction

    /**
     * Reading this goes through viewModel, so it creates the view model if it does not exist yet.
     */
    val messages: ParameterizedMessagesSpots get() = viewModel.messages

    protected abstract val viewModelClass: Class<out BaseComposeViewModel>
    /**
     * Resolved lazily via getViewModel. Because ViewModelProvider is scoped to this activity, the
     * same instance survives recreation after a configuration change.
     */
    open val viewModel: BaseComposeViewModel by lazy {
        getViewModel(viewModelClass)
    }

    /**
     * Holds the android.R.id.content view, not the window decor. It is assigned in onCreate and
     * used as the anchor for snackbars and dialogues.
     */
    lateinit var decorView: View

    /**
     * Null unless a subclass overrides it. toolbarController then stays null too, and onDestroy
     * skips toolbar cleanup.
     */
    protected open val toolbar: Toolbar? by lazy { null }
    protected open val toolbarController: ToolbarBaseController? by lazy {
        toolbar?.controller
    }

    /**
     * Set when a debug action fires on either snackbar; each new HiddenMenu replaces the previous
     * reference. Cleared in onDestroy.
     */
    private var menu: ExtraMenu? = null

    protected open val overridePendingTransition: Boolean
        get() = true

    /**
     * True from onResume until onPause. It also starts out true, before the first resume.
     */
    protected var isOnResume = true

    internal var spotWifiLostDialog: AlertDialog? = null
    private var applicationRestartingDialog: AlertDialog? = null

    /**
     * If a subclass sets this to false before super.onCreate runs, the whole hook and listener
     * sequence is skipped. Statistics still records the activity.
     */
    protected var processInitialization = true

    override fun onCreate(savedInstanceState: Bundle?) {
        Rafter.u(toString())

        super.onCreate(savedInstanceState)

        // Lets the content draw behind the system bars. The following requestApplyInsets makes the
        // content view receive insets to pad itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        decorView = window.decorView.findViewById(android.R.id.content)
        decorView.requestApplyInsets()

        // The order is fixed. The two on-screen helpers are assigned before any stream that uses
        // them is subscribed, and initialized() runs only after UI, listeners and view model
        // observation are set up.
        if (processInitialization) {
            initialize()

            initializeOnScreenInformation()
            initializeOnScreenInteraction()

            initializeSpotListener()
            initializeSpotWifiListener()

            initializeUi()
            initializeListeners()
            initializeViewModel()

            initialized()
        }

        // Called on both create and resume, so returning to an existing activity also makes it the
        // current one.
        Statistics.setCurrentActivity(this)
    }

    override fun onResume() {
        Rafter.u(toString())

        super.onResume()

        viewModel.onResume()

        Statistics.setCurrentActivity(this)

        isOnResume = true
    }

    override fun onPause() {
        Rafter.u(toString())

        super.onPause()

        viewModel.onPause()

        // Applies the fade pair whenever this activity pauses. Subclasses return false from
        // overridePendingTransition to keep the default animation.
        if (overridePendingTransition) {
            overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
        }

        isOnResume = false
    }

    override fun onDestroy() {
        Rafter.u(toString())

        super.onDestroy()

        dispose()

        menu?.clear()
        toolbar?.destroy()

        // Dialogs still attached when an activity is destroyed leak their window. So the Wi-Fi
        // dialog is cancelled if showing, and the restart dialog is dismissed unconditionally.
        if (spotWifiLostDialog?.isShowing == true) {
            spotWifiLostDialog?.cancel()
        }
        applicationRestartingDialog?.dismiss()
    }

    override fun attachBaseContext(base: Context) {
        // Wrapping the base context means resources resolve in the managed locale from the very
        // first lookup.
        super.attachBaseContext(localeManager.setLocale(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // A configuration change can reset the locale, so it is applied again to this activity.
        localeManager.setLocale(this)
    }

    protected open fun initialize() {
        // optionally for sub-classes
    }

    protected open fun initializeViewModel() {
        viewModel.observeMessages()
    }

    protected open fun initializeUi() {
        // optionally for sub-classes
    }

    protected open fun initializeListeners() {
        // optionally for sub-classes
    }

    protected open fun initialized() {
        // optionally for sub-classes
    }

    /**
     * For the same class and activity, ViewModelProvider returns the existing instance instead of
     * creating a new one.
     */
    protected fun <T : ViewModel> getViewModel(modelClass: Class<T>): T {
        return ViewModelProvider(this).get(modelClass)
    }

    /**
     * Top and bottom snackbars are paired here. A debug action from either opens a HiddenMenu.
     */
    protected fun initializeOnScreenInformation() {
        onScreenInformation = OnScreenInformationSpots(
            TopComposeSnackbar(this, resources),
            BottomSnackbar(this, resources)
        )

        onScreenInformation.top.onDebugAction
            .subscribeUiThread(this) {
                menu = HiddenMenu(this)
            }
        onScreenInformation.bottom.onDebugAction
            .subscribeUiThread(this) {
                menu = HiddenMenu(this)
            }
    }

    /**
     * Routes each message stream to the same-named method of the given OnScreenInformation,
     * anchored at decorView. Most handlers pass only the message text. apply, imply and
     * errorWithAction receive the whole item, and dismissInfoIndefinite ignores the value.
     */
    protected fun initializeParameterizedMessages(
        parameterizedMessages: ParameterizedMessages,
        onScreenInformation: OnScreenInformation
    ) {
        subscription(
            parameterizedMessages.info
                .subscribeUiThread(this) {
                    onScreenInformation.info(decorView, it.message)
                }
        )

        subscription(
            parameterizedMessages.infoIndefinite
                .subscribeUiThread(this) {
                    onScreenInformation.infoIndefinite(decorView, it.message)
                }
        )
        subscription(
            parameterizedMessages.dismissInfoIndefinite
                .subscribeUiThread(this) {
                    onScreenInformation.dismissInfoIndefinite()
                }
        )

        subscription(
            parameterizedMessages.infoCelebration
                .subscribeUiThread(this) {
                    onScreenInformation.infoCelebration(decorView, it.message)
                }
        )

        subscription(
            parameterizedMessages.success
                .subscribeUiThread(this) {
                    onScreenInformation.success(decorView, it.message)
                }
        )
        subscription(
            parameterizedMessages.successCelebration
                .subscribeUiThread(this) {
                    onScreenInformation.successCelebration(decorView, it.message)
                }
        )

        subscription(
            parameterizedMessages.apply
                .subscribeUiThread(this) {
                    onScreenInformation.apply(decorView, it)
                }
        )
        subscription(
            parameterizedMessages.imply
                .subscribeUiThread(this) {
                    onScreenInformation.imply(decorView, it)
                }
        )

        subscription(
            parameterizedMessages.warning
                .subscribeUiThread(this) {
                    onScreenInformation.warning(decorView, it.message)
                }
        )
        subscription(
            parameterizedMessages.warningIndefinite
                .subscribeUiThread(this) {
                    onScreenInformation.warningIndefinite(decorView, it.message)
                }
        )

        subscription(
            parameterizedMessages.error
                .subscribeUiThread(this) {
                    onScreenInformation.error(decorView, it.message)
                }
        )
        subscription(
            parameterizedMessages.errorIndefinite
                .subscribeUiThread(this) {
                    onScreenInformation.errorIndefinite(decorView, it.message)
                }
        )
        subscription(
            parameterizedMessages.errorWithAction
                .subscribeUiThread(this) {
                    onScreenInformation.errorWithAction(decorView, it)
                }
        )
    }

    protected fun initializeOnScreenInteraction() {
        onScreenInteraction = Dialogues(this, resources)

        // This stream is subscribed with plain subscribe, so the work moves to the UI thread with
        // runOnUiThread. A missing title, body or footer is shown as an empty string.
        val disposable = viewModel.dialogues.info
            .subscribe { dialogue ->
                runOnUiThread {
                    this.onScreenInteraction.info(
                        decorView,
                        dialogue.lottieResource,
                        dialogue.title?.message ?: "",
                        dialogue.body?.message ?: "",
                        dialogue.footer?.message ?: ""
                    )
                }
            }
        subscription(disposable)
    }

    protected fun initializeSpotListener() {
        val disposable = viewModel.spotInactive
            .subscribeUiThread(this) {
                // Only true opens the restart dialog. False is ignored and does not close a dialog
                // already showing.
                if (it) {
                    showApplicationRestarting()
                }
            }

        subscription(disposable)
    }

    protected fun initializeSpotWifiListener() {
        val disposable = viewModel.spotWifi
            .subscribeUiThread(this) {
                // The emitted string is the Wi-Fi SSID inserted into the dialog body.
                showAlertDialogSpotWifiLost(this, it)
            }

        subscription(disposable)
    }

    /**
     * The dialog is not cancelable, so back presses and outside taps leave it open. The settings
     * button opens Wi-Fi settings but keeps the dialog. Only the disconnect path or onDestroy
     * closes it.
     */
    internal fun showAlertDialogSpotWifiLost(context: Context, originalWifiSSID: String) {
        val keyMessageBuilder = AlertDialog.Builder(context)
        val keyMessageView = layoutInflater.inflate(R.layout.spot_wifi_lost_dialog, null)

        keyMessageBuilder.setView(keyMessageView)
        keyMessageBuilder.setCancelable(false)

        val dialogBody: TextView = keyMessageView.findViewById(R.id.dialog_body)
        val disconnectSpotServerButton: Button = keyMessageView.findViewById(R.id.disconnectSpotServerButton)
        val settingsButton: Button = keyMessageView.findViewById(R.id.settingsButton)

        dialogBody.text = getString(R.string.spot_server_wifi_body, originalWifiSSID)
        // The previous dialog is dismissed before the field is overwritten, so repeated emissions
        // never stack dialogs or orphan one that cannot be closed.
        spotWifiLostDialog?.dismiss()
        spotWifiLostDialog = keyMessageBuilder.create()
        spotWifiLostDialog?.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        spotWifiLostDialog?.show()

        disconnectSpotServerButton.setOnClickListener {
            disconnectSpotServer()
        }

        settingsButton.setOnClickListener {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
    }

    /**
     * Built without buttons and not cancelable. It stays until a later call replaces it or
     * onDestroy dismisses it.
     */
    internal fun showApplicationRestarting() {
        val keyMessageBuilder = AlertDialog.Builder(this)

        keyMessageBuilder.setCancelable(false)
        keyMessageBuilder.setIcon(R.drawable.ic_alert_orange_24dp)
        keyMessageBuilder.setTitle(getString(R.string.spot_server_inactive_for_too_long_title))
        keyMessageBuilder.setMessage(getString(R.string.spot_server_inactive_for_too_long_description))

        // As with the Wi-Fi dialog, the earlier instance is dismissed before the field is
        // reassigned.
        applicationRestartingDialog?.dismiss()
        val keyAlertDialog = keyMessageBuilder.create()
        applicationRestartingDialog = keyAlertDialog
        keyAlertDialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)

        keyAlertDialog.show()
    }

    private fun disconnectSpotServer() {
        // When disconnect() signals, the Wi-Fi dialog closes and MainActivity is launched with
        // CLEAR_TASK and NEW_TASK, so it starts as the root of a fresh task. The process then
        // exits with status 0.
        val disposable = viewModel.spotClient.disconnect().subscribe {
            spotWifiLostDialog?.dismiss()
            val intent = Intent(applicationContext, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            applicationContext.startActivity(intent)
            exitProcess(0)
        }

        subscription(disposable)
    }
}
