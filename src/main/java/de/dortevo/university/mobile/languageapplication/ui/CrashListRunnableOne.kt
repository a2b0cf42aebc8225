/*
 * Opens CrashListActivity from the given BaseActivity when run; the item must be a Boolean, but
 * true and false lead to the same start.
 */
package de.dortevo.university.mobile.languageapplication.ui

import android.content.Intent
import de.dortevo.university.mobile.languageapplication.ui.debug.crashlist.CrashListActivity

class CrashListRunnableOne(private val item: Any, private val baseActivity: BaseActivity):
    Runnable {
    override fun run() {
        // A non-Boolean item throws ClassCastException here, before any activity is started.
        val result = item as Boolean
        baseActivity.startActivity(
            Intent(
                baseActivity,
                CrashListActivity::class.java
            )
        )
    }
}
