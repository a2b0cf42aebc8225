/*
 * Turns the A4 page size, given in dp, into pixel layout params for the current screen density;
 * landscape is the default.
 */
package de.dortevo.university.mobile.languageapplication.ui.util

import android.content.res.Resources
import android.view.ViewGroup

fun Resources.pdfLayoutParams(isPortrait: Boolean = false): ViewGroup.LayoutParams {
    // A4 paper size: 595 x 842 dp
    val a4Width = if (isPortrait) 595f else 842f
    val a4Height = if (isPortrait) 842f else 595f

    val density = displayMetrics.density
    // Example: at density 2.0 in portrait this gives 1190x1684 px.
    val width = (a4Width * density).toInt()
    val height = (a4Height * density).toInt()

    return ViewGroup.LayoutParams(width, height)
}
