/*
 * Navigation data holding the selected slide index and an isRepeatEnabled flag.
 */
package de.dortevo.university.consumerkit.slidenavigation.model

class PresentationNavigationData(
    override val selectedIndex: Int,
    val isRepeatEnabled: Boolean
) : NavigationData
