/*
 * Shows or hides the level select toolbar's second option button and its badge from an emitted
 * flag, on the UI thread while the activity is still reachable.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect

import android.app.Activity
import android.view.View
import de.dortevo.university.mobile.languageapplication.R
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class LevelSelectToolbarConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity>,
    private val owner: LevelSelectActivity
) : Consumer<T> {

    override fun accept(it: T) {

        weakActivity.get()?.let { activity ->

            activity.runOnUiThread {

                // True makes the button visible and clickable with the 32 icon, and shows a badge
                // reading 1.
                if (it as Boolean) {

                    owner.ui.toolbarSecondOptionButton.visibility = View.VISIBLE
                    owner.ui.toolbarSecondOptionButton.isClickable = true
                    owner.ui.toolbarSecondOptionButton.setImageResource(R.drawable.ic_notifications_none_32)
                    owner.ui.toolbarSecondOptionBadge.visibility = View.VISIBLE
                    owner.ui.toolbarSecondOptionBadge.text = "1"

                } else {

                    // GONE rather than INVISIBLE takes both views out of the layout; clicks are
                    // also disabled and the badge text is emptied.
                    owner.ui.toolbarSecondOptionButton.visibility = View.GONE
                    owner.ui.toolbarSecondOptionButton.isClickable = false
                    owner.ui.toolbarSecondOptionButton.setImageResource(R.drawable.ic_notifications_nothing_24)
                    owner.ui.toolbarSecondOptionBadge.visibility = View.GONE
                    owner.ui.toolbarSecondOptionBadge.text = ""

                }

            }

        }

    }

}
