/*
 * Extends the teacher toolbar with a settings button and a help button, whose visibility and
 * enabled state are held in Options. Each property setter writes its option and calls updateUI,
 * which applies all four flags to the wrapper views once ui exists. initialize must create ui and
 * options before listeners are attached. A click reaches settingButtonListener or
 * helpButtonListener only while the inherited enabled option is true.
 */
package de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import de.dortevo.university.mobile.languageapplication.R

class TeacherSpotServerController : TeacherMainController() {

    /**
     * These accessors read options, which initialize creates. Using them before init throws
     * UninitializedPropertyAccessException.
     */
    var helpVisible: Boolean
        get() = options.helpVisible
        set(value) {
            options.helpVisible = value
            updateUI()
        }

    var helpEnabled: Boolean
        get() = options.helpEnabled
        set(value) {
            options.helpEnabled = value
            updateUI()
        }

    var settingsVisible: Boolean
        get() = options.settingsVisible
        set(value) {
            options.settingsVisible = value
            updateUI()
        }
    var settingsEnabled: Boolean
        get() = options.settingsEnabled
        set(value) {
            options.settingsEnabled = value
            updateUI()
        }

    var settingButtonListener: (() -> Unit)? = null
    var helpButtonListener: (() -> Unit)? = null

    private lateinit var ui: UIObjects
    private lateinit var options: Options

    /**
     * The default arguments call findViewById on view when the object is built, so it must be
     * created after init has inflated the layout. A missing id leaves its field null.
     */
    private inner class UIObjects(
        val topMenuSettingsWrapper: ConstraintLayout? = view?.findViewById(R.id.topMenuSettingsWrapper),
        val topMenuHelpWrapper: ConstraintLayout? = view?.findViewById(R.id.topMenuHelpWrapper),
    ) : TeacherMainController.UIObjects()

    private inner class Options(
        var helpVisible: Boolean = true,
        var helpEnabled: Boolean = true,
        var settingsVisible: Boolean = true,
        var settingsEnabled: Boolean = true,
    ) : TeacherMainController.Options()

    override fun initialize() {
        super.initialize()
        /**
         * ui and options are assigned after super.initialize, so any updateUI reached from there
         * finds ui uninitialized and skips the button updates.
         */
        ui = UIObjects()
        options = Options()
    }

    override fun initializeListeners() {
        super.initializeListeners()

        ui.topMenuSettingsWrapper?.setOnClickListener {
            // enabled is checked at click time rather than when the listener is set, so toggling
            // it takes effect immediately.
            if (options.enabled) settingButtonListener?.invoke()
        }

        ui.topMenuHelpWrapper?.setOnClickListener {
            if (options.enabled) helpButtonListener?.invoke()
        }
    }

    override fun updateUI() {
        super.updateUI()
        // Skips the button updates when a setter or updateUI call comes before initialize has
        // created ui.
        if (this::ui.isInitialized) {
            ui.topMenuSettingsWrapper?.isEnabled = options.settingsEnabled
            ui.topMenuHelpWrapper?.isEnabled = options.helpEnabled
            // GONE rather than INVISIBLE, so a hidden button also gives up its space in the
            // layout.
            ui.topMenuSettingsWrapper?.visibility =
                if (options.settingsVisible) View.VISIBLE else View.GONE
            ui.topMenuHelpWrapper?.visibility =
                if (options.helpVisible) View.VISIBLE else View.GONE
        }
    }

}
