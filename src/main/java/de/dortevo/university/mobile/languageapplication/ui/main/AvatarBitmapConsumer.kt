/*
 * Shows each emitted bitmap in the selected view's avatar decoration on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.app.Activity
import android.graphics.Bitmap
import io.reactivex.rxjava3.functions.Consumer
import java.lang.ref.WeakReference

class AvatarBitmapConsumer(
    private val weakActivity: WeakReference<Activity>,
    private val mainActivity: MainActivity
) : Consumer<Any?> {
    override fun accept(it: Any?) {
        // If the activity behind the weak reference is gone, the bitmap is dropped.
        weakActivity.get()?.runOnUiThread {
            val bitmap = it as Bitmap
            mainActivity.ui.selectedViewAvatarDecoration.setImageBitmap(bitmap)
        }
    }
}
