package de.dortevo.university.consumerkit

/**
 * Called when the user closes the slideshow.
 */
interface OnCloseViewListener {
    fun onCloseView()
}
