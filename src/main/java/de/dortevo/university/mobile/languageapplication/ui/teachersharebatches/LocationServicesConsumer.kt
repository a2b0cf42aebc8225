/*
 * Reacts to a location-services status emitted by an RxJava stream, prompting the teacher when
 * services are off.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class LocationServicesConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity?>,
    private val teacherActivity: TeacherShareBatchesActivity
) : Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            // Items must be Boolean; true does nothing, and false shows the prompt.
            if (!(it as Boolean)) {
                teacherActivity.showLocationServicesRequired()
            }
        }
    }
}
