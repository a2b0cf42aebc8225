/*
 * Posts each emitted value to the UI thread inside a LanguagesRunnable, skipping it when the weak
 * reference to the activity is empty.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class LanguagesConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val downloadsActivity: DownloadsActivity
) :
    Consumer<Any> {
    override fun accept(it: Any) {
        weakActivity.get()?.runOnUiThread(
            LanguagesRunnable(
                it,
                downloadsActivity
            )
        )
    }
}
