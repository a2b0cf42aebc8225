/*
 * Draws a top bar whose menu, back, coin, language, profile and spot-server views are shown,
 * hidden, enabled and highlighted from private flags that the host sets through the public toggle
 * methods. MainTopMenuViewModel streams feed the fragment: user, group colour and virtual money
 * updates are stored in fields and each triggers updateUI, which reapplies every flag on the UI
 * thread. State strings drive navigation, and "redirect" or "cleanRedirect" ends in redirect(),
 * which builds an intent from the class last sent by viewModel.next and the pending redirect
 * parameters. The ui holder must exist before initializeListeners runs, because it dereferences ui
 * at once, and the views exist only after onCreateView has returned.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.maintopmenu

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import de.dortevo.university.mobile.languageapplication.data.tools.Users
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.BaseFragment
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.qrcode.BitmapUtil
import java.io.Serializable
import java.util.concurrent.TimeUnit

/**
 * Clicks on the bar either go to the view model or finish the host activity, depending on
 * actionOnLanguage, actionOnProfile and finishOnBack.
 */
class MainTopMenuFragment : BaseFragment() {

    /**
     * Values accepted by actionOnLanguage and actionOnProfile; ACTION_DO_NOTHING has no branch of
     * its own and lands in the click handlers' else case, as does any other string.
     */
    companion object {
        const val ACTION_NAVIGATE = "navigate"
        const val ACTION_CLEAN_NAVIGATE = "cleanNavigate"
        const val ACTION_FINISH = "finish"
        const val ACTION_DO_NOTHING = "doNothing"
    }

    /**
     * Both click actions default to navigating without closing the current activity.
     */
    var actionOnLanguage = ACTION_NAVIGATE
    var actionOnProfile = ACTION_NAVIGATE

    /**
     * Only the viewModel.next subscription assigns this, so redirect() needs that stream to have
     * emitted first; otherwise reading the lateinit field throws.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>

    private lateinit var ui: UIObjects
    override val viewModelClass: Class<MainTopMenuViewModel> = MainTopMenuViewModel::class.java
    /**
     * Narrows the base fragment's view model to this subtype, so the casts happen once, on first
     * access.
     */
    override val viewModel: MainTopMenuViewModel by lazy {
        super.viewModel as MainTopMenuViewModel
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base result is discarded, and the layout is inflated with attachToRoot false because
        // the returned view is attached by the fragment machinery.
        super.onCreateView(inflater, container, savedInstanceState)

        val viewCompose = inflater.inflate(
            R.layout.fragment_top_menu_main,
            container,
            false
        )

        return viewCompose
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning to a screen repeats the same initialization that
        // refresh() triggers on demand.
        viewModel.initialize()
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onPause()
    }

    override fun initialize() {
        super.initialize()

        // UIObjects looks up its views from the fragment's current view at construction, so
        // building it before a view exists leaves every field null, and no listener or update
        // would reach the screen.
        ui = UIObjects()
    }

