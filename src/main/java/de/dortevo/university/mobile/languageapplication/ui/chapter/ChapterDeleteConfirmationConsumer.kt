/*
 * Takes each value emitted to this RxJava consumer and, while the weakly held activity still
 * exists, runs a ChapterDeleteConfirmationRunnable with it on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class ChapterDeleteConfirmationConsumer<T: Any>(
    private val weakActivity: WeakReference<Activity>,
    private val chapterActivity: ChapterActivity
) : Consumer<T> {
    override fun accept(t: T) {
        // If the activity has been garbage collected, get() returns null and the value is silently
        // dropped.
        weakActivity.get()?.runOnUiThread(ChapterDeleteConfirmationRunnable(t, chapterActivity))
    }
}
