/*
 * Forwards each RxJava value to LocationUpdate on the activity's UI thread. Nothing happens when
 * the weakly held activity has already been released.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class LocationConsumer<T>(private val weakActivity: WeakReference<*>, private val teacherSpotActivity: TeacherSpotHttpServerActivity) : Consumer<Any> {

    override fun accept(e: Any) {
        (weakActivity.get() as Activity?)?.runOnUiThread(LocationUpdate(e, teacherSpotActivity))
    }
}
