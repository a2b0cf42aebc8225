/*
 * Switches the downloads screen into or out of multiple-delete mode from a Boolean stream value,
 * keeping the activity's flag and the list adapter's flag in step and swapping the toolbar for the
 * multiple-delete bar.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.app.Activity
import android.view.View
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class MultipleDeleteModeConsumer<T:Any>(private val weakActivity: WeakReference<Activity>, private val downloadsActivity: DownloadsActivity): Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            val boolean = (it as Boolean)
            downloadsActivity.multipleDeleteMode = boolean
            downloadsActivity.downloadsListAdapter.multipleDeleteMode = boolean
            if(boolean) {
                // INVISIBLE keeps the toolbar's layout space while the delete bar shows; leaving
                // the mode uses GONE, so the hidden bar takes no space.
                downloadsActivity.ui.toolbar.visibility = View.INVISIBLE
                downloadsActivity.ui.multipleDelete.visibility = View.VISIBLE
            }
            else {
                downloadsActivity.ui.toolbar.visibility = View.VISIBLE
                downloadsActivity.ui.multipleDelete.visibility = View.GONE
            }
        }
    }
}
