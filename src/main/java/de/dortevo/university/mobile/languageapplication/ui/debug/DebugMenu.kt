/*
 * Builds a debug drawer into the hosting activity's DrawerLayout and turns its menu items into
 * developer actions. Construction runs initDebugMenu, which inflates the drawer layout;
 * onViewCreated then copies stored settings into the item switches and wires a single item
 * listener. Each tap goes through that listener, which writes Settings, EnvironmentManager or
 * SpecialSettingsPreferenceManager, updates the matching switch, and may open a screen, a dialog,
 * a test login or a process restart. The Rx subscriptions for login and content lookup share one
 * CompositeDisposable that clear() empties, and environment and local CDN changes end in
 * restartApplication, which kills the process after a short delay.
 */
package de.dortevo.university.mobile.languageapplication.ui.debug

import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.google.firebase.crashlytics.internal.common.CommonUtils
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.Settings
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.entity.User
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints
import de.dortevo.university.mobile.languageapplication.management.ContentManager
import de.dortevo.university.mobile.languageapplication.management.EnvironmentManager
import de.dortevo.university.mobile.languageapplication.management.LocaleManager
import de.dortevo.university.mobile.languageapplication.management.localpreference.SpecialSettingsPreferenceManager
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable
import de.dortevo.university.mobile.languageapplication.rafter.Rafter
import de.dortevo.university.mobile.languageapplication.services.LoginService
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters
import de.dortevo.university.mobile.languageapplication.ui.consumer.ConsumerKitWrapperActivity
import de.dortevo.university.mobile.languageapplication.ui.consumer.unpublished.ConsumerKitWrapperUnPublishedActivity
import de.dortevo.university.mobile.languageapplication.ui.consumerkitwrappermanagelibrary.ConsumerKitWrapperManageLibraryActivity
import de.dortevo.university.mobile.languageapplication.ui.mesh.MeshActivity
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessages
import de.dortevo.university.mobile.languageapplication.ui.splashscreen.SplashScreenActivity
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import kotlin.system.exitProcess
import org.jalvavo.hal.Hal
import org.jalvavo.instancefactory.Fi

/**
 * The constructor does all the building through the init block, so it must run after the activity
 * has set its content view; otherwise there is no first content child to attach to and the menu
 * stays empty.
 */
class DebugMenu(private val activity: BaseActivity, private val messages: ParameterizedMessages) : ExtraMenu {
    /**
     * Lazy, so a menu that is never used for login or content lookup never allocates it; clear()
     * forces creation if nothing did before.
     */
    private val compositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * If the content root had no DrawerLayout, the lateinit stays unset and the isInitialized
     * check turns this into a no-op instead of an UninitializedPropertyAccessException.
     */
    override fun show() {
        if (::drawerLayout.isInitialized) drawerLayout.openDrawer(GravityCompat.END)
    }

    /**
     * clear() disposes the current subscriptions but keeps the container usable, so later logins
     * or lookups can still add new ones.
     */
    override fun clear() {
        compositeDisposable.clear()
    }

    /**
     * Set in onCreateView; restartApplication and defineConsumerKitRandomSeed read it later for a
     * context and for the navigation view lookup.
     */
    private lateinit var view: View
    /**
     * Assigned only in initDebugMenu, and only when the content's first child is a DrawerLayout.
     */
    private lateinit var drawerLayout: DrawerLayout

    /**
     * Runs during construction after the lateinit declarations above, since Kotlin executes
     * property initializers and init blocks in the order they appear.
     */
    init {
        initDebugMenu()
    }

    /**
     * Adds the debug layout as a child of the existing drawer, so the debug navigation view
     * becomes a second drawer panel inside the activity's own DrawerLayout.
     */
    private fun onCreateView() {
        view = drawerLayout
        // With a root and attachToRoot set to true, inflate returns the root itself, so view ends
        // up as the DrawerLayout and findViewById on it searches the newly attached debug layout.
        view = activity.layoutInflater.inflate(R.layout.layout_debug_menu, drawerLayout, true)
    }

