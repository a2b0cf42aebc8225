/*
 * Forwards each emitted value to the downloads list adapter's setAvailableAnyOfflineSubjects as a
 * Long-keyed Boolean map, posted to the activity's UI thread and dropped if the weakly held
 * activity is gone.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class AnyOfflineConsumer(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity) :
    Consumer<Any> {
    override fun accept(it: Any) {
        val currentActivity = weakActivity.get()
        if (currentActivity != null) {
            currentActivity.runOnUiThread {
                downloadsActivity.downloadsListAdapter.setAvailableAnyOfflineSubjects(it as Map<Long, Boolean>)
            }
        }
    }
}
