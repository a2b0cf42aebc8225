package de.dortevo.university.consumerkit.slide.dragdrop

import android.view.View

/**
 * Told where a drag is, so the slide can scroll towards it.
 */
fun interface OnDragLocationUpdate {
    fun onDragLocationUpdate(enteredView: View, locationY: Int)
}
