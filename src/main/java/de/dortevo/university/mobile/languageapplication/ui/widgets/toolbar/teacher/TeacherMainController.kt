/*
 * Runs the toolbar for teacher screens: a back or menu button, a title label, language and profile
 * buttons, a server-status icon and an optional more-options button, each tap either leaving the
 * current screen or opening another activity. initialize must run first, because it creates the
 * view lookups and the Options object that every other member reads. Each public property setter
 * writes its flag into Options and calls updateUI, which redraws the whole toolbar from Options
 * and the current user. The active user arrives through a subscription started in initialized;
 * each emission redraws the profile icon.
 */
package de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.tools.Users
import de.dortevo.university.mobile.languageapplication.management.ContentManager
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient
import de.dortevo.university.mobile.languageapplication.ui.language.LanguageActivity
import de.dortevo.university.mobile.languageapplication.ui.teachermain.TeacherMainActivity
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.ToolbarBaseController

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import org.jalvavo.instancefactory.Fi

/**
 * Subclasses can replace updateUI and redirect, and extend UIObjects and Options, to change how
 * the shared state is drawn or where taps lead.
 */
open class TeacherMainController: ToolbarBaseController() {
    override fun getLayoutResourceId() = R.layout.toolbar_teacher_main

    /**
     * Each lookup runs once, when the instance is built in initialize, against the controller's
     * current view; a null view, a missing id or a view of another type leaves that field null,
     * and every later use is null-safe, so such views are just skipped.
     */
    protected open inner class UIObjects {
        val topMenuBack         = view?.findViewById(R.id.topMenuBack)          as? ImageButton
        val topMenuMenu         = view?.findViewById(R.id.topMenuMenu)          as? ImageButton
        val topMenuLabel        = view?.findViewById(R.id.topMenuLabel)         as? TextView

        val topMenuLanguage                 = view?.findViewById(R.id.topMenuLanguage)              as? ImageButton
        val topMenuLanguageWrapper          = view?.findViewById(R.id.topMenuLanguageWrapper)       as? ConstraintLayout
        val topMenuProfile                  = view?.findViewById(R.id.topMenuProfile)               as? ImageButton
        val topMenuProfileWrapper           = view?.findViewById(R.id.topMenuProfileWrapper)        as? ConstraintLayout
        val topMenuSpotServerIcon           = view?.findViewById(R.id.topMenuSpotServerIcon)        as? ImageView
        val topMenuMoreOptions              = view?.findViewById(R.id.topMenuMoreOptions)           as? ImageButton
        val topMenuMoreOptionsWrapper       = view?.findViewById(R.id.topMenuMoreOptionsWrapper)    as? ConstraintLayout
    }

    /**
     * Holds the wanted toolbar state apart from the views, so updateUI can redraw everything at
     * any time; by default the menu, language and profile buttons are shown and the back and
     * more-options buttons are hidden.
     */
    protected open class Options {
        var enabled: Boolean = true

        var menuVisible: Boolean = true

        var backVisible: Boolean = false

        var languageVisible: Boolean = true
        var languageEnabled: Boolean = true
        var languageSelected: Boolean = false

        var profileVisible: Boolean = true
        var profileEnabled: Boolean = true
        var profileSelected: Boolean = false

        var moreOptionsVisible: Boolean = false
        var moreOptionsEnabled: Boolean = true
    }

    /**
     * Resolved through Fi.get only on first use, so nothing is fetched until initialized, a click
     * or updateUI needs it.
     */
    private val userObservable: UserObservable by lazy {
        Fi.get(UserObservable::class.java)
    }
    private val spotClient: SpotClient by lazy {
        Fi.get(SpotClient::class.java)
    }
    private val contentManager: ContentManager by lazy {
        Fi.get(ContentManager::class.java)
    }

    /**
     * Both are set together in initialize; updateUI checks only ui, and any property that reads
     * options or ui before initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var ui: UIObjects
    private lateinit var options: Options

    /**
     * Each flag picks between leaving the current screen and opening the target activity through
     * redirect.
     */
    var finishOnBack     = false
    var finishOnLanguage = false
    var finishOnProfile  = false

    /**
     * moreListener gets the clicked wrapper view; with no listener set, a tap on more options does
     * nothing.
     */
    var backListener: (() -> Unit)? = null
    var moreListener: ((View) -> Unit)? = null

