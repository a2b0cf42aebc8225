/*
 * Sets the activity's background image bitmap, scaling it with resizeKeepAspectRatio to the view's
 * measured size when the passed dimensions exceed it.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

import android.graphics.Bitmap

import de.dortevo.university.mobile.languageapplication.ui.util.resizeKeepAspectRatio

internal class BackgroundImageRunnable(
    private val mainActivity: MainUnPublishedActivity,
    private val passedWidth: Int,
    private val passedHeight: Int,
    private val bitmap: Bitmap?
) : Runnable {
    @Suppress("MagicNumber")
    override fun run() {
        val width = mainActivity.ui.backgroundImage.measuredWidth
        val height = mainActivity.ui.backgroundImage.measuredHeight

        // Either passed dimension being larger triggers a resize: for example, 2000x1000 against a
        // measured 1080x1920 view resizes because 2000 > 1080.
        if ((passedWidth > width) || (passedHeight > height)) {
            // A null bitmap throws here.
            val resizedBitMap = resizeKeepAspectRatio(bitmap!!, width, height)
            mainActivity.ui.backgroundImage.setImageBitmap(resizedBitMap)
        } else {
            mainActivity.ui.backgroundImage.setImageBitmap(bitmap)
        }
    }
}
