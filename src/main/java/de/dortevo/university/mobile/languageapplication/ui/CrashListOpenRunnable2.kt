/*
 * When run, starts CrashListActivity from the given BaseComposeActivity; the item is first cast to
 * Boolean, so a non-Boolean item throws ClassCastException.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.content.Intent
import de.dortevo.university.mobile.languageapplication.ui.debug.crashlist.CrashListActivity

class CrashListOpenRunnable2(private val item: Any,private val composeActivity: BaseComposeActivity) : Runnable {
    override fun run() {
        val enabled: Boolean = item as Boolean
        composeActivity.startActivity(Intent(composeActivity, CrashListActivity::class.java))
    }

}
