/*
 * Callback for image loading that receives either the loaded BitmapDrawable or a bare failure
 * signal.
 */
package de.dortevo.university.consumerkit.util

import android.graphics.drawable.BitmapDrawable

interface ImageLoadListener {
    fun onSuccess(bitmapDrawable: BitmapDrawable)
    fun onFailed()
}