    /**
     * Copies each persisted value into its switch or checkbox before any listener exists, so the
     * drawer opens showing the current state; must run after onCreateView because it looks up
     * views through view.
     */
    private fun onViewCreated() {
        // getHeaderView(0) assumes the debug layout declares exactly one header that contains the
        // close button.
        val navigationView = view.findViewById(R.id.debugNavigationView) as NavigationView
        val button = navigationView.getHeaderView(0).findViewById<View>(R.id.debugDrawerClose) as ImageButton
        val menu = navigationView.menu
        val debugAppVersion = menu.findItem(R.id.debugAppVersion)
        // The version shown is a fixed text appended to a localized title, not a value read from
        // the package.
        debugAppVersion.title = activity.getString(R.string.crash_report_app_version_title) +
                " 1.36.19.0 (200000396)"
        // Each action view is made non-clickable, so tapping the switch itself does not flip it;
        // the row tap reaches the item listener, which sets isChecked from the stored value and
        // keeps switch and setting equal.
        val rooted = (menu.findItem(R.id.deviceRooted).actionView as CheckBox)
        rooted.isChecked = CommonUtils.isRooted()
        rooted.isClickable = false
        // Native and wrapper switches both compare against one mode string, so at most one of them
        // is checked; any other mode value leaves both off.
        val consumerKitNative = (menu.findItem(R.id.consumerKitNative).actionView as SwitchCompat)
        consumerKitNative.isChecked = Settings.debugModeConsumerKitMode == "native"
        consumerKitNative.isClickable = false
        val consumerKitWrapper = (menu.findItem(R.id.consumerKitWrapper).actionView as SwitchCompat)
        consumerKitWrapper.isChecked = Settings.debugModeConsumerKitMode == "wrapper"
        consumerKitWrapper.isClickable = false
        val experimentalConsumerKitWrapper = (menu.findItem(R.id.experimentalConsumerKitWrapper).actionView as SwitchCompat)
        experimentalConsumerKitWrapper.isChecked = Settings.debugModeExperimentalConsumerKitMode
        experimentalConsumerKitWrapper.isClickable = false
        val randomSeedConsumerKitWrapper = (menu.findItem(R.id.randomSeedConsumerKitWrapper).actionView as SwitchCompat)
        // The seed switch shows whether any seed is stored, whatever its text.
        randomSeedConsumerKitWrapper.isChecked = Settings.consumerKitRandomSeed != null
        randomSeedConsumerKitWrapper.isClickable = false
        // The five environment switches form one exclusive group: a null environment means
        // default, and each named one checks only its own switch, so an unknown environment string
        // leaves all five off.
        val forceEnvironmentDefault = (menu.findItem(R.id.forceEnvironmentDefault).actionView as SwitchCompat)
        forceEnvironmentDefault.isChecked = Fi.get(EnvironmentManager::class.java).environment == null
        forceEnvironmentDefault.isClickable = false
        val forceEnvironmentDevelopment = (menu.findItem(R.id.forceEnvironmentDevelopment).actionView as SwitchCompat)
        forceEnvironmentDevelopment.isChecked = Fi.get(EnvironmentManager::class.java).environment == "development"
        forceEnvironmentDevelopment.isClickable = false
        val forceEnvironmentStaging = (menu.findItem(R.id.forceEnvironmentStaging).actionView as SwitchCompat)
        forceEnvironmentStaging.isChecked = Fi.get(EnvironmentManager::class.java).environment == "staging"
        forceEnvironmentStaging.isClickable = false
        val forceEnvironmentTesting = (menu.findItem(R.id.forceEnvironmentTesting).actionView as SwitchCompat)
        forceEnvironmentTesting.isChecked = Fi.get(EnvironmentManager::class.java).environment == "testing"
        forceEnvironmentTesting.isClickable = false
        val forceEnvironmentProduction = (menu.findItem(R.id.forceEnvironmentProduction).actionView as SwitchCompat)
        forceEnvironmentProduction.isChecked = Fi.get(EnvironmentManager::class.java).environment == "production"
        forceEnvironmentProduction.isClickable = false
        val forceDebugModeLocalCdn = (menu.findItem(R.id.forceDebugModeLocalCdn).actionView as SwitchCompat)
        forceDebugModeLocalCdn.isChecked = Settings.debugModeLocalCdnForced
        forceDebugModeLocalCdn.isClickable = false
        val showSpanishMexico = (menu.findItem(R.id.showSpanishMexico).actionView as SwitchCompat)
        showSpanishMexico.isChecked = Fi.get(SpecialSettingsPreferenceManager::class.java).isSpanishMexicoEnabled()
        showSpanishMexico.isClickable = false
        val deviceRooted = (menu.findItem(R.id.deviceRooted).actionView as CheckBox)
        deviceRooted.isChecked = CommonUtils.isRooted()
        deviceRooted.isClickable = false
        // Listeners are attached only after every switch has its initial state, so nothing fires
        // while the menu is being filled.
        setClickListeners(button, navigationView)
    }

