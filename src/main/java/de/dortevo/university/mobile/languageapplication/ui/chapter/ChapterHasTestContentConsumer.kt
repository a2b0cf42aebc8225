/*
 * Consumer that hands each emitted has-test-content flag to ChapterHasTestContentRunnable on the
 * UI thread, skipping it once the activity is collected.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class ChapterHasTestContentConsumer<T: Any>(
    private val weakActivity: WeakReference<Activity>,
    private val chapterActivity: ChapterActivity
) : Consumer<T> {
    override fun accept(t: T) {
        weakActivity.get()?.runOnUiThread(ChapterHasTestContentRunnable(t, chapterActivity))
    }
}
