/*
 * Forwards each UI-state string to the weakly held activity's UI thread, where StateUiRunnable
 * turns it into navigation.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class StateUiConsumer<in T>(
    private val weakActivity: WeakReference<out Activity>,
    private val levelSelectActivity: LevelSelectUnPublishedActivity
) : Consumer<String> {

    override fun accept(it: String) {
        // runOnUiThread runs at once when already on the UI thread and otherwise posts.
        weakActivity.get()?.runOnUiThread(StateUiRunnable(it, levelSelectActivity))
    }
}
