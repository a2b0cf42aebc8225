/*
 * On the UI thread, shows the activity's battery warning once the value passes the Boolean cast.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

internal class BatteryWarningUpdate(
    private val value: Any,
    private val activity: TeacherShareBatchesActivity
) : Runnable {
    override fun run() {
        value as Boolean
        activity.showBatteryWarning()
    }
}
