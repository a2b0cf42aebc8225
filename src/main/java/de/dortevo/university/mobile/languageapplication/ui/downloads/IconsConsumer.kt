/*
 * Wraps each emitted value in an IconsRunnable and runs it on the UI thread of the weakly
 * referenced activity, if it still exists.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class IconsConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val downloadsActivity: DownloadsActivity
) :
    Consumer<Any> {
    override fun accept(it: Any) {
        weakActivity.get()?.runOnUiThread(
            IconsRunnable(
                it,
                downloadsActivity
            )
        )
    }
}
