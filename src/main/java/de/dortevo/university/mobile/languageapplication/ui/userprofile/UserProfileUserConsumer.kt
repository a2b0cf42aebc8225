/*
 * Posts each received user to a UserProfileUserRunnable on the UI thread, holding both the
 * activity and the profile activity weakly.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class UserProfileUserConsumer<T : Any>(private val weakActivity: WeakReference<Activity>,
                                       profileActivity: UserProfileActivity) : Consumer<T> {
    /**
     * Unlike the sibling consumers, the profile activity is held weakly; if it is gone, accept
     * returns before posting anything.
     */
    private val weakProfileActivity = WeakReference(profileActivity)

    override fun accept(it: T) {
        val profile = weakProfileActivity.get() ?: return
        weakActivity.get()?.runOnUiThread(UserProfileUserRunnable(it, profile))
    }
}
