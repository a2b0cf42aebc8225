/*
 * Holds a dropped view, its target layout and drop coordinates.
 */
package de.dortevo.university.consumerkit.slide.dragdrop

import android.view.View
import android.view.ViewGroup

data class DropObject(
    val dropView: View,
    val destinationLayout: ViewGroup,
    val dropX : Int,
    val dropY : Int
)
