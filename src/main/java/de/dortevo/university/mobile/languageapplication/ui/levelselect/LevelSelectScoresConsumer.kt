/*
 * Passes each emitted list of level scores to the level select screen for binding, on the UI
 * thread and only while the activity is still reachable.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class LevelSelectScoresConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity>,
    private val owner: LevelSelectActivity
) : Consumer<T> {

    override fun accept(it: T) {

        weakActivity.get()?.let { activity ->

            activity.runOnUiThread {

                owner.bindScores(it as List<LevelScoreData>)

            }

        }

    }

}
