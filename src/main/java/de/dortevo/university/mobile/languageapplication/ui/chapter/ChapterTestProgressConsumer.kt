/*
 * Consumer that posts each emitted test progress value to ChapterTestProgressRunnable on the UI
 * thread, dropping it once the activity is collected.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class ChapterTestProgressConsumer<T: Any>(
    private val weakActivity: WeakReference<Activity>,
    private val chapterActivity: ChapterActivity
) : Consumer<T> {
    override fun accept(t: T) {
        weakActivity.get()?.runOnUiThread(ChapterTestProgressRunnable(t, chapterActivity))
    }
}