    override fun initializeListeners() {
        // Throttled states keep only the first emission in each 500 ms window, so two "redirect"
        // states 200 ms apart start one activity, not two.
        subscription(
            viewModel.state
                .filter { States.shallThrottle(it) }
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribeUiThread(this) {
                    when(it) {
                        "redirect" -> redirect()
                        "cleanRedirect" -> {
                            // Starting the next activity before finishing the host keeps the
                            // host's activity context available while the intent is launched.
                            redirect()
                            activity?.finish()
                        }
                    }
                }
        )

        // Non-throttled states pass straight through; the three handlers they map to are empty.
        subscription(
            viewModel.state
                .filter { !States.shallThrottle(it) }
                .subscribeUiThread(this) {
                    when (it) {
                        "complete" -> complete()
                        "error" -> error()
                        "loading" -> loading()
                    }
                }
        )

        // Only stores the target class and touches no views, so it subscribes without switching to
        // the UI thread.
        subscription(
            viewModel.next
                .subscribe(
                    {
                        nextActivity = it
                    }
                )
        )

        // Parameters are replaced wholesale by each emission and consumed by the next redirect.
        subscription(
            viewModel.redirectParameters
                .subscribeUiThread(requireActivity()) {
                    redirectParameters = it
                }
        )

        // User, group colour and money each store their value and then redraw the whole bar, since
        // profile icons and the badge text depend on them.
        subscription(
            viewModel.activeUser
                .subscribeUiThread(this) {
                    activeUser = it
                    updateUI()
                }
        )

        subscription(
            viewModel.groupColor
                .subscribeUiThread(this) {
                    groupColor = it
                    updateUI()
                }
        )

        subscription(
            viewModel.virtualMoney
                .subscribeUiThread(this) {
                    currentVirtualMoney = it
                    updateUI()
                }
        )

        // The emitted item is ignored; the icon colour is recomputed from
        // viewModel.spotClientPing, and the work is posted to the UI thread because this
        // subscription does not switch threads itself.
        subscription(
            viewModel.spotPing
                .subscribe(
                    {
                        activity?.runOnUiThread { updateUISpotServerIconColor() }
                    }
                )
        )

        ui.topMenuBack?.let { topMenuBack ->
            topMenuBack.setOnClickListener {
                // All bar clicks are ignored while disable() is in effect; with finishOnBack set,
                // back goes through the activity's back dispatcher instead of the view model's
                // home().
                if (enabled) {
                    if (finishOnBack) activity?.onBackPressedDispatcher?.onBackPressed()
                    else viewModel.home()
                }
            }
        }

        ui.toolbarCoinWrapper?.let { toolbarCoinWrapper ->
            toolbarCoinWrapper.setOnClickListener {
                if (enabled) {
                    // An anonymous user connected to a spot gets an info message instead of avatar
                    // customization; the coin badge below repeats the same rule.
                    if (Users.isAnonymous(activeUser) && viewModel.isSpotClientConnected()) {
                        (activity as? BaseActivity)?.messages?.top?.infoCelebration?.onNext(
                            ParameterizedMessage(R.string.avatar_customize_not_available_for_anonymous_users_in_spot)
                        )
                    } else viewModel.avatarCustomization()
                }
            }
        }

        ui.topMenuCoinsBadgeView?.let { topMenuCoinsBadgeView ->
            topMenuCoinsBadgeView.setOnClickListener {
                if (enabled) {
                    if (Users.isAnonymous(activeUser) && viewModel.isSpotClientConnected()) {
                        (activity as? BaseActivity)?.messages?.top?.infoCelebration?.onNext(
                            ParameterizedMessage(R.string.avatar_customize_not_available_for_anonymous_users_in_spot)
                        )
                    } else viewModel.avatarCustomization()
                }
            }
        }

        ui.topMenuLanguageWrapper?.let { topMenuLanguageWrapper ->
            topMenuLanguageWrapper.setOnClickListener {
                if (enabled) {
                    // ACTION_CLEAN_NAVIGATE passes true, ACTION_NAVIGATE passes false, and
                    // ACTION_FINISH closes the activity without asking the view model.
                    when(actionOnLanguage) {
                        ACTION_NAVIGATE -> viewModel.language(false)
                        ACTION_CLEAN_NAVIGATE -> viewModel.language(true)
                        ACTION_FINISH -> activity?.finish()
                        else -> { /* Do nothing */ }
                    }
                }
            }
        }

        ui.topMenuProfileWrapper?.let { topMenuProfileWrapper ->
            topMenuProfileWrapper.setOnClickListener {
                if (enabled) {
                    when(actionOnProfile) {
                        ACTION_NAVIGATE -> viewModel.profile(false)
                        ACTION_CLEAN_NAVIGATE -> viewModel.profile(true)
                        ACTION_FINISH -> activity?.finish()
                        else -> { /* Do nothing */ }
                    }
                }
            }
        }
    }

    fun refresh() {
        viewModel.initialize()
    }

    fun home() {
        viewModel.home()
    }

    /**
     * Every field is nullable and every use goes through a safe call, so a view missing from the
     * inflated layout is skipped.
     */
    private inner class UIObjects {
        val toolbarCoinButton: ImageButton? = view?.findViewById(R.id.toolbarCoinButton)
        val toolbarCoinWrapper: ConstraintLayout? = view?.findViewById(R.id.toolbarCoinWrapper)
        val topMenuBack: ImageButton? = view?.findViewById(R.id.topMenuBack)
        val topMenuCoinsBadgeView: TextView? = view?.findViewById(R.id.topMenuCoinsBadgeView)
        val topMenuLanguage: ImageButton? = view?.findViewById(R.id.topMenuLanguage)
        val topMenuLanguageWrapper: ConstraintLayout? = view?.findViewById(R.id.topMenuLanguageWrapper)
        val topMenuMenu: ImageButton? = view?.findViewById(R.id.topMenuMenu)
        val topMenuProfile: ImageButton? = view?.findViewById(R.id.topMenuProfile)
        val topMenuProfileWrapper: ConstraintLayout? = view?.findViewById(R.id.topMenuProfileWrapper)
        val topMenuSpotServerIcon: ImageView? = view?.findViewById(R.id.topMenuSpotServerIcon)
    }

    /**
     * showMenu and showBack only set flags and do not redraw, so their effect shows at the next
     * updateUI call; all the other toggles redraw at once.
     */
    private var enabled = true
    var finishOnBack = false
    private var visibleMenu = true
    private var visibleBack = false
    private var visibleCoin = false
    private var visibleLanguage = true
    private var visibleProfile = true
    private var activeLanguage = true
    private var activeProfile = true
    private var markLanguage = false
    private var markProfile = false


