/*
 * Carries only the selected slide index as navigation data for flash cards.
 */
package de.dortevo.university.consumerkit.slidenavigation.model

class FlashCardNavigationData(
    override val selectedIndex: Int
) : NavigationData
