/*
 * Stores each emitted Long as the main activity's next content unit id on the UI thread; emissions
 * are dropped once the activity is gone.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class NextContentUnitIdConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val mainActivity: MainActivity
) : Consumer<Any?> {

    override fun accept(it: Any?) {
        weakActivity.get()?.runOnUiThread {
            mainActivity.nextContentUnitId = it as Long
        }
    }
}
