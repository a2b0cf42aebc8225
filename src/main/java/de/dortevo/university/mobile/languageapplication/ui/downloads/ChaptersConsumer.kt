/*
 * Posts a ChaptersRunnable to the UI thread for each emitted value, carrying the chapter list
 * fixed when this consumer was built rather than anything from the stream.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter
import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class ChaptersConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val downloadsActivity: DownloadsActivity,
    private val chapters: List<Chapter>?
) :
    Consumer<Any> {
    override fun accept(it: Any) {
        weakActivity.get()?.runOnUiThread(
            ChaptersRunnable(it, downloadsActivity, chapters)
        )
    }
}
