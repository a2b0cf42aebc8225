/*
 * Runs the main toolbar: it inflates toolbar_main, looks up its views, and keeps their visibility,
 * enabled state, icons and coin badge in step with a set of option flags, the active user, that
 * user's virtual money, a group color and the spot connection. initialize builds the view holder
 * and prepares the streams, initializeListeners subscribes to them and wires the click handlers,
 * and initialized calls refresh to load the user and group color. Each value from these streams
 * ends in updateUI, which redraws the whole toolbar from the current state, as do most of the
 * option setters at the end. Click handlers read string action names to choose between finishing,
 * going back, doing nothing, or starting another activity with or without finishing the current
 * one.
 */
package de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import de.dortevo.university.mobile.languageapplication.data.tools.Users
import de.dortevo.university.mobile.languageapplication.management.ContentManager
import de.dortevo.university.mobile.languageapplication.management.MainEntryManager
import de.dortevo.university.mobile.languageapplication.message.MessageCenter
import de.dortevo.university.mobile.languageapplication.observable.groupcolor.GroupColorObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.avatar.AvatarCustomizationActivity
import de.dortevo.university.mobile.languageapplication.ui.language.LanguageActivity
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.ToolbarBaseController
import de.dortevo.university.mobile.qrcode.BitmapUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import java.io.Serializable
import org.jalvavo.instancefactory.Fi
import timber.log.Timber

class MainController : ToolbarBaseController() {
    /**
     * Display flags read by updateUI and written by the public setters; the defaults show menu,
     * coins, language and profile and hide the back button and the text title.
     */
    private class Options {
        var enabled = true
        var menuVisible = true
        var backVisible = false
        var titleTextVisible = false
        var coinsVisible = true
        var languageVisible = true
        var languageEnabled = true
        var languageSelected = false
        var profileVisible = true
        var profileEnabled = true
        var profileSelected = false
    }

    /**
     * Inner class so it can read the controller's view; every lookup runs once at construction, so
     * if the view is null or lacks an id the field stays null, and all later uses go through safe
     * calls.
     */
    private inner class UIObjects {
        val topMenuBack: ImageButton? = view?.findViewById(R.id.topMenuBack)
        val topMenuMenu: ImageButton? = view?.findViewById(R.id.topMenuMenu)
        val topMenuLabel: ImageView? = view?.findViewById(R.id.topMenuLabel)
        val topMenuLabelText: TextView? = view?.findViewById(R.id.topMenuLabelText)
        val topMenuCoinButton: ImageButton? = view?.findViewById(R.id.topMenuCoinButton)
        val topMenuCoinWrapper: ConstraintLayout? = view?.findViewById(R.id.topMenuCoinWrapper)
        val topMenuCoinsBadgeView: TextView? = view?.findViewById(R.id.topMenuCoinsBadgeView)
        val topMenuLanguage: ImageButton? = view?.findViewById(R.id.topMenuLanguage)
        val topMenuLanguageWrapper: ConstraintLayout? = view?.findViewById(R.id.topMenuLanguageWrapper)
        val topMenuProfile: ImageButton? = view?.findViewById(R.id.topMenuProfile)
        val topMenuProfileWrapper: ConstraintLayout? = view?.findViewById(R.id.topMenuProfileWrapper)
        val topMenuSpotServerIcon: ImageView? = view?.findViewById(R.id.topMenuSpotServerIcon)
    }

    /**
     * Set in initialize; updateUI checks isInitialized, so stream values or setter calls that come
     * before initialize are ignored, while the label accessors read it directly and need
     * initialize to have run.
     */
    private lateinit var ui: UIObjects
    /**
     * Prepared in initialize and set back to null in destroy.
     */
    private var spotPingObservable: Observable<PingResponse>? = null

    /**
     * Each dependency is fetched through Fi.get on first use and then reused for the life of this
     * controller.
     */
    private val userObservable: UserObservable by lazy { Fi.get(UserObservable::class.java) }
    private val virtualMoneyObservable: VirtualMoneyObservable by lazy { Fi.get(VirtualMoneyObservable::class.java) }
    private val groupColorObservable: GroupColorObservable by lazy { Fi.get(GroupColorObservable::class.java) }
    private val spotClient: SpotClient by lazy { Fi.get(SpotClient::class.java) }
    private val mainEntryManager: MainEntryManager by lazy { Fi.get(MainEntryManager::class.java) }
    private val contentManager: ContentManager by lazy { Fi.get(ContentManager::class.java) }
    private val messageCenter: MessageCenter by lazy { Fi.get(MessageCenter::class.java) }

