package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class UserProfileUserConsumer<T : Any>(private val weakActivity: WeakReference<Activity>,
                                       private val profileActivity: UserProfileActivity) : Consumer<T> {
    override fun accept(it: T) {
        // Applies the user on the UI thread; the value is silently dropped once the activity is
        // collected.
        weakActivity.get()?.runOnUiThread(UserProfileUserRunnable(it, profileActivity))
    }
}
