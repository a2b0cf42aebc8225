package de.dortevo.university.consumerkit.slide

import de.dortevo.university.consumerkit.consumer.OnNextListener

/**
 * Implemented by slides that move on to the next slide by themselves, e.g. when a game ends.
 */
interface NextSlide {
    fun setNextListener(listener: OnNextListener)
}
