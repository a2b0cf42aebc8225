/*
 * Forwards each RxJava value to ConnectedDevicesUpdate on the activity's UI thread. When the
 * weakly held activity has already been released, the value is dropped.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class ConnectedDevicesConsumer<T>(private val weakActivity: WeakReference<*>, private val teacherSpotActivity: TeacherSpotHttpServerActivity) : Consumer<Any> {

    override fun accept(obj: Any) {
        (weakActivity.get() as Activity?)?.runOnUiThread(ConnectedDevicesUpdate(obj, teacherSpotActivity))
    }
}