    /**
     * Starts as an anonymous placeholder, so until fetchActive emits, the profile icon shows its
     * anonymous form and the profile tap passes this placeholder to contentManager.
     */
    private var user: User = Users.fakeAnonymous()

    override fun initialize() {
        ui = UIObjects()
        options = Options()

        view?.let {
            // BOUNDS gives the view a rectangular outline, which the elevation set next needs to
            // cast a shadow; without resources the elevation falls back to 0.
            it.outlineProvider = ViewOutlineProvider.BOUNDS
            ViewCompat.setElevation(it, resources?.getDimensionPixelSize(R.dimen.toolbar_elevation)?.toFloat() ?: 0.0f)
        }
    }

    override fun initializeListeners() {
        // Every handler first checks options.enabled, so disabling the toolbar blocks all taps
        // while the views still look active.
        ui.topMenuBack?.setOnClickListener {
            if (!options.enabled) {
                return@setOnClickListener
            }

            // a set back listener takes precedence over the default back handling
            backListener
                ?.invoke()
                ?: run {
                    // The else branch runs only when backListener is null, since invoking it
                    // returns Unit, which is never null.
                    if (finishOnBack) {
                        activity?.get()?.onBackPressedDispatcher?.onBackPressed()
                    } else {
                        redirect(TeacherMainActivity::class.java)
                    }
                }
        }
        // The listener sits on the wrapper, not the ImageButton; updateUI sets the wrapper's
        // isEnabled from languageEnabled, and a disabled view does not call its click listener.
        ui.topMenuLanguageWrapper?.setOnClickListener {
            if (!options.enabled) {
                return@setOnClickListener
            }

            if (finishOnLanguage) {
                activity?.get()?.finish()
            } else {
                redirect(LanguageActivity::class.java)
            }
        }
        ui.topMenuProfileWrapper?.setOnClickListener {
            if (!options.enabled) {
                return@setOnClickListener
            }

            if (finishOnProfile) {
                activity?.get()?.finish()
            } else {
                // The target activity is chosen by contentManager from the user known at tap time.
                redirect(contentManager.getUserProfileActivity(user))
            }
        }
        ui.topMenuMoreOptionsWrapper?.setOnClickListener {
            if (!options.enabled) {
                return@setOnClickListener
            }

            moreListener?.invoke(it)
        }
    }

