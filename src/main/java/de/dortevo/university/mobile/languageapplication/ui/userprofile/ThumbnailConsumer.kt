/*
 * Passes each thumbnail item to ThumbnailRunnable on the UI thread of the weakly held activity;
 * items that arrive after that activity is collected are dropped.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class ThumbnailConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val profileActivity: UserProfileActivity
) : Consumer<Any> {
    override fun accept(item: Any) {
        weakActivity.get()?.runOnUiThread(
            ThumbnailRunnable(
                item,
                profileActivity
            )
        )
    }
}
