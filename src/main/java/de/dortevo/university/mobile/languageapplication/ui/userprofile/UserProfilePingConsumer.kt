/*
 * Hands each received item to a UserProfilePingRunnable run on the activity's UI thread; if the
 * weakly held activity is gone, the item is dropped.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class UserProfilePingConsumer<T : Any>(private val weakActivity: WeakReference<Activity>,
                                       private val profileActivity: UserProfileActivity) : Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread(UserProfilePingRunnable(it, profileActivity))
    }
}
