/*
 * Persists whether the app uses internal or external storage as an int ordinal in a Preferences
 * DataStore. Reads and writes return Maybe streams that run on the IO scheduler once subscribed.
 * close disposes the store that all other methods share, so it must be called last.
 */
package de.dortevo.university.mobile.languageapplication.management.localpreference

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.rxjava3.RxPreferenceDataStoreBuilder
import androidx.datastore.rxjava3.RxDataStore
import de.dortevo.university.mobile.languageapplication.tools.lazyWeakContext
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.lang.ref.WeakReference

/**
 * A store passed in is used as is; otherwise one is built from the context, which must still be
 * reachable or checkNotNull throws IllegalStateException.
 */
class StoragePreferenceManager constructor(
    store: RxDataStore<Preferences>? = null
) {

    private val context: WeakReference<Context> by lazyWeakContext()

    private val dataStore: RxDataStore<Preferences> = store ?: initDataStore(
        checkNotNull(context.get()),
    )

    /**
     * firstElement takes only the current snapshot, so the Maybe emits one value and completes
     * instead of following later changes.
     */
    fun getStorageType(): Maybe<StorageType> {
        // Unknown or missing stored ordinals fall back to INTERNAL
        val disposable = dataStore.data().map {
            // A missing key yields null, which matches no ordinal; because the value is an
            // ordinal, reordering StorageType changes what stored numbers mean.
            val storageType = it[intPreferencesKey(STORAGE_TYPE)]
            StorageType.entries.find { entryType ->
                entryType.ordinal == storageType
            } ?: StorageType.INTERNAL
        }.firstElement()
            .defaultIfEmpty(StorageType.INTERNAL)
            .toMaybe()
            .subscribeOn(Schedulers.io())
        return disposable
    }

    fun setStorageType(storageType: StorageType): Maybe<Boolean> {
        // Emits true once the edit is committed; a failed write arrives as an error, never as
        // false.
        val disposable = dataStore.updateDataAsync {
            val mutablePreferences = it.toMutablePreferences()
            mutablePreferences[intPreferencesKey(STORAGE_TYPE)] = storageType.ordinal
            Single.just(mutablePreferences)
        }.toMaybe()
            .map { true }
            .subscribeOn(Schedulers.io())
        return disposable
    }

    fun resetStoragePath(): Maybe<StorageType> {
        val disposable = setStorageType(StorageType.INTERNAL)
            .map {
                // Emits INTERNAL only after the reset write has succeeded.
                return@map StorageType.INTERNAL
            }
        return disposable
    }

    fun close() {
        // Disposing first starts shutdown; the blocking wait then holds the calling thread until
        // the store has fully shut down.
        dataStore.dispose()
        dataStore.shutdownComplete().blockingAwait()
    }

    private fun initDataStore(context: Context): RxDataStore<Preferences> =
        RxPreferenceDataStoreBuilder(context, DATA_NAME).build()

    enum class StorageType {
        INTERNAL,
        EXTERNAL
    }

    companion object {
        private const val STORAGE_TYPE = "storage_type"
        private const val DATA_NAME = "storage_data"
    }

}
