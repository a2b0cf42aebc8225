package de.dortevo.university.consumerkit.consumer

/**
 * Called by a slide that asks to enter (true) or leave (false) full screen.
 */
interface FullScreenRequestListener {
    fun onFullScreenRequest(fullScreen: Boolean)
}
