/*
 * Forwards each emitted value to the UI thread as an ApiSubjectsRunnable that updates the
 * downloads activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class ApiSubjectsConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val downloadsActivity: DownloadsActivity
) :
    Consumer<Any> {
    override fun accept(it: Any) {
        // A cleared weak reference means the activity is gone, so the value is dropped.
        weakActivity.get()?.runOnUiThread(

            ApiSubjectsRunnable(
                it,
                downloadsActivity
            )

        )
    }
}
