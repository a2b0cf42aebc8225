/*
 * Acts as an RxJava Consumer that posts each emission to the weakly referenced activity's UI
 * thread, wrapped in an IpsChangeRunnable.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.app.Activity

import io.reactivex.rxjava3.functions.Consumer

import java.lang.ref.WeakReference

class IpsChangeConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val teacherActivity: TeacherSpotHttpServerActivity
) : Consumer<Any> {

    override fun accept(it: Any) {
        // Once the activity has been garbage collected, get() yields null and the emission is
        // dropped.
        weakActivity.get()?.runOnUiThread(
            IpsChangeRunnable(
                it,
                teacherActivity
            )
        )
    }
}
