package de.dortevo.university.consumerkit.slide

import de.dortevo.university.consumerkit.consumer.FullScreenRequestListener

/**
 * Implemented by slides that can show their video in full screen.
 */
interface FullScreenSlide {
    fun isInFullScreenState(): Boolean
    fun enterFullScreen()
    fun exitFullScreen()
    fun setFullScreenRequestListener(listener: FullScreenRequestListener)
}