    /**
     * One listener serves every menu item; ids that no branch matches fall through and do nothing.
     */
    private fun setClickListeners(debugDrawerClose: ImageButton, navigationView: NavigationView) {
        debugDrawerClose.setOnClickListener {
            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END)
            }
        }
        // For each toggle the stored value is written first and the switch is then set from it, so
        // a later reader of Settings sees the same state the drawer shows.
        navigationView.setNavigationItemSelectedListener { item: MenuItem ->
            when (item.itemId) {
                // The two kit modes behave like radio buttons: choosing one unchecks the other
                // switch, and tapping the active one again just rewrites the same mode.
                R.id.consumerKitNative -> {
                    Settings.debugModeConsumerKitMode = "native"
                    (navigationView.menu.findItem(R.id.consumerKitWrapper).actionView as SwitchCompat).isChecked = false
                    (navigationView.menu.findItem(R.id.consumerKitNative).actionView as SwitchCompat).isChecked = true
                }
                R.id.consumerKitWrapper -> {
                    Settings.debugModeConsumerKitMode = "wrapper"
                    (navigationView.menu.findItem(R.id.consumerKitWrapper).actionView as SwitchCompat).isChecked = true
                    (navigationView.menu.findItem(R.id.consumerKitNative).actionView as SwitchCompat).isChecked = false
                }
                // A plain toggle: the flag is inverted and the switch reread from it, so repeated
                // taps alternate true, false, true.
                R.id.experimentalConsumerKitWrapper -> {
                    Settings.debugModeExperimentalConsumerKitMode = !Settings.debugModeExperimentalConsumerKitMode
                    (navigationView.menu.findItem(R.id.experimentalConsumerKitWrapper).actionView as SwitchCompat).isChecked = Settings.debugModeExperimentalConsumerKitMode
                }
                // Opens the library screen with a fade transition; the drawer stays as it is.
                R.id.consumerKitWrapperLibrary -> {
                    activity.startActivity(Intent().apply {
                        setClass(activity, ConsumerKitWrapperManageLibraryActivity::class.java)
                    })
                    activity.overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
                }
                // Turning the seed on stores the text fixed and opens a dialog prefilled with it;
                // the dialog runs asynchronously, so the switch update below already sees a seed
                // and shows checked, and the dialog's OK may change that later.
                R.id.randomSeedConsumerKitWrapper -> {
                    if (Settings.consumerKitRandomSeed == null) {
                        Settings.consumerKitRandomSeed = "fixed"
                        defineConsumerKitRandomSeed()
                    } else {
                        Settings.consumerKitRandomSeed = null
                    }
                    (navigationView.menu.findItem(R.id.randomSeedConsumerKitWrapper).actionView as SwitchCompat).isChecked = Settings.consumerKitRandomSeed != null
                }
                // Every environment branch checks its own switch and unchecks the other four
                // before scheduling the restart, so the drawer shows the choice during the delay
                // before the process ends.
                R.id.forceEnvironmentDefault -> {
                    (navigationView.menu.findItem(R.id.forceEnvironmentDefault).actionView as SwitchCompat).isChecked = true
                    (navigationView.menu.findItem(R.id.forceEnvironmentDevelopment).actionView as SwitchCompat).isChecked = false
                    (navigationView.menu.findItem(R.id.forceEnvironmentStaging).actionView as SwitchCompat).isChecked = false
                    (navigationView.menu.findItem(R.id.forceEnvironmentTesting).actionView as SwitchCompat).isChecked = false
                    (navigationView.menu.findItem(R.id.forceEnvironmentProduction).actionView as SwitchCompat).isChecked = false
                    // The cast picks the String? overload; a bare null would be ambiguous between
                    // the two restartApplication overloads.
                    restartApplication(null as String?)
                }
                R.id.forceEnvironmentDevelopment -> {
                    (navigationView.menu.findItem(R.id.forceEnvironmentDefault).actionView as SwitchCompat).isChecked = false
                    (navigationView.menu.findItem(R.id.forceEnvironmentDevelopment).actionView as SwitchCompat).isChecked = true
                    (navigationView.menu.findItem(R.id.forceEnvironmentStaging).actionView as SwitchCompat).isChecked = false
                    (navigationView.menu.findItem(R.id.forceEnvironmentTesting).actionView as SwitchCompat).isChecked = false
                    (navigationView.menu.findItem(R.id.forceEnvironmentProduction).actionView as SwitchCompat).isChecked = false
                    restartApplication("development")
                }
                R.id.forceEnvironmentStaging -> {
                    (navigationView.menu.findItem(R.id.forceEnvironmentDefault).actionView as SwitchCompat).isChecked = false
                    (navigationView.menu.findItem(R.id.forceEnvironmentDevelopment).actionView as SwitchCompat).isChecked = false
                    (navigationView.menu.findItem(R.id.forceEnvironmentStaging).actionView as SwitchCompat).isChecked = true
                    (navigationView.menu.findItem(R.id.forceEnvironmentTesting).actionView as SwitchCompat).isChecked = false
                    (navigationView.menu.findItem(R.id.forceEnvironmentProduction).actionView as SwitchCompat).isChecked = false
                    restartApplication("staging")
                }
                R.id.forceEnvironmentTesting -> {
                    (navigationView.menu.findItem(R.id.forceEnvironmentDefault).actionView as SwitchCompat).isChecked = false
                    (navigationView.menu.findItem(R.id.forceEnvironmentDevelopment).actionView as SwitchCompat).isChecked = false
                    (navigationView.menu.findItem(R.id.forceEnvironmentStaging).actionView as SwitchCompat).isChecked = false
                    (navigationView.menu.findItem(R.id.forceEnvironmentTesting).actionView as SwitchCompat).isChecked = true
                    (navigationView.menu.findItem(R.id.forceEnvironmentProduction).actionView as SwitchCompat).isChecked = false
                    restartApplication("testing")
                }
                R.id.forceEnvironmentProduction -> {
                    (navigationView.menu.findItem(R.id.forceEnvironmentDefault).actionView as SwitchCompat).isChecked = false
                    (navigationView.menu.findItem(R.id.forceEnvironmentDevelopment).actionView as SwitchCompat).isChecked = false
                    (navigationView.menu.findItem(R.id.forceEnvironmentStaging).actionView as SwitchCompat).isChecked = false
                    (navigationView.menu.findItem(R.id.forceEnvironmentTesting).actionView as SwitchCompat).isChecked = false
                    (navigationView.menu.findItem(R.id.forceEnvironmentProduction).actionView as SwitchCompat).isChecked = true
                    restartApplication("production")
                }
                // Toggles the local CDN flag, mirrors it on the switch and then restarts with the
                // new value, so the app always comes back up with the flag just set.
                R.id.forceDebugModeLocalCdn -> {
                    Settings.debugModeLocalCdnForced = !Settings.debugModeLocalCdnForced
                    (navigationView.menu.findItem(R.id.forceDebugModeLocalCdn).actionView as SwitchCompat).isChecked = Settings.debugModeLocalCdnForced
                    restartApplication(Settings.debugModeLocalCdnForced)
                }
                // The Spanish Mexico state is read, inverted and written back; the switch then
                // shows the written value, for example false becomes true on the first tap.
                R.id.showSpanishMexico -> {
                    val state = !Fi.get(SpecialSettingsPreferenceManager::class.java).isSpanishMexicoEnabled()
                    val specialSettingsPreferenceManager = Fi.get(SpecialSettingsPreferenceManager::class.java)
                    specialSettingsPreferenceManager.setShowSpanishMexicoState(state)
                    (navigationView.menu.findItem(R.id.showSpanishMexico).actionView as SwitchCompat).isChecked = state
                }
                // The two diagnostic screens open on top of the current activity without a custom
                // transition.
                R.id.localMessages -> {
                    activity.startActivity(Intent(activity, LocalMessagesActivity::class.java))
                }
                R.id.debugReleaseNotes -> {
                    activity.startActivity(Intent(activity, ReleaseNotesActivity::class.java))
                }
                // Deliberate crash for testing crash reporting; nothing in this listener catches
                // the exception, so it leaves the click callback on the main thread.
                R.id.forceCrash -> {
                    throw IllegalStateException("Santa is not real")
                }
                // The three dialog or login actions return at once; their real work happens in
                // dialog buttons or Rx callbacks.
                R.id.openSlideshowId -> openSlideshowIdPopup()
                R.id.developLogin -> loginTest()
                R.id.openContentUnitId -> openContentUnitId()
                // Starts the mesh screen in client role without its header; assigning flags
                // replaces any flags the intent already had with the back stack clearing value.
                R.id.clientSync -> {
                    activity.startActivity(Intent(activity, MeshActivity::class.java).apply {
                        putExtra("role", "client")
                        putExtra("hideHeader", true)
                        flags = IntentParameters.CLEAR_BACK_STACK
                    })
                }
            }
            // Returning false tells the NavigationView not to mark the tapped item as selected, so
            // the switches carry all visible state.
            false
        }
    }

    /**
     * Offers two ways to open a slideshow id: as a zipped package through the wrapper activity, or
     * directly through the unpublished wrapper activity.
     */
    private fun openSlideshowIdPopup() {
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(false)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle("Open SlideshowId")
        val inflater = activity.layoutInflater.inflate(R.layout.dialog_open_slideshowid_directly, null)
        builder.setView(inflater)
        val textView = inflater.findViewById<EditText>(R.id.slideshowIdTextView)
        // Text that is not a whole number, for example an empty field or 12a, makes toLongOrNull
        // return null and the button just dismisses the dialog.
        builder.setNegativeButton("consider zip") { _: DialogInterface?, _: Int ->
            val slideshowId = textView.text.toString().toLongOrNull() ?: return@setNegativeButton
            // Only the slideshow id and a content URL are filled; the remaining ContentUnit fields
            // get zeros or nulls, so the receiving activity works from those two values.
            val parameter = ContentUnit(
                    0L, 0L, 0, null, null, null, null,
                    slideshowId, null, null,
                    Hal.safe(ApiEndpoints.getApiEndpoints().slideshowZippedContentUrl, mapOf("id" to slideshowId)),
                    0L, null, null
            )
            activity.startActivity(Intent().apply {
                setClass(activity.applicationContext, ConsumerKitWrapperActivity::class.java)
                putExtra("contentUnit", parameter)
            })
            activity.overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
        }
        // The direct path builds the same minimal ContentUnit but leaves the zipped content URL
        // null.
        builder.setPositiveButton("open directly") { _: DialogInterface?, _: Int ->
            val slideshowId = textView.text.toString().toLongOrNull() ?: return@setPositiveButton
            activity.startActivity(Intent().apply {
                setClass(activity.applicationContext, ConsumerKitWrapperUnPublishedActivity::class.java)
                putExtra("contentUnit", ContentUnit(
                        0L, 0L, 0, null, null, null, null,
                        slideshowId, null, null, null, 0L, null, null
                ))
            })
            activity.overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
        }
        // This later call overrides the earlier setCancelable(false), so back and outside taps do
        // dismiss this dialog.
        builder.setCancelable(true)
        // The window exists once create() has run, so the background can be replaced before
        // show().
        with(builder.create()) {
            window?.run {
                setBackgroundDrawableResource(R.drawable.warning_alert_background)
            }
            show()
        }
    }

    /**
     * Logs in as the fixed test user, switches the app locale to that user's language and restarts
     * from the splash screen.
     */
    private fun loginTest() {
        Rafter.i("will try to login as testuser")
        WeakReference(activity.applicationContext).get()?.run {
            Toast.makeText(this, "Trying to login as testuser, please wait...", Toast.LENGTH_SHORT).show()
        }
        // The locale is set inside map, before the result is delivered, so the restarted screens
        // already use the user's language; a failed login skips map and only shows the failure
        // toast.
        compositeDisposable.add(Fi.get(LoginService::class.java).login("testuser", "PASSWORD_PLACEHOLDER")
                .map { user ->
                    val locale = getLanguage(user)
                    Fi.get(LocaleManager::class.java).setLocale(activity.applicationContext, locale)
                    return@map user
                }
                .subscribeUiThread(activity, {
                    Toast.makeText(activity.applicationContext, "Login as testuser failed", Toast.LENGTH_SHORT).show()
                }) { user ->
                    Rafter.i("logged in as ${user.username}, will restart...")
                    Toast.makeText(activity.applicationContext, "Logged in as ${user.username}, restarting...", Toast.LENGTH_SHORT).show()
                    // The 1250 ms delay gives the toast time to show; if the activity is already
                    // finishing by then, nothing is restarted.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!activity.isFinishing) {
                            activity.startActivity(Intent().apply {
                                setClass(activity, SplashScreenActivity::class.java)
                                addFlags(IntentParameters.CLEAR_BACK_STACK)
                            })
                            activity.overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
                            activity.finish()
                        }
                    }, 1_250)
                })
    }

    /**
     * Asks for a numeric content unit id and hands any parsable value to tryToOpenContentUnit.
     */
    private fun openContentUnitId() {
        val builder = AlertDialog.Builder(activity)
        val input = EditText(activity)
        // The phone keypad is used for digit entry. The text is parsed on OK, and non-numeric
        // text opens nothing.
        input.inputType = InputType.TYPE_CLASS_PHONE or InputType.TYPE_TEXT_VARIATION_URI or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        builder.setView(input)
        builder.setCancelable(false)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(activity.getString(R.string.debug_enter_content_unit_id_title))
        builder.setMessage(activity.getString(R.string.debug_enter_content_unit_id_body))
        // Only a value that parses as a Long starts the lookup; anything else closes the dialog
        // without effect.
        builder.setPositiveButton(activity.getString(R.string.debug_enter_content_unit_id_ok)) { _: DialogInterface?, _: Int ->
            input.text.toString().toLongOrNull()?.let { tryToOpenContentUnit(it) }
        }
        // The cancel button has an empty handler, so it only dismisses; since the dialog is not
        // cancelable, this or OK is the only way to close it.
        builder.setNegativeButton(activity.getString(R.string.debug_enter_content_unit_id_cancel)) { _: DialogInterface?, _: Int -> }
        with(builder.create()) {
            window?.run {
                setBackgroundDrawableResource(R.drawable.warning_alert_background)
            }
            show()
        }
    }

    /**
     * Lets the user type the seed text; confirming empty text removes the seed and turns the
     * switch off.
     */
    private fun defineConsumerKitRandomSeed() {
        val builder = AlertDialog.Builder(activity)
        val input = EditText(activity)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // The field starts with the stored seed, which on the path from the menu is the text just
        // stored there.
        input.setText(Settings.consumerKitRandomSeed ?: "")
        builder.setView(input)
        builder.setCancelable(false)
        builder.setIcon(R.drawable.ic_alert_orange_24dp)
        builder.setTitle(activity.getString(R.string.debug_enter_consumer_kit_random_seed_title))
        builder.setMessage(activity.getString(R.string.debug_enter_consumer_kit_random_seed_body))
        // Cancelling keeps whatever seed was stored before the dialog opened.
        builder.setPositiveButton(activity.getString(R.string.debug_enter_consumer_kit_random_seed_ok)) { _: DialogInterface?, _: Int ->
            val newValue = input.text.toString()
            // Empty input maps to null, so after the earlier default, clearing the field and
            // pressing OK turns the seeding off again.
            Settings.consumerKitRandomSeed = if (newValue.isEmpty()) null else newValue
            (view.findViewById<NavigationView>(R.id.debugNavigationView).menu.findItem(R.id.randomSeedConsumerKitWrapper).actionView as SwitchCompat).isChecked = Settings.consumerKitRandomSeed != null
        }
        builder.setNegativeButton(activity.getString(R.string.debug_enter_consumer_kit_random_seed_cancel)) { _: DialogInterface?, _: Int -> }
        with(builder.create()) {
            window?.run {
                setBackgroundDrawableResource(R.drawable.warning_alert_background)
            }
            show()
        }
    }

    /**
     * Fetches the active user, then the raw content unit for the given id, and opens the activity
     * that ContentManager assigns to that unit.
     */
    private fun tryToOpenContentUnit(contentUnitId: Long) {
        // flatMap makes the unit request wait for the user; an error in either step reaches the
        // single error handler below.
        compositeDisposable.add(Fi.get(UserObservable::class.java).fetchActive()
                .flatMap { user -> Fi.get(ContentUnitObservable::class.java).fetchRaw(contentUnitId, user) }
                .subscribe({ contentUnit ->
                    messages.success.onNext(ParameterizedMessage(activity.getString(R.string.debug_enter_content_unit_id_fetched)))
                    // The success message is sent before this lookup, so a unit with no matching
                    // activity reports success but opens nothing.
                    val contentActivity = Fi.get(ContentManager::class.java).getContentActivity(contentUnit)
                    if (contentActivity != null) {
                        // Posting to the main looper puts startActivity on the main thread
                        // whatever thread the subscription delivers on, and the 550 ms delay lets
                        // the success message show first.
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            if (!activity.isFinishing) {
                                activity.startActivity(Intent().apply {
                                    setClass(activity.applicationContext, contentActivity)
                                    putExtra("contentUnit", contentUnit)
                                })
                                activity.overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
                            }
                        }, 550)
                    }
                }, {
                    // Any failure, such as no active user or an unknown id, ends here with a
                    // single error message.
                    messages.error.onNext(ParameterizedMessage(activity.getString(R.string.debug_enter_content_unit_id_failed)))
                }))
    }

    /**
     * Falls back to en when the user, its preferences or the language is null, or the language is
     * empty; a user whose preferences say de returns de.
     */
    private fun getLanguage(user: User?): String {
        val languageFromPreferences = user?.preferences?.language
        return if (languageFromPreferences == null || languageFromPreferences.isEmpty()) {
            "en"
        } else {
            languageFromPreferences
        }
    }

    /**
     * After 512 ms the environment is stored, the splash screen is started in a new cleared task
     * and the process is ended, so every in-memory state, including this menu's subscriptions, is
     * gone.
     */
    private fun restartApplication(environment: String?) {
        Handler(Looper.getMainLooper()).postDelayed({
            // setEnvironment runs before exitProcess, so whatever it records is in place before
            // the old process stops.
            Fi.get(EnvironmentManager::class.java).setEnvironment(environment)
            val intent = Intent(view.context, SplashScreenActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK,
            // which the next line adds.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            view.context.startActivity(intent)
            // Exit code 0 ends the process normally; only the splash activity started above
            // remains to bring the app back.
            exitProcess(0)
        }, 512)
    }

    /**
     * Same restart sequence as the String overload, but it passes the local CDN flag to
     * EnvironmentManager instead of an environment name.
     */
    private fun restartApplication(debugModeLocalCdnForced: Boolean) {
        val localCdnForced = Settings.debugModeLocalCdnForced
        Handler(Looper.getMainLooper()).postDelayed({
            // The value written is the parameter, which the local CDN branch takes from the
            // freshly toggled Settings flag.
            Fi.get(EnvironmentManager::class.java).setDebugModeLocalCdnForced(debugModeLocalCdnForced)
            val intent = Intent(view.context, SplashScreenActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            view.context.startActivity(intent)
            exitProcess(0)
        }, 512)
    }

    /**
     * The drawer is built only when the content's first child is a DrawerLayout, as in HiddenMenu.
     */
    private fun initDebugMenu() {
        // android.R.id.content holds the activity's set content view, and only its first child is
        // checked.
        val parent = activity.findViewById<ViewGroup>(android.R.id.content)
        with(parent.getChildAt(0)) {
            // If the check fails, drawerLayout and view stay uninitialized and no listeners are
            // set, so only show() and clear() are ever reached.
            if (this is DrawerLayout) {
                drawerLayout = this
                onCreateView()
                onViewCreated()
            }
        }
    }
}
