/*
 * Passes each item to PermissionsRunnable on the UI thread of the weakly held activity; nothing
 * runs once that activity has been collected.
 */
package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class PermissionsConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val profileActivity: UserProfileActivity
) : Consumer<Any> {
    override fun accept(item: Any) {
        weakActivity.get()?.runOnUiThread(PermissionsRunnable(item, profileActivity))
    }
}
