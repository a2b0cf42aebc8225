/*
 * Slide lifecycle callbacks, all optional, since each default implementation does nothing.
 */
package de.dortevo.university.consumerkit.util.slidelifecycle

interface SlideLifecycleListener {

    fun onDestroy() {}

    fun onSlidePause() {}

    fun onSlideResume() {}
}
