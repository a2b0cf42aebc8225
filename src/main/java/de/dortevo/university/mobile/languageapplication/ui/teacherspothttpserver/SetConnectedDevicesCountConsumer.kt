/*
 * Posts each emission, along with the eventList given at construction, to the weakly held
 * activity's UI thread as a SetConnectedDevicesCountRunnable. That runnable hands the emitted list
 * to setConnectedDevicesCount. Emissions are dropped once the activity is collected.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class SetConnectedDevicesCountConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val teacherActivity: TeacherSpotHttpServerActivity,
    private val eventList: List<*>
) : Consumer<Any> {

    override fun accept(it: Any) {
        weakActivity.get()?.runOnUiThread(
            SetConnectedDevicesCountRunnable(
                it,
                teacherActivity,
                eventList
            )
        )
    }
}