    /**
     * Results are observed on the main thread because updateUI touches views; errors go to an
     * empty handler, so after a failure the placeholder user stays.
     */
    override fun initialized() {
        subscription(
            userObservable.fetchActive()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        user = it
                        updateUI()
                    },
                    {
                    }
                )
        )
    }

    /**
     * updateUI does not read this flag; it only gates the click handlers.
     */
    var enabled: Boolean
        get() = options.enabled
        set(value) {
            options.enabled = value
            updateUI()
        }

    /**
     * Kept only in the TextView, not in Options, so updateUI never resets it.
     */
    var label: CharSequence?
        get() = ui.topMenuLabel?.text
        set(value) {
            ui.topMenuLabel?.text = value
        }

    /**
     * Menu and back are kept exclusive: false here shows the back button instead, e.g. menuVisible
     * = false gives menu GONE and back VISIBLE.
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
     * Sets only this flag and skips updateUI, so both buttons can end up shown or hidden, and the
     * change appears only at the next updateUI call.
     */
    var menuVisibleDirect: Boolean
        get() = options.menuVisible
        set(value) {
            options.menuVisible = value
        }

    /**
     * Mirror of menuVisible: true shows back and hides the menu, false the reverse.
     */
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
     * Same as menuVisibleDirect: no redraw and no change to the menu flag.
     */
    var backVisibleDirect: Boolean
        get() = options.backVisible
        set(value) {
            options.backVisible = value
        }

    /**
     * These setters each store one flag and redraw the whole toolbar at once.
     */
    var languageEnabled: Boolean
        get() = options.languageEnabled
        set(value) {
            options.languageEnabled = value
            updateUI()
        }
    var languageVisible: Boolean
        get() = options.languageVisible
        set(value) {
            options.languageVisible = value
            updateUI()
        }
    var languageSelected: Boolean
        get() = options.languageSelected
        set(value) {
            options.languageSelected = value
            updateUI()
        }

    var profileEnabled: Boolean
        get() = options.profileEnabled
        set(value) {
            options.profileEnabled = value
            updateUI()
        }
    var profileVisible: Boolean
        get() = options.profileVisible
        set(value) {
            options.profileVisible = value
            updateUI()
        }
    var profileSelected: Boolean
        get() = options.profileSelected
        set(value) {
            options.profileSelected = value
            updateUI()
        }

    var moreOptionsEnabled: Boolean
        get() = options.moreOptionsEnabled
        set(value) {
            options.moreOptionsEnabled = value
            updateUI()
        }
    var moreOptionsVisible: Boolean
        get() = options.moreOptionsVisible
        set(value) {
            options.moreOptionsVisible = value
            updateUI()
        }

    /**
     * Rebuilds every visibility, enabled state and icon from Options and user; before initialize
     * has set ui it does nothing, so setters called early leave their flags to be drawn later.
     */
    protected open fun updateUI() {
        if (!this::ui.isInitialized) { return }

        ui.topMenuMenu?.visibility                  = if (options.menuVisible)              View.VISIBLE else View.GONE
        ui.topMenuBack?.visibility                  = if (options.backVisible)              View.VISIBLE else View.GONE
        ui.topMenuProfile?.visibility               = if (options.profileVisible)           View.VISIBLE else View.GONE
        ui.topMenuProfileWrapper?.visibility        = if (options.profileVisible)           View.VISIBLE else View.GONE
        ui.topMenuLanguage?.visibility              = if (options.languageVisible)          View.VISIBLE else View.GONE
        ui.topMenuLanguageWrapper?.visibility       = if (options.languageVisible)          View.VISIBLE else View.GONE
        ui.topMenuMoreOptions?.visibility           = if (options.moreOptionsVisible)       View.VISIBLE else View.GONE
        ui.topMenuMoreOptionsWrapper?.visibility    = if (options.moreOptionsVisible)       View.VISIBLE else View.GONE

        // Enabled states go to the wrappers, which own the click listeners; the icons themselves
        // are left as they are.
        ui.topMenuLanguageWrapper?.isEnabled        = options.languageEnabled
        ui.topMenuProfileWrapper?.isEnabled         = options.profileEnabled
        ui.topMenuMoreOptionsWrapper?.isEnabled     = options.moreOptionsEnabled

        // Selected means a white icon on a dark-blue rounded background; otherwise a dark-blue
        // icon on a transparent background.
        if (options.languageSelected) {
            ui.topMenuLanguage?.setImageResource(R.drawable.ic_web_white_24dp)
            ui.topMenuLanguage?.setBackgroundResource(R.drawable.button_background_dark_blue_rounded_corners)
        } else {
            ui.topMenuLanguage?.setImageResource(R.drawable.ic_web_dark_blue_24dp)
            ui.topMenuLanguage?.setBackgroundColor(Color.TRANSPARENT)
        }

        // Four cases, selection times anonymity: the outline icon marks an anonymous user, the
        // filled icon a signed-in one, each in the selected or plain colours.
        if (options.profileSelected) {
            if (Users.isAnonymous(user)) {
                ui.topMenuProfile?.setImageResource(R.drawable.ic_account_outline_white_24dp)
                ui.topMenuProfile?.setBackgroundResource(R.drawable.button_background_dark_blue_rounded_corners)
            } else {
                ui.topMenuProfile?.setImageResource(R.drawable.ic_account_white_24dp)
                ui.topMenuProfile?.setBackgroundResource(R.drawable.button_background_dark_blue_rounded_corners)
            }
        } else {
            if (Users.isAnonymous(user)) {
                ui.topMenuProfile?.setImageResource(R.drawable.ic_account_outline_dark_blue_24dp)
                ui.topMenuProfile?.setBackgroundColor(Color.TRANSPARENT)
            } else {
                ui.topMenuProfile?.setImageResource(R.drawable.ic_account_dark_blue_24dp)
                ui.topMenuProfile?.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        // Shown only when the client reports a connection and the profile button is visible but
        // not selected, e.g. connected with the profile selected gives GONE; it is only recomputed
        // when something calls updateUI.
        ui.topMenuSpotServerIcon?.visibility = if (spotClient.isConnected() && options.profileVisible && !options.profileSelected) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes Android, if the target activity already runs in the task,
     * remove the activities above it instead of stacking a new copy on top.
     */
    protected open fun redirect(nextActivity: Class<out AppCompatActivity>) {
        val intent = Intent(activity?.get()?.applicationContext, nextActivity)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity?.get()?.startActivity(intent)

        // Called after startActivity so the fade animations replace the default transition for
        // this switch.
        activity?.get()?.overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }
}
