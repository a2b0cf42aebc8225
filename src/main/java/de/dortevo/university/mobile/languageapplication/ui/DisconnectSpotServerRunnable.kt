/*
 * Dismisses any open spot wifi lost dialog, starts MainActivity as the root of a new task and then
 * ends the process.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity
import kotlin.system.exitProcess

class DisconnectSpotServerRunnable(private val item: Any, private val baseActivity: BaseActivity):
    Runnable {
    override fun run() {
        val result = item as Boolean
        // The safe call skips this step when no dialog is held.
        baseActivity.spotWifiLostDialog?.dismiss()
        val newIntent = Intent(baseActivity.applicationContext, MainActivity::class.java)
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
        // only takes effect together with it, removing the old activities.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        baseActivity.applicationContext.startActivity(newIntent)
        // Relaunch the main screen in a fresh task, then terminate the process
        exitProcess(0)
    }
}
