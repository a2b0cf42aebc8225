// Stand-in for androidx.datastore:datastore-rxjava3 (RxDataStore), which the registry here does not serve.
// It wraps the real DataStore of datastore-preferences 1.1.7 with kotlinx-coroutines-rx3; only the members
// the app calls (data, updateDataAsync, dispose, shutdownComplete).
package androidx.datastore.rxjava3

import androidx.datastore.core.DataStore
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.rx3.asFlowable
import kotlinx.coroutines.rx3.await
import kotlinx.coroutines.rx3.rxCompletable
import kotlinx.coroutines.rx3.rxSingle

class RxDataStore<T : Any> private constructor(
    private val delegate: DataStore<T>,
    private val scope: CoroutineScope
) : Disposable {

    /** The stored data, current value first, then every change. */
    fun data(): Flowable<T> = delegate.data.asFlowable(scope.coroutineContext.minusKey(Job))

    /** Writes what the transform returns for the current data, and emits it once it is stored. */
    fun updateDataAsync(transform: Function<T, Single<T>>): Single<T> =
        rxSingle(scope.coroutineContext.minusKey(Job)) { delegate.updateData { transform.apply(it).await() } }

    override fun dispose() = scope.cancel()

    override fun isDisposed(): Boolean = !scope.isActive

    /** Completes once the store's scope has finished, after dispose(). */
    fun shutdownComplete(): Completable =
        rxCompletable(scope.coroutineContext.minusKey(Job)) { scope.coroutineContext.job.join() }

    companion object {
        @JvmStatic
        fun <T : Any> create(delegate: DataStore<T>, scope: CoroutineScope): RxDataStore<T> = RxDataStore(delegate, scope)
    }
}
