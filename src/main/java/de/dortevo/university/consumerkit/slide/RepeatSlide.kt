package de.dortevo.university.consumerkit.slide

/**
 * Implemented by slides that can replay themselves when the user asks for a repeat.
 */
interface RepeatSlide {
    fun onRepeat()
}
