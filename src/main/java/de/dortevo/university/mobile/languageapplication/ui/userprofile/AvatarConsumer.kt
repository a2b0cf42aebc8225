package de.dortevo.university.mobile.languageapplication.ui.userprofile

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class AvatarConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val profileActivity: UserProfileActivity
) : Consumer<Any> {
    override fun accept(item: Any) {
        // If the activity was collected, the avatar update is skipped without error.
        weakActivity.get()?.runOnUiThread(
            AvatarRunnable(
                item,
                profileActivity
            )
        )
    }
}
