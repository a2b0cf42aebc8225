/*
 * Stores a map of chapter id to bitmap and applies the matching icons to the test button and the
 * audio book image.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

import android.graphics.Bitmap
import android.view.View

class MainActivityInitializeListenersIconsRunnable(private val payload: Any, private val mainActivity: MainActivity) : Runnable {
    override fun run() {
        // The cast is unchecked, so key and value types are not verified until entries are used.
        mainActivity.icons = payload as Map<Long, Bitmap>

        // An icon only shows if test or audioBook is already set; null never equals a key, and
        // non-matching entries are skipped.
        mainActivity.icons?.forEach { icon ->
            if (mainActivity.test?.id == icon.key) {
                mainActivity.ui.buttonTest.setImageBitmap(icon.value)
                mainActivity.ui.buttonTest.visibility = View.VISIBLE
            }

            if (mainActivity.audioBook?.id == icon.key) {
                mainActivity.ui.audioBookImage.setImageBitmap(icon.value)
            }
        }
    }
}
