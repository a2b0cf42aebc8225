/*
 * Stores the emitted map of ids to bitmaps on the activity and applies each matching bitmap to the
 * test button or the audio book image.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.graphics.Bitmap
import android.view.View

/**
 * Icons data handler of buttons and elements
 */
class MainUnPublishedIconsRunnable(
        private val it: Any,
        private val activity: MainUnPublishedActivity
) : Runnable {
    override fun run() {
        // Only the Map type is checked here, not its key and value types.
        val content = it as Map<Long, Bitmap>
        activity.icons = content
        content.forEach { (contentId, bitmap) ->
            if (activity.test?.id == contentId) {
                activity.ui.buttonTest.setImageBitmap(bitmap)
                activity.ui.buttonTest.visibility = View.VISIBLE
            }
            // If audioBook is set after this map arrives, its image is not filled in here.
            if (activity.audioBook?.id == contentId) {
                activity.ui.audioBookImage.setImageBitmap(bitmap)
            }
        }
    }
}
