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
 * The error side of subscribeUiThread: the error reaches errorHandler on the UI thread; with no
 * handler (or no activity) it is consumed and dropped.
 */
class SubscribeUiThreadErrorConsumer(
    private val weakActivity: WeakReference<out Activity>,
    private val errorHandler: ((Throwable) -> Unit)?
) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        weakActivity.get()?.runOnUiThread {
            errorHandler?.invoke(error)
        }
    }
}

/**
 * Like SubscribeUiThreadErrorConsumer, for the screens that name a default error consumer.
 */
class UiThreadErrorConsumer(
    private val weakActivity: WeakReference<out Activity>,
    private val defaultErrorConsumer: ((Throwable) -> Unit)?
) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        weakActivity.get()?.runOnUiThread {
            defaultErrorConsumer?.invoke(error)
        }
    }
}
