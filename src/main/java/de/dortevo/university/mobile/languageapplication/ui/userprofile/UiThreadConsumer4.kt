/*
 * Schedules UiThreadRunnable4 on the UI thread of the weakly held activity for each item; nothing
 * is scheduled once that activity has been collected.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class UiThreadConsumer4(
    private val weakActivity: WeakReference<Activity>,
    private val profileActivity: UserProfileActivity
) : Consumer<Any> {
    override fun accept(item: Any) {
        weakActivity.get()?.runOnUiThread(
            UiThreadRunnable4(
                item,
                profileActivity
            )
        )
    }
}
