/*
 * Stores the DownloadsData list from a stream as the activity's updateAvailableDataList on the UI
 * thread. It only assigns the field and calls no redraw or adapter method.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.ui.downloads.update.DownloadsData
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class UpdateAvailableConsumer<T:Any>(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity): Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            val list = it as List<DownloadsData>
            downloadsActivity.updateAvailableDataList = list
        }
    }
}
