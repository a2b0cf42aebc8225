/*
 * Reads the emitted bitmap's width and height and posts BackgroundImageRunnable to the background
 * image view with the bitmap and both sizes.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.graphics.Bitmap

/**
 * Background image handler
 */
class MainUnPublishedBitmapRunnable(
        private val it: Any,
        private val activity: MainUnPublishedActivity
) : Runnable {
    override fun run() {
        val content = it as Bitmap
        val contentWidth: Int = content.width
        val contentHeight = content.getHeight()
        // View.post queues the work instead of running it inline.
        activity.ui.backgroundImage.post(BackgroundImageRunnable(activity, contentWidth, contentHeight, content))
    }
}
