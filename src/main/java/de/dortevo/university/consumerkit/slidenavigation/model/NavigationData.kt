package de.dortevo.university.consumerkit.slidenavigation.model

/**
 * What a navigation bar is told about the slide being shown.
 */
interface NavigationData {
    val selectedIndex: Int
}
