/*
 * Applies a background resource id from an RxJava stream to the level select screen, on the UI
 * thread of the weakly held activity, and does nothing once that activity is gone. The id is
 * stored first. A nonzero id then draws the image, and zero paints both map containers a plain
 * colour.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect

import android.app.Activity
import androidx.core.content.ContextCompat
import de.dortevo.university.mobile.languageapplication.R
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class BackgroundConsumer<T : Any>(
    private val weakActivity: WeakReference<*>,
    private val levelSelectActivity: LevelSelectActivity
) : Consumer<T> {
    override fun accept(it: T) {
        (weakActivity.get() as Activity?)?.runOnUiThread {
            // Items must be Int resource ids.
            val resourceId = it as Int
            levelSelectActivity.backgroundResourceId = resourceId
            if (resourceId != 0) {
                levelSelectActivity.initializeBackground()
            } else {
                // no background image: fall back to a plain colour
                levelSelectActivity.ui.zoomLayout?.setBackgroundColor(
                    ContextCompat.getColor(levelSelectActivity, R.color.ak_light_green)
                )
                // Either container may be null, and is then skipped.
                levelSelectActivity.ui.scrollView?.setBackgroundColor(
                    ContextCompat.getColor(levelSelectActivity, R.color.ak_light_green)
                )
            }
        }
    }
}
