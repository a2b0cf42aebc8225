/*
 * Forwards each item from an Rx stream to AvatarRunnable, which runs on the UI thread of the
 * weakly held activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class AvatarConsumer(
    private val weakActivity: WeakReference<Activity>,
    profileActivity: UserProfileActivity
) : Consumer<Any> {
    private val weakProfileActivity = WeakReference(profileActivity)

    override fun accept(item: Any) {
        // If either activity has been garbage-collected, the item is dropped without error.
        val profile = weakProfileActivity.get() ?: return
        weakActivity.get()?.runOnUiThread(
            AvatarRunnable(
                item,
                profile
            )
        )
    }
}
