/*
 * Records each emitted activity class as the level select screen's next activity; the write
 * happens on the UI thread and is skipped once the weakly held activity is collected.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect

import androidx.appcompat.app.AppCompatActivity
import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class LevelSelectNextActivityConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity>,
    private val owner: LevelSelectActivity
) : Consumer<T> {

    override fun accept(it: T) {

        weakActivity.get()?.let { activity ->

            activity.runOnUiThread {

                owner.nextActivity = it as Class<out AppCompatActivity>

            }

        }

    }

}
