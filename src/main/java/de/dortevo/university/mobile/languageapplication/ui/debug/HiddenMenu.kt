/*
 * Adds a hidden drawer menu to an activity, but only when Settings.hiddenDebugMenu is on and the
 * activity's root content view is a DrawerLayout. Construction inflates the menu into that drawer
 * and wires its items, and show then opens the drawer from the end edge. Tapping the local CDN
 * item flips Settings.debugModeLocalCdnForced and updates its switch. After a short delay it
 * passes the new value to EnvironmentManager and restarts the app from the splash screen by ending
 * the process.
 */
package de.dortevo.university.mobile.languageapplication.ui.debug

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.Settings
import de.dortevo.university.mobile.languageapplication.management.EnvironmentManager
import de.dortevo.university.mobile.languageapplication.ui.debug.crashlist.CrashListActivity
import de.dortevo.university.mobile.languageapplication.ui.splashscreen.SplashScreenActivity

import kotlin.system.exitProcess

import org.jalvavo.instancefactory.Fi

class HiddenMenu(private val activity: AppCompatActivity) : ExtraMenu {
    /**
     * drawerLayout and view stay uninitialized when the setting is off or the root is not a
     * DrawerLayout, so show checks isInitialized before touching the drawer. Reading either
     * property unset would throw.
     */
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var view: View

    init {
        init()
    }

    override fun show() {
        if (::drawerLayout.isInitialized) drawerLayout.openDrawer(GravityCompat.END)
    }

    override fun clear() {
    }

    private fun init() {
        if (Settings.hiddenDebugMenu) {
            // android.R.id.content holds the activity's own layout, and its first child is the
            // root passed to setContentView; the menu is attached only when that root is a
            // DrawerLayout.
            val parent = activity.findViewById<ViewGroup>(android.R.id.content)
            with(parent.getChildAt(0)) {
                if (this is DrawerLayout) {
                    drawerLayout = this
                    onCreateView()
                    onViewCreated()
                }
            }
        }
    }

    private fun onCreateView() {
        view = drawerLayout
        // With attachToRoot set to true, inflate adds the menu layout to the drawer and returns
        // the drawer itself. view therefore ends up as drawerLayout, and later findViewById calls
        // search the whole drawer.
        view = activity.layoutInflater.inflate(R.layout.layout_hidden_menu, drawerLayout, true)
    }

    private fun onViewCreated() {
        with(view) {
            val hiddenNavigationView: NavigationView = findViewById(R.id.hiddenNavigationView)
            val debugDrawerClose: ImageButton =
                hiddenNavigationView.getHeaderView(0).findViewById(R.id.debugDrawerClose)

            with(hiddenNavigationView.menu) {
                val forceDebugModeLocalCdn: SwitchCompat =
                    findItem(R.id.forceDebugModeLocalCdn).actionView as SwitchCompat
                forceDebugModeLocalCdn.isChecked = Settings.debugModeLocalCdnForced
                // The switch only mirrors the setting. Making it unclickable sends taps to the
                // item listener below, which flips the value.
                forceDebugModeLocalCdn.isClickable = false

                findItem(R.id.debugAppVersion).title =
                    activity.getString(R.string.crash_report_app_version_title) + " 1.36.19.0 (200000396)"
            }

            setClickListeners(debugDrawerClose, hiddenNavigationView)
        }
    }

    private fun setClickListeners(
        debugDrawerClose: ImageButton,
        navigationView: NavigationView
    ) {
        with(debugDrawerClose) {
            setOnClickListener {
                if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.closeDrawer(GravityCompat.END)
                }
            }
        }

        with(navigationView) {
            setNavigationItemSelectedListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.localMessages -> activity.startActivity(
                        Intent(
                            activity,
                            LocalMessagesActivity::class.java
                        )
                    )

                    R.id.forceDebugModeLocalCdn -> {
                        // The switch is looked up again from the menu so it shows the new value.
                        // For example, false becomes true and the switch is checked before the
                        // restart begins.
                        Settings.debugModeLocalCdnForced = !Settings.debugModeLocalCdnForced
                        val forceDebugModeLocalCdn: SwitchCompat =
                            menu.findItem(R.id.forceDebugModeLocalCdn).actionView as SwitchCompat
                        forceDebugModeLocalCdn.isChecked = Settings.debugModeLocalCdnForced

                        restartApplication(Settings.debugModeLocalCdnForced)
                    }

                    R.id.crashList -> view.context.startActivity(
                        Intent(
                            view.context,
                            CrashListActivity::class.java
                        )
                    )
                }

                // Returning false keeps the tapped item from being shown as selected.
                false
            }
        }
    }

    private fun restartApplication(debugModeLocalCdnForced: Boolean) {
        // The restart runs on the main thread 512 ms after the tap.
        Handler(Looper.getMainLooper()).postDelayed({
            // The flipped setting reaches EnvironmentManager only here, just before the restart.
            Fi.get(EnvironmentManager::class.java)
                .setDebugModeLocalCdnForced(debugModeLocalCdnForced)

            val intent = Intent(view.context, SplashScreenActivity::class.java)
            // CLEAR_TASK takes effect only together with NEW_TASK. Together they drop the current
            // back stack, so the splash screen is the only activity left. exitProcess(0) then ends
            // the running process, which discards all in-memory state.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            view.context.startActivity(intent)

            exitProcess(0)
        }, 512)
    }
}
