/*
 * Extension functions subscribe to RxJava sources and pass each value or error to a callback
 * posted to an activity's UI thread with runOnUiThread, holding the activity or fragment only
 * through a WeakReference. The two-argument overloads forward to the three-argument form with a
 * null error handler, so errors are received and then ignored. The last function instead uses
 * observeOn and scheduleDirect on the Android main-thread scheduler, and rethrows errors when no
 * handler is given. Each returns the Disposable, which the caller keeps to cancel the
 * subscription.
 */
package de.dortevo.university.mobile.languageapplication.ui.util

import android.app.Activity
import androidx.fragment.app.Fragment
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import java.lang.ref.WeakReference

// The activity or fragment is held weakly; results are dropped once it has been collected.
fun Completable.subscribeUiThread(activity: Activity, action: () -> Unit): Disposable {
    val actRef = WeakReference(activity)
    // Only the completion callback is passed, so an error from this Completable goes to RxJava's
    // global error handler and never reaches action.
    return this.subscribe {
        actRef.get()?.runOnUiThread{
            action()
        }
    }
}

fun <T : Any> Maybe<T>.subscribeUiThread(activity: Activity, onNext: (data: T) -> Unit): Disposable =
    subscribeUiThread(activity, null, onNext)

fun <T : Any> Maybe<T>.subscribeUiThread(
    activity: Activity,
    onError: ((Throwable) -> Unit)?,
    onNext: (data: T) -> Unit
): Disposable {
    val actRef = WeakReference(activity)
    return  this.subscribe(
        {
            // If the activity has been collected, the value is dropped without notice; a Maybe
            // that completes empty calls neither callback.
            actRef.get()?.runOnUiThread {
                onNext(it)
            }
        },{
            actRef.get()?.runOnUiThread {
                onError?.invoke(it)
            }
        })
}

fun <T : Any> Flowable<T>.subscribeUiThread(activity: Activity, onNext: (data: T) -> Unit): Disposable =
    subscribeUiThread(activity, null, onNext)

fun <T : Any> Flowable<T>.subscribeUiThread(
    activity: Activity,
    onError: ((Throwable) -> Unit)?,
    onNext: (data: T) -> Unit
): Disposable {
    val actRef = WeakReference(activity)
    return  this.subscribe( {
        actRef.get()?.runOnUiThread {
            onNext(it)
        }
    },{
        actRef.get()?.runOnUiThread {
            onError?.invoke(it)
        }
    })
}


fun <T : Any> Observable<T>.subscribeUiThread(activity: Activity, onNext: (data: T) -> Unit): Disposable =
    subscribeUiThread(activity, null, onNext)

fun <T : Any> Observable<T>.subscribeUiThread(
    activity: Activity,
    onError: ((Throwable) -> Unit)?,
    onNext: (data: T) -> Unit
): Disposable {
    val actRef = WeakReference(activity)
    return  this.subscribe( {
        actRef.get()?.runOnUiThread {
            onNext(it)
        }
    },{
        actRef.get()?.runOnUiThread {
            onError?.invoke(it)
        }
    })
}

fun <T : Any> Observable<T>.subscribeUiThread(fragment: Fragment, onNext: (data: T) -> Unit): Disposable =
    subscribeUiThread(fragment, null, onNext)

fun <T : Any> Observable<T>.subscribeUiThread(
    fragment: Fragment,
    onError: ((Throwable) -> Unit)?,
    onNext: (data: T) -> Unit
): Disposable {
    val fragRef = WeakReference(fragment)
    return  this.subscribe( {
        // A fragment that is not attached to an activity gives null here, so values that arrive
        // while it is detached are dropped even though the fragment itself is still reachable.
        fragRef.get()?.activity?.runOnUiThread {
            onNext(it)
        }
    },{
        fragRef.get()?.activity?.runOnUiThread {
            onError?.invoke(it)
        }
    })
}

fun <T : Any> Single<T>.subscribeUiThread(activity: Activity, onNext: (data: T) -> Unit): Disposable =
    subscribeUiThread(activity, null, onNext)

fun <T : Any> Single<T>.subscribeUiThread(
    activity: Activity,
    onError: ((Throwable) -> Unit)?,
    onNext: (data: T) -> Unit
): Disposable {
    val actRef = WeakReference(activity)
    return  this.subscribe({
        actRef.get()?.runOnUiThread {
            onNext(it)
        }
    },{
        actRef.get()?.runOnUiThread {
            onError?.invoke(it)
        }
    })
}

fun <T : Any> Observable<T>.subscribeOnUiThread(
    onNext: (data: T) -> Unit,
    onError: ((Throwable) -> Unit)? = null
): Disposable =
    observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            // observeOn already delivers on the main thread, so scheduleDirect adds a second hop:
            // onNext runs on a later main-thread turn, not inside this callback.
            AndroidSchedulers.mainThread().scheduleDirect {
                onNext(it)
            }
        }, {
            AndroidSchedulers.mainThread().scheduleDirect {
                if (onError == null) {
                    // With no onError, the throwable is rethrown from the scheduled task outside
                    // the Rx chain, so it surfaces as an uncaught exception on the main thread.
                    throw it
                } else {
                    onError(it)
                }
            }
        })
