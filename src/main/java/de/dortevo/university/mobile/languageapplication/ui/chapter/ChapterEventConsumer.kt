/*
 * Forwards each emitted event value to the UI thread as a ChapterEventRunnable, but only while the
 * weak activity reference is still set.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class ChapterEventConsumer<T: Any>(
    private val weakActivity: WeakReference<Activity>,
    private val chapterActivity: ChapterActivity
) : Consumer<T> {
    override fun accept(t: T) {
        weakActivity.get()?.runOnUiThread(ChapterEventRunnable(t, chapterActivity))
    }
}
