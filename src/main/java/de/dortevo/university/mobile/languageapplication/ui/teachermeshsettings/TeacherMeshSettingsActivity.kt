/*
 * Screen for editing mesh net settings: autorun mode (server or client), the whitelist and autorun
 * switches, and a trigger time given as hour and minute. Each widget change goes into
 * TeacherMeshSettingsViewModel, which streams back settings, save availability, the trigger time
 * and state strings, and the activity draws these on the main thread. A main-thread handler
 * redraws the trigger label every 30 seconds so its countdown stays current, and onDestroy clears
 * it. On the state "complete" the controls lock and the screen closes 1.5 seconds later.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshsettings

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch
import androidx.core.content.ContextCompat
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController
import java.util.concurrent.TimeUnit

class TeacherMeshSettingsActivity : BaseActivity() {
    override val viewModelClass = TeacherMeshSettingsViewModel::class.java
    /**
     * Casts the base class's view model, so it throws ClassCastException if that object is not a
     * TeacherMeshSettingsViewModel.
     */
    override val viewModel: TeacherMeshSettingsViewModel by lazy { super.viewModel as TeacherMeshSettingsViewModel }
    override val layoutResource = R.layout.activity_teacher_mesh_settings
    override val toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }
    override val toolbarController by lazy { super.toolbarController as TeacherMainController }

    private val ui = Ui()
    /**
     * Last value from viewModel.triggerAt; it stays null until the first emission, and
     * updateTriggerAt shows null as undefined.
     */
    private var triggerAt: TriggerAt? = null
    /**
     * Lazy, so one fragment instance is built and bound on the first tap and reused for later
     * taps.
     */
    private val timePickerFragment: TimePickerFragment by lazy { TimePickerFragment().initialize(viewModel) }
    /**
     * Bound to the main looper, so the repeating runnable can change views directly without
     * runOnUiThread.
     */
    private val minuteLooper by lazy { Handler(Looper.getMainLooper()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.initialize()
    }

    override fun onDestroy() {
        // A null token removes every pending callback, so the self-rescheduling runnable stops
        // before the views go away.
        minuteLooper.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun initialize() {
        super.initialize()
        // Item order matters: position 0 means server and 1 means client, and both the selection
        // mapping and the item listener below rely on it.
        ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            arrayOf(
                this.getString(R.string.teacher_mesh_settings_autorun_as_server),
                this.getString(R.string.teacher_mesh_settings_autorun_as_client)
            ).toList()
        ).also { autorunModeAdapter ->
            autorunModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            ui.autorunMode.adapter = autorunModeAdapter
        }

        // update trigger at on minute basis
        minuteLooper.post(object : Runnable {
            override fun run() {
                updateTriggerAt()
                // The runnable posts itself again, so the label can lag the real remaining time by
                // up to 30 seconds.
                minuteLooper.postDelayed(this, 30000)
            }
        })
    }

    override fun initializeUi() {
        toolbarController.label = "mesh net settings"
        toolbarController.backVisible = true
        toolbarController.languageVisible = false
        toolbarController.profileVisible = false
    }

    override fun initializeListeners() {
        subscription(viewModel.state
            .filter { States.shallThrottle(it) }
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribe {
                // Only states that States.shallThrottle accepts reach this branch, and
                // throttleFirst drops any that arrive within 500 ms of the one before. The second
                // subscription uses the opposite filter, so each state is handled by exactly one
                // of the two.
                when (it) {
                    "complete" -> runOnUiThread {
                        ui.loading.visibility = View.GONE
                        ui.autorunMode.isEnabled = false
                        ui.saveSettings.isEnabled = false
                        // This handler is not minuteLooper, so onDestroy does not cancel it; the
                        // isFinishing check skips finish if the activity is already closing.
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (!isFinishing) {
                                finish()
                            }
                        }, 1500)
                    }
                }
            })

        subscription(viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribe {
                when (it) {
                    "ready" -> runOnUiThread {
                        ui.loading.visibility = View.GONE
                        // Loading and ready toggle only the spinner; the switches and the save
                        // button keep their enabled state.
                        ui.autorunMode.isEnabled = true
                    }
                    "loading" -> runOnUiThread {
                        ui.loading.visibility = View.VISIBLE
                        ui.autorunMode.isEnabled = false
                    }
                    "error" -> runOnUiThread {
                        ui.loading.visibility = View.GONE
                        ui.autorunMode.isEnabled = true
                    }
                }
            })

        subscription(viewModel.meshSettings.subscribe {
            runOnUiThread {
                // autorunAsServer false selects position 1 (client). Changing a switch's checked
                // value fires its change listener, so these updates can be sent back to the view
                // model.
                ui.autorunMode.setSelection(if (!it.autorunAsServer) 1 else 0)
                ui.whitelistEnabled.isChecked = it.whitelistEnabled
                ui.autorunEnabled.isChecked = it.autorunEnabled
            }
        })

        subscription(viewModel.canSave.subscribe { canSave ->
            runOnUiThread {
                // Only the colours change here. The click listener stays set, so saveSettings runs
                // on every tap whatever canSave is.
                if (canSave) {
                    ui.saveSettings.setTextColor(ContextCompat.getColor(applicationContext, R.color.ak_primary_font_color))
                    ui.saveSettings.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.ak_primary_color))
                } else {
                    ui.saveSettings.setTextColor(ContextCompat.getColor(applicationContext, R.color.ak_disabled_font_color))
                    ui.saveSettings.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.ak_disabled_background_color))
                }
            }
        })

        subscription(viewModel.triggerAt.subscribe {
            runOnUiThread {
                // The label is redrawn at once rather than on the next 30-second tick.
                triggerAt = it
                updateTriggerAt()
            }
        })

        subscription(viewModel.focus.subscribe { })

        ui.pickTriggerAt.setOnClickListener { timePickerFragment.show(supportFragmentManager, "timePicker") }
        ui.autorunMode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                viewModel.autorunAsServer(position == 0)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }
        ui.whitelistEnabled.setOnCheckedChangeListener { _, value -> viewModel.whitelistEnabled(value) }
        ui.autorunEnabled.setOnCheckedChangeListener { _, value -> viewModel.autorunEnabled(value) }
        ui.saveSettings.setOnClickListener { viewModel.saveSettings() }
    }

    private fun updateTriggerAt() {
        // An hour or minute of -1, like null, counts as unset and shows the undefined text in the
        // warning colour.
        if (triggerAt != null && triggerAt?.hour != -1 && triggerAt?.minute != -1) {
            val remainingTime = triggerAt?.timeTillNextRun
            // Under a full minute left means days, hours and minutes are all 0; for example, 45
            // seconds left shows the less-than-a-minute text on dark green. Otherwise a remaining
            // time such as 1 h 5 min passes 0, 1 and 5 as days, hours and minutes, on light green.
            if (remainingTime?.days == 0L && remainingTime.hours == 0L && remainingTime.minutes == 0L) {
                ui.pickTriggerAt.text = String.format(
                    baseContext.getString(R.string.teacher_mesh_settings_trigger_at_less_than_a_minute),
                    triggerAt?.hour,
                    triggerAt?.minute,
                    1
                )
                ui.pickTriggerAt.setBackgroundColor(ContextCompat.getColor(this, R.color.ak_dark_green))
            } else {
                ui.pickTriggerAt.text = String.format(
                    baseContext.getString(R.string.teacher_mesh_settings_trigger_at),
                    triggerAt?.hour,
                    triggerAt?.minute,
                    1,
                    remainingTime?.days,
                    remainingTime?.hours,
                    remainingTime?.minutes
                )
                ui.pickTriggerAt.setBackgroundColor(ContextCompat.getColor(this, R.color.ak_light_green))
            }
        } else {
            ui.pickTriggerAt.text = baseContext.getString(R.string.teacher_mesh_settings_trigger_at_undefined)
            ui.pickTriggerAt.setBackgroundColor(ContextCompat.getColor(this, R.color.ak_snackbar_warning_background_color))
        }
    }

    /**
     * Each view is looked up once, on first access, which must come after the layout is set or the
     * lazy value caches null.
     */
    private inner class Ui {
        val autorunEnabled by lazy { findViewById<Switch>(R.id.autorunEnabled) }
        val autorunMode by lazy { findViewById<Spinner>(R.id.autorunMode) }
        val loading by lazy { findViewById<ProgressBar>(R.id.loading) }
        val pickTriggerAt by lazy { findViewById<Button>(R.id.pickTriggerAt) }
        val saveSettings by lazy { findViewById<Button>(R.id.saveSettings) }
        val whitelistEnabled by lazy { findViewById<Switch>(R.id.whitelistEnabled) }
    }
}
