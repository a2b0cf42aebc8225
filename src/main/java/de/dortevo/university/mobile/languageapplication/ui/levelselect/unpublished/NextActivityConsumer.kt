/*
 * Hands each emitted activity class to the UI thread of the weakly held activity, where
 * NextActivityRunnable stores it.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class NextActivityConsumer<in T>(
    private val weakActivity: WeakReference<out Activity>,
    private val levelSelectActivity: LevelSelectUnPublishedActivity
) : Consumer<Class<*>> {

    override fun accept(it: Class<*>) {
        // Nothing is stored if the activity has already been collected.
        weakActivity.get()?.runOnUiThread(NextActivityRunnable(it, levelSelectActivity))
    }
}
