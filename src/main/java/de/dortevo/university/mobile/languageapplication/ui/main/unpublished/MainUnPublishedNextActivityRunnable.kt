/*
 * Stores the emitted class as nextActivity, which the cleanRedirect command reads.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import androidx.appcompat.app.AppCompatActivity

/**
 * Next activity handler
 */
class MainUnPublishedNextActivityRunnable(
        private val it: Any,
        private val activity: MainUnPublishedActivity
) : Runnable {
    override fun run() {
        // The generic bound is not checked at runtime.
        activity.nextActivity = it as Class<out AppCompatActivity>
    }
}
