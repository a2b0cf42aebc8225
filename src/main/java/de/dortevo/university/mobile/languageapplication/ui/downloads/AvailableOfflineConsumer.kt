/*
 * Hands each emitted value to the UI thread wrapped in an AvailableOfflineRunnable, but only while
 * the weakly held activity has not been collected.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class AvailableOfflineConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val downloadsActivity: DownloadsActivity
) :
    Consumer<Any> {
    override fun accept(it: Any) {
        weakActivity.get()
            ?.runOnUiThread(
                AvailableOfflineRunnable(
                    it,
                    downloadsActivity
                )
            )
    }
}
