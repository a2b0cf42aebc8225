/*
 * Forwards each RxJava emission to the UI thread of the weakly held activity, and drops it once
 * that activity has been garbage collected.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class LessonScoreConsumer(private val weakActivity: WeakReference<Activity>,
                          private val owner: ConsumerKitWrapperActivity) : Consumer<Any> {
    override fun accept(value: Any) {
        weakActivity.get()?.runOnUiThread(LessonScoreRunnable(value, owner))
    }

}
