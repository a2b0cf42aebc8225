/*
 * Drives a toolbar view: the public properties write into a small Options state and then call
 * updateUI, which redraws the start and close buttons, the label's start margin and a
 * server-connection icon. initialize must run before initializeListeners, because it creates the
 * view lookups and the options and fetches the ping stream that the listeners use. Each ping
 * emission on the main thread redraws the toolbar. A back tap either calls backListener or runs
 * the action named by actionOnBack, which may pop the back stack, finish the activity or start the
 * main entry activity through intent flags.
 */
package de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.m3simple

import android.content.Intent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import de.dortevo.university.mobile.languageapplication.management.MainEntryManager
import de.dortevo.university.mobile.languageapplication.message.MessageCenter
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.setToolbarReviewContentBadge
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.ToolbarBaseController
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.io.Serializable
import org.jalvavo.instancefactory.Fi

class M3SimpleController: ToolbarBaseController() {

    // region properties
    private val spotClient: SpotClient by lazy { Fi.get(SpotClient::class.java) }
    private val mainEntryManager: MainEntryManager by lazy { Fi.get(MainEntryManager::class.java) }
    private val messageCenter: MessageCenter by lazy { Fi.get(MessageCenter::class.java) }

    /**
     * Set in initialize and cleared in destroy; initializeListeners subscribes only when it is
     * non-null.
     */
    private var spotPingObservable: Observable<PingResponse>? = null
    /**
     * Passed to the review badge on the close button when unPublished is set; it stays empty until
     * setBadgeLanguage is called.
     */
    private var language: String = ""
    /**
     * Created in initialize, so reading any property getter before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var options: Options
    private lateinit var ui: UIObjects
    var backListener: (() -> Unit)? = null
    /**
     * Must equal one of the ActionsOnBack constants; the back handler's when has no else branch,
     * so any other string makes a back tap do nothing.
     */
    var actionOnBack: String = Companion.ActionsOnBack.BACK
    var closeListener: (() -> Unit)? = null

    var enabled: Boolean
        get() = options.enabled
        set(value) {
            options.enabled = value
            updateUI()
        }
    /**
     * Menu and back are kept mutually exclusive: setting this true hides back, and setting it
     * false shows back instead.
     */
    var menuVisible: Boolean
        get() = options.menuVisible
        set(value) {
            if (value) {
                options.menuVisible = true
                options.backVisible = false
            } else {
                options.menuVisible = false
                options.backVisible = true
            }
            updateUI()
        }

    var backVisible: Boolean
        get() = options.backVisible
        set(value) {
            if (value) {
                options.menuVisible = false
                options.backVisible = true
            } else {
                options.menuVisible = true
                options.backVisible = false
            }
            updateUI()
        }

    var closeVisible: Boolean
        get() = options.closeVisible
        set(value) {
            options.closeVisible = value
            updateUI()
        }
    /**
     * closeVisible is cleared whether the value is true or false.
     */
    var unPublished: Boolean
        get() = options.unPublished
        set(value) {
            options.unPublished = value
            options.closeVisible = false
            updateUI()
        }

    fun setBadgeLanguage(language: String) {
        this.language = language
        updateUI()
    }

    /**
     * When no start icon viewable it's for backVisible  = false and menuVisible = false
     */
    var noStartIcon: Boolean
        get() = !(backVisible || menuVisible)
        set(value) {
            // Setting false does not restore the earlier state; it goes through backVisible, so
            // the back button shows and the menu hides.
            if (value) {
                options.menuVisible = false
                options.backVisible = false
                updateUI()
            } else {
                backVisible = true
            }
        }
    // endregion

    // region life cycle
    override fun getLayoutResourceId(): Int {
        return R.layout.toolbar_m3simple
    }

    override fun initialize() {
        ui = UIObjects()
        options = Options()

        // BOUNDS makes the elevation shadow follow the view's rectangle; the elevation falls back
        // to 0 when resources are unavailable.
        view?.let {
            it.outlineProvider = ViewOutlineProvider.BOUNDS
            ViewCompat.setElevation(it, resources?.getDimensionPixelSize(R.dimen.toolbar_elevation)?.toFloat() ?: 0f)
        }

        spotPingObservable = messageCenter.spotPing.observable()
    }

    override fun initializeListeners() {
        // The error handler is empty, so stream errors are swallowed; the disposable is handed to
        // the base controller through subscription.
        spotPingObservable?.observeOn(AndroidSchedulers.mainThread())?.subscribe(
            {
                updateUI()
            },
            {})?.let { subscription(it) }


        ui.topMenuBack.setOnClickListener {
            // While disabled, back taps are ignored; the close button has no such check.
            if (options.enabled) {
                if (backListener != null) {
                    backListener!!.invoke()
                } else {

                    // For example, CLEAN_NAVIGATE starts the main entry activity and then finishes
                    // the current one, whereas NAVIGATE leaves it in place.
                    when (actionOnBack) {
                        Companion.ActionsOnBack.BACK -> {
                            activity?.get()?.onBackPressedDispatcher?.onBackPressed()
                        }

                        Companion.ActionsOnBack.FINISH -> {
                            activity?.get()?.finish()
                        }

                        Companion.ActionsOnBack.NAVIGATE -> {
                            navigate(mainEntryManager.mainActivity )
                        }

                        Companion.ActionsOnBack.CLEAN_NAVIGATE -> {
                            cleanNavigate(mainEntryManager.mainActivity )
                        }

                        Companion.ActionsOnBack.DO_NOTHING -> {
                            return@setOnClickListener
                        }
                    }
                }
            }
        }

        // A set closeListener replaces the default of dispatching a system back press.
        ui.topMenuClose.setOnClickListener {
            if (closeListener != null) {
                closeListener?.invoke()
            } else {
                activity?.get()?.onBackPressedDispatcher?.onBackPressed()
            }
        }
    }

