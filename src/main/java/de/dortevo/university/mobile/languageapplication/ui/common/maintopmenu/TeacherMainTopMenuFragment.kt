/*
 * Renders the teacher's top menu bar and turns its taps and view model events into navigation.
 * Public methods set plain flags, and updateUI later draws them onto the cached views on the UI
 * thread. State strings from the view model are split by States.shallThrottle into a throttled
 * stream and an unthrottled one. A "redirect" state opens the activity class last received from
 * viewModel.next, so that stream must emit before any redirect arrives.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.maintopmenu

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.lifecycle.ViewModelProvider
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.tools.Users
import de.dortevo.university.mobile.languageapplication.ui.BaseFragment
import de.dortevo.university.mobile.languageapplication.ui.common.States
import java.util.concurrent.TimeUnit

//region BaseFragment
class TeacherMainTopMenuFragment: BaseFragment() {
    //region variables
    private lateinit var ui: UIObjects
    /**
     * Each lookup reads the fragment's view once, when the object is built. If there is no view
     * yet, or an id is not in the layout, the field stays null and every later use skips it
     * through ?.
     */
    private inner class UIObjects{
        // Finding view elements to work with them
        val topMenuBack: ImageButton? = view?.findViewById(R.id.topMenuBack)
        val topMenuLanguage: ImageButton? = view?.findViewById(R.id.topMenuLanguage)
        val topMenuLanguageWrapper: ConstraintLayout? = view?.findViewById(R.id.topMenuLanguageWrapper)
        val topMenuMenu: ImageButton? = view?.findViewById(R.id.topMenuMenu)
        val topMenuProfile: ImageButton? = view?.findViewById(R.id.topMenuProfile)
        val topMenuProfileWrapper: ConstraintLayout? = view?.findViewById(R.id.topMenuProfileWrapper)
    }

    override val viewModelClass = TeacherMainTopMenuViewModel::class.java
    /**
     * The cast runs on first access, so a base view model of another type throws
     * ClassCastException at that point.
     */
    override val viewModel: TeacherMainTopMenuViewModel by lazy { super.viewModel as TeacherMainTopMenuViewModel }
    /**
     * Reading this before viewModel.next has emitted throws UninitializedPropertyAccessException,
     * which is why redirect depends on that stream.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>

    /**
     * Holds until the activeUser stream emits; updateUI uses it to choose between the outline and
     * the filled profile icons.
     */
    private var activeUser: User = Users.fakeAnonymous()

    /**
     * Checked only inside the click listeners; it never changes the views' own enabled state.
     */
    private var enabled: Boolean = true
    private var visibleMenu: Boolean = true
    private var visibleBack: Boolean = false
    private var visibleProfile: Boolean = true
    private var visibleLanguage: Boolean = true

    /**
     * Copied to the wrappers' isEnabled in updateUI, unlike enabled, which only gates the listener
     * code.
     */
    private var activeLanguage: Boolean = true
    private var activeProfile: Boolean = true

    /**
     * A marked button gets a white icon on a dark blue rounded background; an unmarked one gets a
     * dark blue icon on a transparent background.
     */
    private var markLanguage: Boolean = false
    private var markProfile: Boolean = false

    /**
     * Set by the host to choose between closing the activity and asking the view model to
     * navigate.
     */
    var finishOnLanguage: Boolean = false
    var finishOnProfile: Boolean = false
    var finishOnBack: Boolean = false
    //endregion variables

    //region functions
    // Using onCreateView function just to create objects and then continue using them
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Get a view object of the fragment
        val view =
                inflater.inflate(R.layout.fragment_top_menu_teacher_main, container, false)
        // Return view object
        return view
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the view model is initialized again each time the fragment
        // returns to the foreground.
        viewModel.initialize()
    }

    override fun initialize() {
        // Initialize the super method
        super.initialize()
        // Bind the UI objects to the fragment
        ui = UIObjects()
    }

    override fun initializeUi() {
    }

    fun initializeNetwork() {

    }

    override fun initializeListeners() {
        // throttleFirst lets the first matching state through and drops the rest for 500 ms. For
        // example, "redirect" at 0 ms and 300 ms starts one activity, and another at 600 ms passes
        // again.
        subscription(viewModel.state
                .filter { States.shallThrottle(it) }.throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe {
                    when (it) {
                        "redirect" -> redirect()
                    }
                }
        )
        // This filter is the negation of the one above, so each state goes to exactly one
        // subscription; strings not named in the when are ignored.
        subscription(viewModel.state
                .filter { !States.shallThrottle(it) }
                .subscribe {
                    when (it) {
                        "complete" -> complete()
                        "error" -> error()
                        "loading" -> loading()
                    }
                }
        )

        subscription(viewModel.next.subscribe {
            nextActivity = it
        })

        // Every emitted user redraws the bar so that the profile icon matches whether the user is
        // anonymous.
        subscription(viewModel.activeUser.subscribe {
            activeUser = it
            updateUI()
        })

        // The back button is the only control listened to directly; language and profile taps are
        // taken on their wrappers.
        ui.topMenuBack?.setOnClickListener {
            if (enabled) {
                if (finishOnBack) {
                    activity?.onBackPressed()
                } else {
                    viewModel.home()
                }
            }
        }

        ui.topMenuLanguageWrapper?.setOnClickListener {
            if (enabled) {
                if (finishOnLanguage) {
                    activity?.finish()
                } else {
                    viewModel.language()
                }
            }
        }

        ui.topMenuProfileWrapper?.setOnClickListener {
            if (enabled) {
                if (finishOnProfile) {
                    activity?.finish()
                } else {
                    viewModel.profile()
                }
            }
        }
    }

    fun enable() {
        enabled = true
    }

    fun disable() {
        enabled = false
    }

    /**
     * Unlike the other setters, this does not call updateUI, so the swap between menu and back
     * shows only on the next updateUI call.
     */
    fun showMenu() {
        visibleMenu = true
        visibleBack = false
    }

    fun showBack() {
        visibleMenu = false
        visibleBack = true
    }

    fun markLanguage() {
        markLanguage = true
        updateUI()
    }

    fun unmarkLanguage() {
        markLanguage = false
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

    fun activateLanguage() {
        activeLanguage = true
        updateUI()
    }

    fun deactivateLanguage() {
        activeLanguage = false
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

    fun hideProfile() {
        visibleProfile = false
        updateUI()
    }

    fun showProfile() {
        visibleProfile = true
        updateUI()
    }

    fun hideLanguage() {
        visibleLanguage = false
        updateUI()
    }

    fun showLanguage() {
        visibleLanguage = true
        updateUI()
    }

    private fun updateUI() {
        activity?.runOnUiThread {
            // If the UI objects are not built yet, this returns and keeps the flags, and a later
            // updateUI call applies them.
            if (!::ui.isInitialized) return@runOnUiThread

            ui.topMenuMenu?.isGone = !visibleMenu
            ui.topMenuBack?.isGone = !visibleBack
            ui.topMenuProfile?.isGone = !visibleProfile
            ui.topMenuLanguage?.isGone = !visibleLanguage

            ui.topMenuLanguageWrapper?.isEnabled = activeLanguage
            ui.topMenuProfileWrapper?.isEnabled = activeProfile

            if (markLanguage) {
                ui.topMenuLanguage?.setImageResource(R.drawable.ic_web_white_24dp)
                ui.topMenuLanguage?.setBackgroundResource(R.drawable.button_background_dark_blue_rounded_corners)
            } else {
                ui.topMenuLanguage?.setImageResource(R.drawable.ic_web_dark_blue_24dp)
                ui.topMenuLanguage?.setBackgroundColor(Color.TRANSPARENT)
            }

            // There are four cases, from marked or unmarked times anonymous or signed in.
            // Anonymous users get the outline icon, and marking only switches it to white on the
            // dark blue background.
            if (markProfile) {
                if (Users.isAnonymous(activeUser)) {
                    ui.topMenuProfile?.setImageResource(R.drawable.ic_account_outline_white_24dp)
                    ui.topMenuProfile?.setBackgroundResource(R.drawable.button_background_dark_blue_rounded_corners)
                } else {
                    ui.topMenuProfile?.setImageResource(R.drawable.ic_account_white_24dp)
                    ui.topMenuProfile?.setBackgroundResource(R.drawable.button_background_dark_blue_rounded_corners)
                }
            } else {
                if (Users.isAnonymous(activeUser)) {
                    ui.topMenuProfile?.setImageResource(R.drawable.ic_account_outline_dark_blue_24dp)
                    ui.topMenuProfile?.setBackgroundColor(Color.TRANSPARENT)
                } else {
                    ui.topMenuProfile?.setImageResource(R.drawable.ic_account_dark_blue_24dp)
                    ui.topMenuProfile?.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }
    }

    private fun redirect() {
        val activity: Intent = Intent(context, nextActivity)
        // start the next activity in a new task and clear the activities above it
        activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        this.startActivity(activity)
        // The fade animations replace the default transition, and they have to follow
        // startActivity to take effect.
        this.activity?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun complete() {

    }

    private fun error() {

    }

    private fun loading() {

    }

    //endregion functions
}
//endregion BaseFragment
