/*
 * Hands each avatar generation status received from an RxJava stream to
 * AvatarGenerationStatusUiRunnable, which runs on the UI thread of the weakly held activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class AvatarGenerationStatusUiConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val studentGroupActivity: StudentGroupActivity
) : Consumer<Any> {

    override fun accept(it: Any) {
        val activity = weakActivity.get()
        // If the activity has already been garbage collected, get() returns null and the status is
        // dropped without any effect.
        activity?.runOnUiThread(AvatarGenerationStatusUiRunnable(it, studentGroupActivity))
    }
}
