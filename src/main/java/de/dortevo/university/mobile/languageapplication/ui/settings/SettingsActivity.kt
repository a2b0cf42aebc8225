/*
 * Settings screen built on BaseActivity: it names its layout, view model and toolbar, then
 * configures the shared toolbar controller when listeners are set up.
 */
package de.dortevo.university.mobile.languageapplication.ui.settings

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main.MainController

/**
 * Hosts SettingsFragment (R.xml.settings). The toolbar shows the back button and title, and back
 * finishes this screen.
 */
class SettingsActivity : BaseActivity() {
    override val layoutResource: Int = R.layout.activity_settings

    override val viewModelClass: Class<SettingsViewModel> = SettingsViewModel::class.java

    /**
     * Found by id on first access, so it needs the layout to be set first.
     */
    override val toolbar: Toolbar by lazy {
        findViewById<Toolbar>(R.id.topMenu)
    }

    override val toolbarController: MainController by lazy {
        // Throws if the base controller is not a MainController; lazy defers the cast until first
        // use.
        super.toolbarController as MainController
    }

    override fun initializeUi() {}

    override fun initializeListeners() {
        // Only back and the title remain visible; coins, profile and language are hidden.
        toolbarController.backVisible = true
        toolbarController.coinsVisible = false
        toolbarController.profileVisible = false
        toolbarController.languageVisible = false
        toolbarController.titleTextVisible = true
        toolbarController.label = getString(R.string.settings_screen_title)

        toolbarController.backListener = {
            finish()
        }
    }
}
