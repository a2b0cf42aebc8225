/*
 * Routes each emitted integer to either start or tear down the level select screen's animations on
 * the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class LevelSelectAnimationConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity>,
    private val owner: LevelSelectActivity
) : Consumer<T> {

    override fun accept(it: T) {

        weakActivity.get()?.let { activity ->

            activity.runOnUiThread {

                // The sign decides the action: -1 destroys the animations, while 0 or 5 starts the
                // choreographer frame counter.
                if ((it as Int) < 0) {

                    owner.destroyAnimations()

                } else {

                    owner.startChoreographerFrameCounter()

                }

            }

        }

    }

}
