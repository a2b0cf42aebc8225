/*
 * Marks the update as no longer in progress and redraws the activity when a stream signals that it
 * has finished.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class UpdateFinishedConsumer<T:Any>(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity): Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            // The Boolean is only cast, so the flag is cleared whether it is true or false.
            it as Boolean
            downloadsActivity.isUpdateInProgress = false
            downloadsActivity.refreshUI()
        }
    }
}
