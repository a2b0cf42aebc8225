/*
 * Writes the number of selected ids into the multiple-delete title and hands the same list to the
 * adapter, on the UI thread of the weakly held activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import de.dortevo.university.mobile.languageapplication.R
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class MultipleDeleteSelectionConsumer<T:Any>(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity): Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            val list = it as List<Long?>
            // The count is list.size, so null entries count too: a list with three ids, one of
            // them null, formats the resource with 3.
            downloadsActivity.ui.multipleDeleteTitle.text =
                (String.format(downloadsActivity.getString(R.string.downloader_multiple_delete_selected),
                    list.size))
            downloadsActivity.downloadsListAdapter.setMultipleDeleteIds(list)
        }
    }
}