    /**
     * Emptied after each redirect so that extras are not carried into a later navigation.
     */
    private var redirectParameters: Map<String, Serializable> = HashMap()
    /**
     * Starts as Users.fakeAnonymous(), so profile icons use the anonymous branch until the view
     * model emits a user.
     */
    private var activeUser: User = Users.fakeAnonymous()
    private var groupColor: Int? = null
    /**
     * Starts at zero, which keeps the coin badge text empty until real money arrives.
     */
    private var currentVirtualMoney = VirtualMoney("", 0.0.toDouble())


    fun enable() {
        enabled = true
    }

    fun disable() {
        enabled = false
    }

    fun showMenu() {
        visibleMenu = true
        visibleBack = false
    }

    fun showBack() {
        visibleMenu = false
        visibleBack = true
    }

    fun showCoin() {
        visibleCoin = true
        updateUI()
    }

    fun hideCoin() {
        visibleCoin = false
        updateUI()
    }

    fun showLanguage() {
        visibleLanguage = true
        updateUI()
    }

    fun hideLanguage() {
        visibleLanguage = false
        updateUI()
    }

    fun activateLanguage() {
        activeLanguage = true
        updateUI()
    }

    fun deactivateLanguage() {
        activeLanguage = false
        updateUI()
    }

    fun markLanguage() {
        markLanguage = true
        updateUI()
    }

    fun unmarkLanguage() {
        markLanguage = false
        updateUI()
    }

    fun showProfile() {
        visibleProfile = true
        updateUI()
    }

    fun hideProfile() {
        visibleProfile = false
        updateUI()
    }

    fun activateProfile() {
        activeProfile = true
        updateUI()
    }

    fun deactivateProfile() {
        activeProfile = false
        updateUI()
    }

    fun markProfile() {
        markProfile = true
        updateUI()
    }

    fun unmarkProfile() {
        markProfile = false
        updateUI()
    }

    private fun updateUI() {
        // Toggles may be called before initialize(), so the lateinit check turns such early calls
        // into no-ops.
        activity?.runOnUiThread {
            // Views are not looked up before initialize() has run
            if (!this::ui.isInitialized) return@runOnUiThread
            ui
                .topMenuMenu
                ?.visibility =
                if (visibleMenu) View.VISIBLE else View.GONE
            ui
                .topMenuBack
                ?.visibility =
                if (visibleBack) View.VISIBLE else View.GONE
            ui
                .toolbarCoinWrapper
                ?.visibility =
                if (visibleCoin) View.VISIBLE else View.GONE
            ui
                .topMenuLanguageWrapper
                ?.visibility =
            if (visibleLanguage) View.VISIBLE else View.GONE
            ui
                .topMenuProfileWrapper
                ?.visibility =
                if (visibleProfile) View.VISIBLE else View.GONE
            // Margins are set before visibility, and colour after it, because
            // updateUISpotServerIconColor only acts on an icon that is already VISIBLE.
            updateUISpotServerIcon()
            // The spot badge shows only while connected to a spot and while the profile is not
            // marked.
            ui
                .topMenuSpotServerIcon
                ?.visibility =
                if (!markProfile && viewModel.isSpotClientConnected()) View.VISIBLE else View.GONE
            updateUISpotServerIconColor()
            ui
                .topMenuCoinsBadgeView
                ?.text =
                if (!visibleCoin || currentVirtualMoney.value.toInt() == 0) ""
                else requireContext().getString(
                    R.string.formatted_int,
                    currentVirtualMoney.value.toInt()
                )
            // Language and profile wrappers can stay visible while disabled, since isEnabled
            // follows the active flags separately from visibility.
            ui
                .topMenuLanguageWrapper
                ?.isEnabled = activeLanguage
            ui
                .topMenuProfileWrapper
                ?.isEnabled = activeProfile
            updateUIMarkLanguage()
            updateUIMarkProfile()
        }
    }

    /**
     * A hidden icon is left unchanged; a visible one shows the ok badge when
     * PingResponses.isNotLost accepts the current ping, else the warning badge.
     */
    private fun updateUISpotServerIconColor() {
        if (ui.topMenuSpotServerIcon?.visibility == View.VISIBLE) {
            ui.topMenuSpotServerIcon?.setImageResource(
                if (PingResponses.isNotLost(viewModel.spotClientPing)) {
                        R.drawable.shape_badge_spot_server_connection_ok
                    } else {
                        R.drawable.shape_badge_spot_server_connection_warning
                    }
            )
        }
    }

