/*
 * Stores a map of names to bitmaps on the chapter activity and passes it to the grid adapter.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter

import android.graphics.Bitmap

class ChapterIconMethodMapRunnable(
    private val value: Any,
    private val chapterActivity: ChapterActivity) : Runnable {

    override fun run() {
        // Generic types are erased, so only the Map type is checked here; wrong key or value types
        // fail later, where they are used.
        val iconMethodMap = value as Map<String, Bitmap>
        chapterActivity.iconMethodMap = iconMethodMap
        chapterActivity.gridAdapter.setBitmaps(iconMethodMap)
    }
}
