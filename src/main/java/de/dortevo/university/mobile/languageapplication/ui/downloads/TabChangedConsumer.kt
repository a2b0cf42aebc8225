/*
 * Hands each emitted value to the UI thread as a TabChangedRunnable, provided the weakly
 * referenced activity has not been collected.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class TabChangedConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val downloadsActivity: DownloadsActivity
) :
    Consumer<Any> {
    override fun accept(it: Any) {
        weakActivity.get()?.runOnUiThread(
            TabChangedRunnable(
                it,
                downloadsActivity
            )
        )
    }
}
