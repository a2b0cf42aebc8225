/*
 * Stores each emitted activity class on the main activity, as the next activity, on the UI thread;
 * emissions arriving after the activity is gone are dropped.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class NextActivityConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val mainActivity: MainActivity
) : Consumer<Any?> {
    override fun accept(it: Any?) {
        weakActivity.get()?.runOnUiThread {
            mainActivity.nextActivity = it as Class<out AppCompatActivity>
        }
    }
}
