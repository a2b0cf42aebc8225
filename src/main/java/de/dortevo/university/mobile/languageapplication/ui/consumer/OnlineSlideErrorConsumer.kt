/*
 * Passes each RxJava emission to the UI thread of the weakly held activity as an
 * OnlineSlideErrorRunnable, and drops it once that activity is collected.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class OnlineSlideErrorConsumer(private val weakActivity: WeakReference<Activity>,
                               private val owner: ConsumerKitWrapperActivity) : Consumer<Any> {
    override fun accept(value: Any) {
        weakActivity.get()?.runOnUiThread(OnlineSlideErrorRunnable(value, owner))
    }

}