    override fun destroy() {
        super.destroy()
        spotPingObservable = null
    }

    override fun initialized() {}
    // endregion

    // region  ui
    private fun updateUI() {
        // Setters may run before initialize; until ui exists they only store their options, and
        // the next updateUI applies them.
        if (!::ui.isInitialized) return
        ui.topMenuMenu.visibility = if (!options.menuVisible) View.GONE else View.VISIBLE
        ui.topMenuBack.visibility = if (!options.backVisible) View.GONE else View.VISIBLE
        // The badge is only applied here, never removed, so turning unPublished off later leaves
        // it on the close button.
        if (options.unPublished) {
            setToolbarReviewContentBadge(ui.topMenuClose, language, false)
        }
        ui.topMenuClose.visibility = if (!options.closeVisible) View.GONE else View.VISIBLE

        val label = ui.topMenuLabel
        val parent: ConstraintLayout = label.parent as ConstraintLayout
        // Cloning the parent's current constraints and applying them back changes only the label's
        // start margin. The header margin is used when neither start icon shows, and the label
        // spacing otherwise.
        val constraintSet: ConstraintSet = ConstraintSet()
        constraintSet.clone(parent)
        if (!options.backVisible && !options.menuVisible) {
            constraintSet.setMargin(
                ui.topMenuLabel.id,
                ConstraintSet.START,
                resources?.getDimensionPixelSize(R.dimen.ak_spacing_header6_margin_top) ?: 0)
        } else {
            constraintSet.setMargin(
                ui.topMenuLabel.id,
                ConstraintSet.START,
                resources?.getDimensionPixelSize(R.dimen.top_menu_label_spacing) ?: 0)
        }
        constraintSet.applyTo(parent)

        val spotIcon = ui.topMenuSpotServerIcon
        // The icon is hidden while disconnected. When connected, the ok or warning drawable is
        // chosen by PingResponses.isNotLost on the client's latest ping.
        spotIcon.visibility = if (spotClient.isConnected()) View.VISIBLE else View.GONE
        if (spotIcon.visibility == View.VISIBLE) {
            spotIcon.setImageResource(
                if (PingResponses.isNotLost(spotClient.ping)) {
                    R.drawable.shape_badge_spot_server_connection_ok
                } else {
                    R.drawable.shape_badge_spot_server_connection_warning
                }
            )
        }
    }
    // endregion

    // region navigation
    private fun navigate(
        nextActivity: Class<out AppCompatActivity>,
        redirectParameters: Map<String, Serializable>? = null) {
        // If the activity reference is gone, the context is null, and startActivity below is
        // skipped by the safe calls.
        val intent = Intent(activity?.get()?.applicationContext, nextActivity)
        redirectParameters?.forEach {
            intent.putExtra(it.key, it.value)
        }
        // With CLEAR_TOP, an existing instance of the target in the task has the activities above
        // it removed instead of a second copy being stacked.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
        )
        activity?.get()?.startActivity(intent)
        activity?.get()?.overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    private fun cleanNavigate(
        nextActivity: Class<out AppCompatActivity>,
        redirectParameters: Map<String, Serializable>? = null) {
        // Finishing after starting removes the current activity as well, so back does not return
        // to it.
        navigate(nextActivity, redirectParameters)
        activity?.get()?.finish()
    }
    // endregion

    // region inner classes
    private inner class Options {
        /**
         * Defaults: enabled, menu shown, back, close and review badge off.
         */
        var enabled = true
        var menuVisible = true
        var backVisible = false
        var closeVisible = false
        var unPublished = false
    }

    private inner class UIObjects {
        /**
         * The view!! lookups throw if the view is not inflated, so this is only built in
         * initialize.
         */
        val topMenuBack: ImageButton = view!!.findViewById(R.id.topMenuBack)
        val topMenuMenu: ImageButton = view!!.findViewById(R.id.topMenuMenu)
        val topMenuLabel: ImageView = view!!.findViewById(R.id.topMenuLabel)
        val topMenuSpotServerIcon: ImageView = view!!.findViewById(R.id.topMenuSpotServerIcon)
        val topMenuClose: ImageView = view!!.findViewById(R.id.topMenuClose)
    }
    // endregion

    companion object {
        /**
         * Plain string constants matched against actionOnBack in the back click handler.
         */
        class ActionsOnBack {
            companion object {
                const val BACK = "back"
                const val FINISH = "finish"
                const val NAVIGATE = "navigate"
                const val CLEAN_NAVIGATE = "cleanNavigate"
                const val DO_NOTHING = "doNothing"
            }
        }
    }
}
