/*
 * Runs a WaitingMessagesRunnable on the UI thread for each emitted value, so each emission
 * advances the rotating waiting message; nothing happens once the activity is gone.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class WaitingMessagesConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val downloadsActivity: DownloadsActivity
) :
    Consumer<Any> {
    override fun accept(it: Any) {
        weakActivity.get()
            ?.runOnUiThread(
                WaitingMessagesRunnable(
                    it,
                    downloadsActivity
                )
            )
    }
}
