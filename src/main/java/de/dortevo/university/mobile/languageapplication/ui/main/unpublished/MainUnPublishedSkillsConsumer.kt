/*
 * Forwards each list of refresh skill chapters to MainUnPublishedSkillsRunnable on the UI thread
 * if the weakly referenced activity is still alive.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

/**
 * Skill refreshes handler
 */
class MainUnPublishedSkillsConsumer<T> constructor(
        private val weakActivity: WeakReference<*>,
        private val activity: MainUnPublishedActivity
) : Consumer<Any> {
    override fun accept(it: Any) {
        // A null referent discards the list.
        val uiActivity = weakActivity.get() as Activity?
        uiActivity?.runOnUiThread(MainUnPublishedSkillsRunnable(it, activity))
    }
}
