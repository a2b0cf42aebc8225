package de.dortevo.university.consumerkit.slide

/**
 * Implemented by slides whose video restarts when the user asks for a repeat.
 */
interface VideoRepeatSlide {
    fun onRepeatVideo()
}
