/*
 * Drives the message badge from an emitted count on the UI thread of the weakly referenced
 * activity: positive counts show the badge with the count formatted by the formatted_int resource,
 * anything else hides it.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import android.view.View
import de.dortevo.university.mobile.languageapplication.R
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class MessageBadgeConsumer<T : Any>(private val weakActivity: WeakReference<Activity>, private val mainActivity: MainActivity):
    Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            val count = it.let { it as Int }
            // For example, 3 shows the badge, while 0 or -1 both take the hide branch.
            if (count > 0) {
                mainActivity.ui.messageBadgeView.visibility = View.VISIBLE
                mainActivity.ui.messageBadgeView.text = mainActivity.getString(R.string.formatted_int, count)
            } else {
                // GONE rather than INVISIBLE, so the hidden badge takes no layout space.
                mainActivity.ui.messageBadgeView.visibility = View.GONE
                mainActivity.ui.messageBadgeView.text = ""
            }
        }
    }
}
