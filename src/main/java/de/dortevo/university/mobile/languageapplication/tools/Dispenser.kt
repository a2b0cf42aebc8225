/*
 * Gathers RxJava subscriptions into one CompositeDisposable that the implementer supplies, so they
 * can all be cancelled together; the extension form lets a chain register itself.
 */
package de.dortevo.university.mobile.languageapplication.tools

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

interface Dispenser {

    val compositeDisposable: CompositeDisposable

    fun dispose() {
        // clear() leaves the container reusable, so subscriptions added afterwards are still
        // tracked.
        compositeDisposable.clear()
    }

    fun subscription(subscription: Disposable) {
        compositeDisposable.add(subscription)
    }

    /**
     * The same, called on the disposable: `x.subscribe { }.subscription()`.
     */
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("subscriptionOf")
    fun Disposable.subscription() {
        subscription(this)
    }
}
