package de.dortevo.university.mobile.languageapplication.ui.util

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

/**
 * Hands each item to onNext on the UI thread of the weakly held activity; it is dropped once the
 * activity is gone, or when onNext is null.
 */
class SubscribeUiThreadConsumer<T : Any>(
    private val weakActivity: WeakReference<out Activity>,
    private val onNext: ((T) -> Unit)?
) : Consumer<T> {
    override fun accept(item: T) {
        weakActivity.get()?.runOnUiThread {
            onNext?.invoke(item)
        }
    }
}

/**
 * The error side of subscribeUiThread: the error reaches the handler on the UI thread; with no
 * handler (or no activity) it is consumed and dropped.
 */
typealias SubscribeUiThreadErrorConsumer = SubscribeUiThreadConsumer<Throwable>

/**
 * Like SubscribeUiThreadErrorConsumer, for the screens that name a default error consumer.
 */
class UiThreadErrorConsumer(
    weakActivity: WeakReference<out Activity>,
    defaultErrorConsumer: ((Throwable) -> Unit)?
) : Consumer<Throwable> by SubscribeUiThreadConsumer(weakActivity, defaultErrorConsumer)
