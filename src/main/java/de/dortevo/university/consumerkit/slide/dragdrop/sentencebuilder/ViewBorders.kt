package de.dortevo.university.consumerkit.slide.dragdrop.sentencebuilder

import android.view.View

/**
 * Where a placed word lies in its parent, in pixels.
 */
class ViewBorders(
    val view: View,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
