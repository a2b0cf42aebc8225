/*
 * Passes each emitted skeleton state to ChapterLoadingSkeletonRunnable on the UI thread while the
 * weakly referenced activity is still present.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class ChapterLoadingSkeletonConsumer<T: Any>(
    private val weakActivity: WeakReference<Activity>,
    private val chapterActivity: ChapterActivity
) : Consumer<T> {
    override fun accept(t: T) {
        weakActivity.get()?.runOnUiThread(ChapterLoadingSkeletonRunnable(t, chapterActivity))
    }
}
