/*
 * Stores each String from an RxJava stream as the activity's salt, on the UI thread and only while
 * the activity is still reachable.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersharebatches

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class SaltConsumer<T : Any>(
    private val weakActivity: WeakReference<Activity?>,
    private val teacherActivity: TeacherShareBatchesActivity
) : Consumer<T> {
    override fun accept(it: T) {
        weakActivity.get()?.runOnUiThread {
            teacherActivity.salt = it as String
        }
    }
}
