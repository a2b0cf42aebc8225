/*
 * Scales a bitmap either to fit inside a bounding box while keeping its aspect ratio, or stretched
 * to an exact size.
 */
package de.dortevo.university.mobile.languageapplication.ui.util

import android.graphics.Bitmap

fun resizeKeepAspectRatio(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
    var width = maxWidth
    var height = maxHeight
    return if (height > 0 && width > 0) {
        // Calculate the aspect ratio of the bitmap
        val aspectRatio = image.width.toFloat() / image.height
        // Example: a 400x200 image (ratio 2.0) in a 300x300 box gives 1.0, which is not greater
        // than 2.0, so height becomes 300/2 = 150 and the result is 300x150. A zero or negative
        // bound returns the original image.
        if ((width.toFloat() / height) > aspectRatio) {
            width = (height * aspectRatio).toInt()
        } else {
            height = (width / aspectRatio).toInt()
        }
        Bitmap.createScaledBitmap(image, width, height, true)
    } else image
}

fun resizeFixedSize(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
    return Bitmap.createScaledBitmap(image, maxWidth, maxHeight, false)
}
