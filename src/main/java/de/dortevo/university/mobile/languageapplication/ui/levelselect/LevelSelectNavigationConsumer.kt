/*
 * Maps emitted navigation commands to screen transitions on the UI thread, and skips them when the
 * activity has been collected.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class LevelSelectNavigationConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity>,
    private val owner: LevelSelectActivity
) : Consumer<T> {

    override fun accept(it: T) {

        weakActivity.get()?.let { activity ->

            activity.runOnUiThread {

                // "complete" goes to MainActivity through startCleanRedirect and "redirect" hands
                // off to the screen, while any other string is ignored.
                when (it as String) {

                    "complete" -> owner.startCleanRedirect(MainActivity::class.java)
                    "redirect" -> owner.redirect()

                }

            }

        }

    }

}
