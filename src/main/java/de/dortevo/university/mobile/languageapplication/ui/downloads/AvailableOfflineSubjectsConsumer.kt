/*
 * On the activity's UI thread, takes a map keyed by subject id, records whether all subjects of
 * the current language are offline, refreshes the screen and updates the list adapter.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class AvailableOfflineSubjectsConsumer(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity) :
    Consumer<Any> {
    override fun accept(it: Any) {
        val currentActivity = weakActivity.get()
        if (currentActivity != null) {
            currentActivity.runOnUiThread {
                val availableOfflineSubjects = it as Map<Long, Boolean>
                // Only counts are compared: 3 map entries against 3 subjects of the language gives
                // true, whatever the entries' flags.
                downloadsActivity.allContentForLanguageDownloaded =
                    availableOfflineSubjects.size == downloadsActivity.dataSubjects.filter { subject ->
                        subject.language == downloadsActivity.language
                    }.size
                downloadsActivity.refreshUI()
                downloadsActivity.downloadsListAdapter.setAvailableOfflineSubjects(
                    availableOfflineSubjects
                )
            }
        }
    }
}
