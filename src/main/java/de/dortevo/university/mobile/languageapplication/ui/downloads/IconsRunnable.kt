/*
 * Casts the value to a map of Long keys to nullable bitmaps and gives it to the list adapter.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.graphics.Bitmap

class IconsRunnable(private val value: Any, private val downloadsActivity: DownloadsActivity) :
    Runnable {
    override fun run() {
        val icons = value as Map<Long, Bitmap?>
        downloadsActivity.downloadsListAdapter.setIcons(icons)
    }
}
