/*
 * Single-method callback interface for signalling a move to the next slide.
 */
package de.dortevo.university.consumerkit.consumer

interface OnNextListener {
    fun onNextSlide()
}
