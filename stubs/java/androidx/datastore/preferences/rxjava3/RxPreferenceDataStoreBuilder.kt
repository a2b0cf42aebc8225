// Stand-in for androidx.datastore:datastore-preferences-rxjava3 (RxPreferenceDataStoreBuilder), which the registry
// here does not serve. It builds a real preferences DataStore (datastore-preferences 1.1.7) in the app's files dir
// and wraps it in the RxDataStore stand-in; only the (context, name) form and build() the app calls.
package androidx.datastore.preferences.rxjava3

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.rxjava3.RxDataStore
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.rx3.asCoroutineDispatcher

class RxPreferenceDataStoreBuilder(private val context: Context, private val name: String) {

    fun build(): RxDataStore<Preferences> {
        val scope = CoroutineScope(Schedulers.io().asCoroutineDispatcher() + Job())
        val delegate = PreferenceDataStoreFactory.create(scope = scope) {
            context.preferencesDataStoreFile(name)
        }
        return RxDataStore.create(delegate, scope)
    }
}
