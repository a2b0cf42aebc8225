package de.dortevo.university.consumerkit.util.slidelifecycle

/**
 * Forwards the consumer's lifecycle to the listeners of the slides on screen. reset forgets them
 * after telling them they are destroyed.
 */
class SlideLifecycleHandler {

    private val listeners = mutableListOf<SlideLifecycleListener>()

    fun addListener(listener: SlideLifecycleListener) {
        listeners.add(listener)
    }

    fun reset() {
        onDestroy()
        listeners.clear()
    }

    fun onSlideResume() {
        listeners.forEach { it.onSlideResume() }
    }

    fun onSlidePause() {
        listeners.forEach { it.onSlidePause() }
    }

    fun onDestroy() {
        listeners.forEach { it.onDestroy() }
    }
}