    private fun updateUIMarkLanguage() {
        // Marked means a white icon on the dark blue rounded background; unmarked means a dark
        // blue icon on a transparent background.
        if (markLanguage) {
            ui.topMenuLanguage
                ?.setImageResource(R.drawable.ic_web_white_24dp)
            ui.topMenuLanguage
                ?.setBackgroundResource(R.drawable.button_background_dark_blue_rounded_corners)
        } else {
            ui.topMenuLanguage
                ?.setImageResource(R.drawable.ic_web_dark_blue_24dp)
            ui.topMenuLanguage
                ?.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    private fun updateUIMarkProfile() {
        if (markProfile) {
            // Anonymous is tested before teacher, so a user matching both gets the anonymous
            // icons.
            when {
                Users.isAnonymous(activeUser) -> {
                    ui.topMenuProfile
                        ?.setImageResource(R.drawable.ic_account_outline_white_24dp)
                    ui.topMenuProfile
                        ?.setBackgroundResource(R.drawable.button_background_dark_blue_rounded_corners)
                }
                Users.isTeacher(activeUser) -> {
                    ui.topMenuProfile
                        ?.setImageResource(R.drawable.ic_account_white_24dp)
                    ui.topMenuProfile
                        ?.setBackgroundResource(R.drawable.button_background_dark_blue_rounded_corners)
                }
                else -> {
                    ui.topMenuProfile
                        ?.setImageResource(R.drawable.ic_dolphin_avatar_selected)
                    ui.topMenuProfile
                        ?.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        } else {
            when {
                Users.isAnonymous(activeUser) -> {
                    ui.topMenuProfile
                        ?.setImageResource(R.drawable.ic_account_outline_dark_blue_24dp)
                    ui.topMenuProfile
                        ?.setBackgroundColor(Color.TRANSPARENT)
                }
                Users.isTeacher(activeUser) -> {
                    ui.topMenuProfile
                        ?.setImageResource(R.drawable.ic_account_dark_blue_24dp)
                    ui.topMenuProfile
                        ?.setBackgroundColor(Color.TRANSPARENT)
                }
                else -> {
                    // A regular unmarked user with a known group colour gets the transparent
                    // avatar tinted with that colour and rounded using its own width; this branch
                    // sets no background.
                    groupColor?.let { gc ->
                        context?.let { c ->
                            val drawable =
                                BitmapUtil.getBitmapFromVectorDrawable(c, R.drawable.ic_dolphin_avatar_transparent, gc)
                            val bitmap = BitmapUtil.roundedCornerBitmap(drawable, drawable.width)

                            ui
                                .topMenuProfile
                                ?.setImageDrawable(BitmapDrawable(c.resources, bitmap))

                        }
                    } ?: run {
                        ui.topMenuProfile
                            ?.setImageResource(R.drawable.ic_dolphin_avatar)
                        ui.topMenuProfile
                            ?.setBackgroundColor(Color.TRANSPARENT)
                    }
                }
            }
        }
    }

    private fun updateUISpotServerIcon() {
        if (ui.topMenuSpotServerIcon != null) {
            // If any of coin, language or profile is visible the badge sits at the corner margin,
            // otherwise at the centre margin; 0 is used when there is no activity.
            val dimensionPixelSize = (if (visibleCoin || visibleLanguage || visibleProfile) {
                activity?.resources?.getDimensionPixelSize(R.dimen.header_badge_spot_margin_corner)
            } else {
                activity?.resources?.getDimensionPixelSize(R.dimen.header_badge_spot_margin_center)
            }) ?: 0

            // The icon's parent must be a ConstraintLayout, otherwise this cast throws.
            val layout: ConstraintLayout =
                (ui.topMenuSpotServerIcon!!.parent as ConstraintLayout)
            // The current constraints are copied, only the END and TOP margins of the icon are
            // changed, and the result is written back to the same layout.
            val set = ConstraintSet()
            set.clone(layout)
            set.setMargin(ui.topMenuSpotServerIcon!!.id, ConstraintSet.END, dimensionPixelSize)
            set.setMargin(ui.topMenuSpotServerIcon!!.id, ConstraintSet.TOP, dimensionPixelSize)
            set.applyTo(layout)
        }
    }

    override fun initializeUi() {
    }

    private fun redirect() {
        // Every pending parameter becomes an intent extra under its own key.
        val intent = Intent(context, nextActivity)
        for (parameter in redirectParameters) {
            intent.putExtra(parameter.key, parameter.value)
        }

        redirectParameters = HashMap()

        // With CLEAR_TOP, an instance of the target already in the task has the activities above
        // it cleared and is brought forward instead of being stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)

        activity?.let {
            // The fade animations are applied after startActivity so they govern the switch to the
            // new activity.
            it.overrideTransition(null, R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * State handlers for "complete", "error" and "loading" do nothing.
     */
    private fun complete() {}

    private fun error() {}

    private fun loading() {}
}
