/*
 * Sends each emitted value to the UI thread as a LanguageRunnable; nothing runs once the weakly
 * held activity has been cleared.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class LanguageConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val downloadsActivity: DownloadsActivity
) :
    Consumer<Any> {
    override fun accept(it: Any) {
        weakActivity.get()?.runOnUiThread(
            LanguageRunnable(
                it,
                downloadsActivity
            )
        )
    }
}
