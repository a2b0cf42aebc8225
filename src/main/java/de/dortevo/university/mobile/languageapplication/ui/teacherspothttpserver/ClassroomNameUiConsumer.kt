/*
 * Hands each value from an RxJava stream to ClassroomNameUiRunnable on the UI thread. If the
 * weakly held activity has already been collected, the value is dropped without effect.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class ClassroomNameUiConsumer<T: Any> constructor(
    private val weakActivity: WeakReference<Activity>,
    private val teacherActivity: TeacherSpotHttpServerActivity
) : Consumer<T> {

    override fun accept(t: T) {
        weakActivity.get()?.runOnUiThread(ClassroomNameUiRunnable(t, teacherActivity))
    }

}
