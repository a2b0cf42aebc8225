/*
 * Receives loaded subject data and posts a SubjectLoadedRunnable to the UI thread of the weakly
 * held activity. If that activity is gone, the item is dropped.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

internal class SubjectConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val mainActivity: MainUnPublishedActivity
) : Consumer<Any> {

    override fun accept(it: Any) {
        weakActivity.get()?.runOnUiThread(SubjectLoadedRunnable(it, mainActivity))
    }
}