    private var options: Options = Options()

    /**
     * When set, this runs on a back click instead of actionOnBack.
     */
    var backListener: (() -> Unit)? = null

    /**
     * Values acted on are "finish", "doNothing", "back", "cleanNavigate" and "navigate"; any other
     * string matches no branch, so the click has no effect.
     */
    var actionOnLanguage = "navigate"
    var actionOnProfile = "navigate"
    var actionOnBack = "back"

    /**
     * Starts as Users.fakeAnonymous() so updateUI and the click handlers always have a user;
     * refresh replaces it with the active one.
     */
    private var user: User
    /**
     * Null until the money stream emits; the badge then treats it as 0.
     */
    private var virtualMoney: VirtualMoney? = null
    /**
     * Null until refresh stores a color; while null, the profile button shows the default avatar.
     */
    private var groupColor: Int? = null
    private var virtualMoneyObserver: Observable<VirtualMoney>? = null

    init {
        this.user = Users.fakeAnonymous()
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.toolbar_main
    }

    /**
     * Streams are only assembled here; nothing runs until initializeListeners subscribes. The
     * money stream first resolves the active user, then switches to that user's local money
     * stream.
     */
    override fun initialize() {
        ui = UIObjects()
        spotPingObservable = messageCenter.spotPing.observable()
        virtualMoneyObserver = userObservable.fetchActive().flatMapObservable {
            virtualMoneyObservable.observeLocalVirtualMoney(it)
        }
    }

    /**
     * Both subscriptions observe on the main thread because updateUI changes views; errors from
     * the ping stream are dropped, while errors from the money stream are logged.
     */
    override fun initializeListeners() {
        spotPingObservable?.let { observable ->
            subscription(observable.observeOn(AndroidSchedulers.mainThread()).subscribe({
                updateUI()
            }, {

            }))
        }

        virtualMoneyObserver?.let { observable ->
            subscription(observable.observeOn(AndroidSchedulers.mainThread()).subscribe({
                virtualMoney = it
                updateUI()
            }, {
                Timber.e(it, MainController::class.java.name)
            }))
        }

        // A back click does nothing while the toolbar is disabled; otherwise backListener takes
        // precedence over actionOnBack.
        ui.topMenuBack?.setOnClickListener {
            if (options.enabled) {
                if (backListener != null) {
                    backListener?.invoke()
                    return@setOnClickListener
                }

                when (actionOnBack) {
                    "finish" -> {
                        activity?.get()?.finish()
                    }
                    "doNothing" -> {
                        return@setOnClickListener
                    }
                    "back" -> {
                        activity?.get()?.onBackPressedDispatcher?.onBackPressed()
                    }
                    "cleanNavigate" -> {
                        cleanNavigate(mainEntryManager.mainActivity)
                    }
                    "navigate" -> {
                        navigate(mainEntryManager.mainActivity)
                    }
                }
            }
        }

        // An anonymous user while the spot client is connected gets a message instead of opening
        // avatar customization; updateUI disables these coin views under that same condition.
        ui.topMenuCoinWrapper?.setOnClickListener {
            if (options.enabled) {
                if (Users.isAnonymous(user) && spotClient.isConnected()) {
                    (activity?.get() as? BaseActivity)?.messages?.top?.infoCelebration?.onNext(ParameterizedMessage(R.string.avatar_customize_not_available_for_anonymous_users_in_spot))
                } else {
                    navigate(AvatarCustomizationActivity::class.java)
                }
            }
        }

        // Same check and targets as the coin wrapper, so a tap on the badge behaves like a tap on
        // the coin.
        ui.topMenuCoinsBadgeView?.setOnClickListener {
            if (options.enabled) {
                if (Users.isAnonymous(user) && spotClient.isConnected()) {
                    (activity?.get() as? BaseActivity)?.messages?.top?.infoCelebration?.onNext(ParameterizedMessage(R.string.avatar_customize_not_available_for_anonymous_users_in_spot))
                } else {
                    navigate(AvatarCustomizationActivity::class.java)
                }
            }
        }

        // Both navigation actions pass nonInteractive = false as an intent extra to the language
        // screen.
        ui.topMenuLanguageWrapper?.setOnClickListener {
            if (options.enabled) {
                when (actionOnLanguage) {
                    "finish" -> {
                        activity?.get()?.finish()
                    }
                    "doNothing" -> {
                        return@setOnClickListener
                    }
                    "back" -> {
                        activity?.get()?.onBackPressedDispatcher?.onBackPressed()
                    }
                    "cleanNavigate" -> {
                        cleanNavigate(LanguageActivity::class.java, mapOf("nonInteractive" to false))
                    }
                    "navigate" -> {
                        navigate(LanguageActivity::class.java, mapOf("nonInteractive" to false))
                    }
                }
            }
        }

        // The target screen comes from contentManager for the current user, so it can differ
        // before and after refresh replaces the placeholder user.
        ui.topMenuProfileWrapper?.setOnClickListener {
            if (options.enabled) {
                when (actionOnProfile) {
                    "finish" -> {
                        activity?.get()?.finish()
                    }
                    "doNothing" -> {
                        return@setOnClickListener
                    }
                    "back" -> {
                        activity?.get()?.onBackPressedDispatcher?.onBackPressed()
                    }
                    "cleanNavigate" -> {
                        cleanNavigate(contentManager.getUserProfileActivity(user))
                    }
                    "navigate" -> {
                        navigate(contentManager.getUserProfileActivity(user))
                    }
                }
            }
        }
    }

