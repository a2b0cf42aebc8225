/*
 * Receives the icon map from an RxJava stream and runs ChapterIconMethodMapRunnable with it on the
 * UI thread, if the activity is still alive.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class ChapterIconMethodMapConsumer<T: Any>(
    private val weakActivity: WeakReference<Activity>,
    private val chapterActivity: ChapterActivity
) : Consumer<T> {
    override fun accept(t: T) {
        weakActivity.get()?.runOnUiThread(ChapterIconMethodMapRunnable(t, chapterActivity))
    }
}
