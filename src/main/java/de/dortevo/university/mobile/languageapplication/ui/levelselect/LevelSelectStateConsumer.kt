/*
 * Drives the level select screen's ready, loading and error states from emitted status strings, on
 * the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class LevelSelectStateConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity>,
    private val owner: LevelSelectActivity
) : Consumer<T> {

    override fun accept(it: T) {

        weakActivity.get()?.let { activity ->

            activity.runOnUiThread {

                // Only these three exact strings act, so any other value, such as "idle", changes
                // nothing.
                when (it as String) {

                    "ready" -> owner.ready()
                    "loading" -> owner.loading()
                    "error" -> owner.error()

                }

            }

        }

    }

}
