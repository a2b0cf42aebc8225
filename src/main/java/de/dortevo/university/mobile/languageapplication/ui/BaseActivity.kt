/*
 * Provides a shared lifecycle skeleton for the app's screens. onCreate inflates the subclass
 * layout and pads the content view for system bars. When processInitialization is true, it then
 * runs a fixed chain of setup hooks. View-model streams are routed to the UI: parameterized
 * messages become top or bottom snackbars, dialogue events become dialogs, and spot signals raise
 * blocking alert dialogs. Subscriptions go through the Dispenser subscription helper and are
 * released by dispose() in onDestroy. The locale from LocaleManager is applied to the base context
 * before creation and again on configuration changes.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.Settings
import de.dortevo.university.mobile.languageapplication.management.LocaleManager
import de.dortevo.university.mobile.languageapplication.rafter.Rafter
import de.dortevo.university.mobile.languageapplication.tools.Dispenser
import de.dortevo.university.mobile.languageapplication.ui.debug.DebugMenu
import de.dortevo.university.mobile.languageapplication.ui.debug.ExtraMenu
import de.dortevo.university.mobile.languageapplication.ui.debug.HiddenMenu
import de.dortevo.university.mobile.languageapplication.ui.notification.BottomSnackbar
import de.dortevo.university.mobile.languageapplication.ui.notification.Dialogues
import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformation
import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInformationSpots
import de.dortevo.university.mobile.languageapplication.ui.notification.OnScreenInteraction
import de.dortevo.university.mobile.languageapplication.ui.notification.TopSnackbar
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessages
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessagesSpots
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.ToolbarBaseController

import io.reactivex.rxjava3.disposables.CompositeDisposable

import org.jalvavo.instancefactory.Fi

/**
 * Subclasses must supply layoutResource, viewModelClass, initializeUi and initializeListeners; the
 * remaining hooks default to doing nothing.
 */
