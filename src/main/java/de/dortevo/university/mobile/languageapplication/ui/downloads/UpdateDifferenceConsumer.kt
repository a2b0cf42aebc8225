/*
 * Stores a map of ChaptersUpdateDifference values keyed by Long. The map is kept both on the
 * activity as difference and in the list adapter, and the update runs on the UI thread while the
 * weakly held activity lives.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.update.ChaptersUpdateDifference
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class UpdateDifferenceConsumer<T:Any>(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity): Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            val diff = (it as Map<Long, ChaptersUpdateDifference>)
            downloadsActivity.difference = diff
            downloadsActivity.downloadsListAdapter.setUpdateDiff(diff)
        }
    }
}
