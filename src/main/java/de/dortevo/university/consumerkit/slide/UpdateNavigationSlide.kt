/*
 * Contract for a slide that can be handed a NavigationVisibilityListener through a setter.
 */
package de.dortevo.university.consumerkit.slide

import de.dortevo.university.consumerkit.consumer.NavigationVisibilityListener

interface UpdateNavigationSlide {
    fun setNavigationVisibilityListener(listener: NavigationVisibilityListener)
}