    /**
     * Runs after listeners are in place, so the first refresh result is drawn at once.
     */
    override fun initialized() {
        refresh()
    }

    /**
     * Base cleanup runs first; clearing the field then drops the reference to the ping stream.
     */
    public override fun destroy() {
        super.destroy()

        spotPingObservable = null
    }

    /**
     * Fetches the active user and stores it, then asks for the user's group color when the spot
     * client is connected, or uses a fixed grey otherwise, stores it, and redraws on the main
     * thread. If fetchActive completes without a user, the later steps never run and no redraw
     * happens; errors are dropped. This is the only place groupColor is set.
     */
    fun refresh() {
        subscription(userObservable.fetchActive().flatMap {
            user = it
            Maybe.just(true)
        }.flatMap {
            if (spotClient.isConnected()) {
                groupColorObservable.fetchGroupColorByUserId(user)
            } else {
                Maybe.just(Color.parseColor("#E2E5E8"))
            }
        }.flatMap {
            groupColor = it
            Maybe.just(true)
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({
            updateUI()
        }, {

        }))
    }

    /**
     * Recomputes every view from options, user, virtualMoney, groupColor and the spot client, so
     * calling it again with unchanged state gives the same result.
     */
    private fun updateUI() {
        if (!::ui.isInitialized) {
            return
        }

        ui.topMenuMenu?.visibility = if (options.menuVisible) View.VISIBLE else View.GONE

        ui.topMenuBack?.visibility = if (options.backVisible) View.VISIBLE else View.GONE

        // The label image and the label text are exclusive: a text title hides the image and the
        // reverse.
        ui.topMenuLabel?.visibility = if (options.titleTextVisible) View.GONE else View.VISIBLE

        ui.topMenuLabelText?.visibility = if (options.titleTextVisible) View.VISIBLE else View.GONE

        ui.topMenuCoinWrapper?.visibility = if (options.coinsVisible) View.VISIBLE else View.GONE

        ui.topMenuLanguageWrapper?.visibility = if (options.languageVisible) View.VISIBLE else View.GONE

        ui.topMenuProfileWrapper?.visibility = if (options.profileVisible) View.VISIBLE else View.GONE

        // The profile button and its wrapper are hidden together, and likewise the language button
        // and its wrapper below.
        ui.topMenuProfile?.visibility = if (options.profileVisible) View.VISIBLE else View.GONE

        ui.topMenuLanguage?.visibility = if (options.languageVisible) View.VISIBLE else View.GONE

        // Only the wrappers get isEnabled; clicks are also gated by options.enabled in the
        // handlers.
        ui.topMenuLanguageWrapper?.isEnabled = options.languageEnabled

        ui.topMenuProfileWrapper?.isEnabled = options.profileEnabled

        // With no button on the left, the label is given the default start margin; if resources is
        // null the margin becomes 0.
        if (!options.menuVisible && !options.backVisible) {
            ui.topMenuLabel?.let {
                val params = it.layoutParams as ConstraintLayout.LayoutParams
                params.marginStart = resources?.getDimensionPixelSize(R.dimen.ak_spacing_default_start) ?: 0
                it.layoutParams = params
            }
        }

        // Money is converted with toInt; a value of 0 or no money yet leaves the badge empty
        // instead of showing a zero, for example null gives 0 and then "".
        ui.topMenuCoinsBadgeView?.text = if (options.coinsVisible) {
            val value = virtualMoney?.value?.toInt() ?: 0
            if (value != 0) activity?.get()?.getString(R.string.formatted_int, value) else ""
        } else {
            ""
        }
        // Coin views are disabled exactly when the user is anonymous and the spot client is
        // connected, the same condition the coin click handlers check.
        ui.topMenuCoinButton?.isEnabled = !Users.isAnonymous(user) || !spotClient.isConnected()
        ui.topMenuCoinWrapper?.isEnabled = !Users.isAnonymous(user) || !spotClient.isConnected()
        ui.topMenuCoinsBadgeView?.isEnabled = !Users.isAnonymous(user) || !spotClient.isConnected()

        // Selected uses a white icon on a rounded dark-blue background; unselected uses a
        // dark-blue icon on a transparent background.
        if (options.languageSelected) {
            ui.topMenuLanguage?.setImageResource(R.drawable.ic_web_white_24dp)
            ui.topMenuLanguage?.setBackgroundResource(R.drawable.button_background_dark_blue_rounded_corners)
        } else {
            ui.topMenuLanguage?.setImageResource(R.drawable.ic_web_dark_blue_24dp)
            ui.topMenuLanguage?.setBackgroundColor(Color.TRANSPARENT)
        }

        // The branch order is selected state, then anonymous, then teacher, then the group-colored
        // avatar. The label lets a drawn colored avatar return early and skip the default-avatar
        // run below it.
        run profileBlock@{
            if (options.profileSelected) {
                if (Users.isAnonymous(user)) {
                    ui.topMenuProfile?.setImageResource(R.drawable.ic_account_outline_white_24dp)
                    ui.topMenuProfile?.setBackgroundResource(R.drawable.button_background_dark_blue_rounded_corners)
                } else if (Users.isTeacher(user)) {
                    ui.topMenuProfile?.setImageResource(R.drawable.ic_account_white_24dp)
                    ui.topMenuProfile?.setBackgroundResource(R.drawable.button_background_dark_blue_rounded_corners)
                } else {
                    // A colored avatar needs a group color, a context and the button; the vector
                    // avatar is drawn with groupColor, passed to roundedCornerBitmap with its own
                    // width, and set as the button image.
                    if ((groupColor != null) && (view?.context != null && ui.topMenuProfile != null)) {
                        view?.context?.let { context ->
                            val originalAvatarBitmap = BitmapUtil.getBitmapFromVectorDrawable(context, R.drawable.ic_dolphin_avatar_transparent, groupColor!!)
                            val rounded = BitmapUtil.roundedCornerBitmap(originalAvatarBitmap, originalAvatarBitmap.width)
                            ui.topMenuProfile?.setImageDrawable(BitmapDrawable(context.resources, rounded))
                            return@profileBlock
                        }
                    }

                    // Default avatar when no group colored avatar could be drawn
                    run {
                        ui.topMenuProfile?.setImageResource(R.drawable.ic_dolphin_avatar_selected)
                        ui.topMenuProfile?.setBackgroundColor(Color.TRANSPARENT)
                    }
                }
            } else {
                if (Users.isAnonymous(user)) {
                    ui.topMenuProfile?.setImageResource(R.drawable.ic_account_outline_dark_blue_24dp)
                    ui.topMenuProfile?.setBackgroundColor(Color.TRANSPARENT)
                } else if (Users.isTeacher(user)) {
                    ui.topMenuProfile?.setImageResource(R.drawable.ic_account_dark_blue_24dp)
                    ui.topMenuProfile?.setBackgroundColor(Color.TRANSPARENT)
                } else {
                    // Same colored-avatar path as the selected case, falling back to the
                    // unselected default avatar.
                    if ((groupColor != null) && (view?.context != null && ui.topMenuProfile != null)) {
                        view?.context?.let { context ->
                            val originalAvatarBitmap = BitmapUtil.getBitmapFromVectorDrawable(context, R.drawable.ic_dolphin_avatar_transparent, groupColor!!)
                            val rounded = BitmapUtil.roundedCornerBitmap(originalAvatarBitmap, originalAvatarBitmap.width)
                            ui.topMenuProfile?.setImageDrawable(BitmapDrawable(context.resources, rounded))
                            return@profileBlock
                        }
                    }

                    // Default avatar when no group colored avatar could be drawn
                    run {
                        ui.topMenuProfile?.setImageResource(R.drawable.ic_dolphin_avatar)
                        ui.topMenuProfile?.setBackgroundColor(Color.TRANSPARENT)
                    }
                }
            }
        }

        // The spot badge shows only while connected, with the profile visible and not selected;
        // its image depends on whether PingResponses.isNotLost reports the current ping.
        ui.topMenuSpotServerIcon?.let {
            it.visibility = if (spotClient.isConnected() && options.profileVisible && !options.profileSelected) {
                View.VISIBLE
            } else {
                View.GONE
            }
            if (it.visibility == View.VISIBLE) {
                it.setImageResource(
                        if (PingResponses.isNotLost(spotClient.getPing())) R.drawable.shape_badge_spot_server_connection_ok else R.drawable.shape_badge_spot_server_connection_warning
                )
            }

            // The badge moves to the center when none of the right-hand buttons is shown
            val topMargin = if (!options.coinsVisible && !options.languageVisible && !options.profileVisible) {
                activity?.get()?.resources?.getDimensionPixelSize(R.dimen.header_badge_spot_margin_center)
            } else {
                activity?.get()?.resources?.getDimensionPixelSize(R.dimen.header_badge_spot_margin_corner)
            }

            (it.parent as ConstraintLayout).let { layout ->
                val constraintSet = ConstraintSet()
                // Copies the parent's current constraints, sets the same margin on top and end,
                // and applies them back; the cast needs the badge's parent to be a
                // ConstraintLayout, and a missing activity gives margin 0.
                constraintSet.clone(layout)
                constraintSet.setMargin(it.id, ConstraintSet.TOP, topMargin ?: 0)
                constraintSet.setMargin(it.id, ConstraintSet.END, topMargin ?: 0)
                constraintSet.applyTo(layout)
            }
        }
    }

    /**
     * Copies each parameter into the intent as an extra, adds NEW_TASK and CLEAR_TOP, starts the
     * activity and swaps in fade animations; if the activity reference is gone, nothing starts.
     */
    private fun navigate(nextActivity: Class<out AppCompatActivity>, redirectParameters: Map<String, Serializable>? = null) {
        val intent = Intent(activity?.get()?.applicationContext, nextActivity)
        redirectParameters?.forEach { (key, value) ->
            intent.putExtra(key, value)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity?.get()?.startActivity(intent)
        activity?.get()?.overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    /**
     * Starts the target first, then finishes the current activity so it is not left behind it.
     */
    private fun cleanNavigate(nextActivity: Class<out AppCompatActivity>, redirectParameters: Map<String, Serializable>? = null) {
        navigate(nextActivity, redirectParameters)
        activity?.get()?.finish()
    }

    /**
     * While false, every click handler returns without acting; the views themselves stay enabled.
     */
    var enabled: Boolean
        get() = options.enabled
        set(value) {
            options.enabled = value
            updateUI()
        }

    /**
     * Writes the text view directly without redrawing; whether it is shown depends on
     * titleTextVisible.
     */
    var label: CharSequence?
        get() = ui.topMenuLabelText?.text
        set(value) {
            ui.topMenuLabelText?.text = value
        }

    /**
     * Menu and back are kept exclusive: setting either flag true clears the other and false sets
     * the other, so menuVisible = false shows the back button.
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

    /**
     * Changes only this flag and skips updateUI, so both left buttons can end up hidden; the
     * change shows on the next redraw.
     */
    var menuVisibleDirect: Boolean
        get() = options.menuVisible
        set(value) {
            options.menuVisible = value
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

    /**
     * Like menuVisibleDirect, sets only this flag and does not redraw.
     */
    var backVisibleDirect: Boolean
        get() = options.backVisible
        set(value) {
            options.backVisible = value
        }

    var titleTextVisible: Boolean
        get() = options.titleTextVisible
        set(value) {
            options.titleTextVisible = value
            updateUI()
        }

    var coinsVisible
        get() = options.coinsVisible
        set(value) {
            options.coinsVisible = value
            updateUI()
        }

    var languageEnabled
        get() = options.languageEnabled
        set(value) {
            options.languageEnabled = value
            updateUI()
        }

    var languageVisible
        get() = options.languageVisible
        set(value) {
            options.languageVisible = value
            updateUI()
        }

    var languageSelected
        get() = options.languageSelected
        set(value) {
            options.languageSelected = value
            updateUI()
        }

    /**
     * Only changes the profile wrapper's isEnabled on the next redraw; the click handler itself
     * checks only options.enabled.
     */
    var profileEnabled
        get() = options.profileEnabled
        set(value) {
            options.profileEnabled = value
            updateUI()
        }

    var profileVisible
        get() = options.profileVisible
        set(value) {
            options.profileVisible = value
            updateUI()
        }

    /**
     * Besides the selected icon styling, a selected profile hides the spot server badge.
     */
    var profileSelected
        get() = options.profileSelected
        set(value) {
            options.profileSelected = value
            updateUI()
        }
}