abstract class BaseActivity: AppCompatActivity(), Dispenser {
    /**
     * Backs the Dispenser contract and is created only on first use, either by a subscription or
     * by dispose.
     */
    override val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }

    /**
     * Although lazy, it is first read in attachBaseContext, which runs before onCreate, so the
     * lookup must work before any view exists.
     */
    private val localeManager: LocaleManager by lazy {
        Fi.get(LocaleManager::class.java)
    }

    /**
     * Resolved through ViewModelProvider on first read, so later reads and configuration changes
     * within this activity's store get the same instance.
     */
    open val viewModel: BaseViewModel by lazy { getViewModel(viewModelClass) }
    /**
     * Defaults to no toolbar; an override here also feeds toolbarController and the destroy call
     * in onDestroy.
     */
    protected open val toolbar: Toolbar? by lazy { null }
    protected open val toolbarController: ToolbarBaseController? by lazy { toolbar?.controller }

    /**
     * When false, onCreate installs no inset listener and the subclass layout must handle system
     * bars itself.
     */
    protected open val applyRootInsets = true

    /**
     * Assigned only inside the onCreate initialization chain; if processInitialization is false,
     * reading these throws UninitializedPropertyAccessException.
     */
    protected lateinit var onScreenInformation: OnScreenInformationSpots
    protected lateinit var onScreenInteraction: OnScreenInteraction

    /**
     * Holds the android.R.id.content view, not the decor itself; it is set right after
     * setContentView and anchors every snackbar and dialog.
     */
    lateinit var decorView: View
    private var extraMenu: ExtraMenu? = null

    /**
     * Keeps only the latest spot-wifi dialog, so a new signal can dismiss the old one and
     * onDestroy can cancel it.
     */
    internal var spotWifiLostDialog: AlertDialog? = null
    private var applicationRestartingDialog: AlertDialog? = null

    /**
     * Set true in onResume and false in onPause; it already reads true before the first onResume.
     */
    protected var isOnResume: Boolean = true
    /**
     * When false, onCreate skips the whole hook chain, but the debug menu and statistics
     * registration still run.
     */
    protected var processInitialization: Boolean = true

    /**
     * Recomputed on each read from the current locale; for example, a right-to-left locale yields
     * View.LAYOUT_DIRECTION_RTL.
     */
    val layoutDirection: Int
        get() = TextUtils.getLayoutDirectionFromLocale(localeManager.getLocale(this))

    protected abstract val layoutResource: Int

    /**
     * When true, onPause applies the fade_in and fade_out pair as the activity transition.
     */
    protected open val overridePendingTransition: Boolean
        get() = true

    val messages: ParameterizedMessagesSpots
        get() = viewModel.messages

    /**
     * The provider is scoped to this activity, so repeated calls with the same class return the
     * same instance instead of creating a new one.
     */
    protected fun <T: ViewModel> getViewModel(modelClass: Class<T>): T {
        return ViewModelProvider(this)[modelClass]
    }

    protected abstract val viewModelClass: Class<out BaseViewModel>

    /**
     * Must run after decorView is set, because every snackbar call anchors on it; the top and
     * bottom spots each get their own message routing.
     */
    protected fun initializeOnScreenInformation() {
        onScreenInformation = OnScreenInformationSpots(
            TopSnackbar(this, resources),
            BottomSnackbar(this, resources)
        )
        // The debug action subscriptions are not kept in the composite disposable.
        onScreenInformation.top.onDebugAction.subscribeUiThread(this) {
            extraMenu?.show()
        }
        onScreenInformation.bottom.onDebugAction.subscribeUiThread(this) {
            extraMenu?.show()
        }
        initializeParameterizedMessages(viewModel.messages.top, onScreenInformation.top)
        initializeParameterizedMessages(viewModel.messages.bottom, onScreenInformation.bottom)
    }

    /**
     * Connects each message channel to the matching display method of the given spot, with one
     * subscription per channel, all registered for disposal.
     */
    protected fun initializeParameterizedMessages(parameterizedMessages: ParameterizedMessages, onScreenInformation: OnScreenInformation) {
        this.subscription(
            parameterizedMessages.info.subscribeUiThread(this) {
                onScreenInformation.info(decorView, it)
            }
        )
        this.subscription(
            parameterizedMessages.infoIndefinite.subscribeUiThread(this) {
                onScreenInformation.infoIndefinite(decorView, it)
            }
        )
        this.subscription(
            parameterizedMessages.dismissInfoIndefinite.subscribeUiThread(this) {
                onScreenInformation.dismissInfoIndefinite()
            }
        )
        this.subscription(
            parameterizedMessages.infoCelebration.subscribeUiThread(this) {
                onScreenInformation.infoCelebration(decorView, it)
            }
        )
        this.subscription(
            parameterizedMessages.success.subscribeUiThread(this) {
                onScreenInformation.success(decorView, it)
            }
        )
        this.subscription(
            parameterizedMessages.successCelebration.subscribeUiThread(this) {
                onScreenInformation.successCelebration(decorView, it)
            }
        )
        this.subscription(
            parameterizedMessages.apply.subscribeUiThread(this) {
                onScreenInformation.apply(decorView, it)
            }
        )
        this.subscription(
            parameterizedMessages.imply.subscribeUiThread(this) {
                onScreenInformation.imply(decorView, it)
            }
        )
        this.subscription(
            parameterizedMessages.warning.subscribeUiThread(this) {
                onScreenInformation.warning(decorView, it)
            }
        )
        this.subscription(
            parameterizedMessages.warningIndefinite.subscribeUiThread(this) {
                onScreenInformation.warningIndefinite(decorView, it)
            }
        )
        this.subscription(
            parameterizedMessages.error.subscribeUiThread(this) {
                onScreenInformation.error(decorView, it)
            }
        )
        this.subscription(
            parameterizedMessages.errorIndefinite.subscribeUiThread(this) {
                onScreenInformation.errorIndefinite(decorView, it)
            }
        )
        this.subscription(
            parameterizedMessages.errorWithAction.subscribeUiThread(this) {
                onScreenInformation.errorWithAction(decorView, it)
            }
        )
    }

    /**
     * Unlike the other routes, this one uses plain subscribe and switches to the main thread
     * itself with runOnUiThread. A null title, body or footer is passed on as empty text rather
     * than null.
     */
    protected fun initializeOnScreenInteraction() {
        onScreenInteraction = Dialogues(this, resources)

        val dispose =
            viewModel.dialogues.info.subscribe {
                runOnUiThread {
                    onScreenInteraction.info(
                        decorView,
                        it.lottieResource,
                        it.title?.message ?: "",
                        it.body?.message ?: "",
                        it.footer?.message ?: ""
                    )
                }
            }
        this.subscription(dispose)
    }

    /**
     * Any emission on spotInactive, whatever its value, shows the restarting dialog.
     */
    protected fun initializeSpotListener() {
        this.subscription(
            viewModel.spotInactive
                .subscribeUiThread(this) {
                    showApplicationRestarting()
                }
        )
    }

    /**
     * Each emission carries the SSID that is inserted into the lost-wifi dialog body.
     */
    protected fun initializeSpotWifiListener() {
        this.subscription(
            viewModel.spotWifi
                .subscribeUiThread(this) {
                    showAlertDialogSpotWifiLost(this, it)
                }
        )
    }

    /**
     * Not cancelable, so back presses and outside taps leave it open. In the code shown, it closes
     * only when a disconnect completes, when it is replaced, or in onDestroy.
     */
    internal fun showAlertDialogSpotWifiLost(ctx: Context, originalWifiSSID: String) {
        val builder = AlertDialog.Builder(ctx)
        val dialogLayout = layoutInflater.inflate(R.layout.spot_wifi_lost_dialog, null)
        builder.setView(dialogLayout)
        builder.setCancelable(false)
        val bodyDialog = dialogLayout.findViewById<TextView>(R.id.dialog_body)
        val btnDisconnect = dialogLayout.findViewById<Button>(R.id.disconnectSpotServerButton)
        val btnSettings = dialogLayout.findViewById<Button>(R.id.settingsButton)
        bodyDialog.text = getString(R.string.spot_server_wifi_body, originalWifiSSID)

        // Dismissing before reassigning matters, because otherwise the previous dialog would lose
        // its only reference and stay on screen.
        spotWifiLostDialog?.dismiss()

        spotWifiLostDialog = builder.create()
        // The window only exists once create() returns, so the background is set here rather than
        // on the builder.
        spotWifiLostDialog?.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        spotWifiLostDialog?.show()

        // The dialog is not closed here; closing waits for the disconnect callback.
        btnDisconnect.setOnClickListener {
            disconnectSpotServer()
        }

        btnSettings.setOnClickListener {
            // Opens the system Wi-Fi settings on top, while this dialog stays open behind them.
            startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS))
        }
    }

    /**
     * Not cancelable and has no buttons, so the dialog stays on screen until a later signal
     * replaces it or onDestroy dismisses it.
     */
    internal fun showApplicationRestarting() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(getString(R.string.spot_server_inactive_for_too_long_title))
        builder.setMessage(getString(R.string.spot_server_inactive_for_too_long_description))
        applicationRestartingDialog?.dismiss()
        val dialog = builder.create()
        applicationRestartingDialog = dialog
        dialog.window?.setBackgroundDrawableResource(R.drawable.warning_alert_background)
        dialog.show()
    }

    /**
     * The wifi dialog is dismissed only in the completion callback, so it remains open until
     * disconnect emits.
     */
    private fun disconnectSpotServer() {
        this.subscription(
            viewModel
                .spotClient
                .disconnect()
                .subscribeUiThread(this) {
                    spotWifiLostDialog?.dismiss()
                }
        )
    }

    /**
     * First hook in the chain, run before any message routing or spot listener exists.
     */
    protected open fun initialize() {

    }

    protected abstract fun initializeUi()

    protected abstract fun initializeListeners()

    protected open fun initializeViewModel() {

    }

    protected open fun initialized() {

    }

    /**
     * Order matters here. enableEdgeToEdge precedes super.onCreate, and the layout is set before
     * decorView is looked up. Message routing is in place before initializeUi, so UI setup can
     * already post messages.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Rafter.u(toString())
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(layoutResource)
        decorView = window.decorView.findViewById<View>(android.R.id.content)
        if (applyRootInsets) {
            // Pads the content view by the system bars and cutout combined. For example, a 24 px
            // status bar and a 48 px navigation bar give top 24 and bottom 48. The insets are
            // returned unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(decorView) { v, insets ->
                val systemBar = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout()
                )
                v.setPadding(
                    systemBar.left,
                    systemBar.top,
                    systemBar.right,
                    systemBar.bottom,
                )
                v.elevation = 0F
                insets
            }
        }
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

        // Built after the chain, so a debug action fired during initialization finds extraMenu
        // null and the safe call does nothing.
        extraMenu = if (Settings.hiddenDebugMenu) {
            HiddenMenu(this)
        } else {
            DebugMenu(
                this,
                this.messages.top
            )
        }

        Statistics.setCurrentActivity(this)
    }

    override fun onResume() {
        Rafter.u(toString())
        super.onResume()

        viewModel.onResume()
        // Set again here, so the value follows whichever activity returns to the front.
        Statistics.setCurrentActivity(this)
        isOnResume = true
    }

    override fun onPause() {
        Rafter.u(toString())
        super.onPause()

        viewModel.onPause()

        // Only applies the transition when the subclass has not switched it off.
        if (overridePendingTransition) {
            overrideTransition(
                enterAnim = R.anim.fade_in,
                exitAnim = R.anim.fade_out
            )
        }

        isOnResume = false
    }

    /**
     * Releases every registered subscription after super.onDestroy, then clears the debug menu,
     * the toolbar and any dialogs still shown.
     */
    override fun onDestroy() {
        Rafter.u(toString())
        super.onDestroy()

        dispose()

        extraMenu?.clear()
        toolbar?.destroy()
        // Only a dialog that is still showing is cancelled; one that was already dismissed is left
        // alone.
        if (spotWifiLostDialog != null && spotWifiLostDialog?.isShowing == true) {
            spotWifiLostDialog?.cancel()
        }
        applicationRestartingDialog?.dismiss()
    }

    /**
     * The base context is wrapped with the app locale before any resources load, so strings and
     * layout direction follow that locale.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(localeManager.setLocale(base))
    }

    /**
     * Reapplies the app locale to this activity on every configuration change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        localeManager.setLocale(this)
    }
}
