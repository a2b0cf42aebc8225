/*
 * Sends each emitted spot server status to ChapterSpotServerStatusRunnable on the UI thread,
 * unless the activity behind the weak reference is gone.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class ChapterSpotServerStatusConsumer<T: Any>(
    private val weakActivity: WeakReference<Activity>,
    private val chapterActivity: ChapterActivity
) : Consumer<T> {
    override fun accept(t: T) {
        weakActivity.get()?.runOnUiThread(ChapterSpotServerStatusRunnable(t, chapterActivity))
    }
}
