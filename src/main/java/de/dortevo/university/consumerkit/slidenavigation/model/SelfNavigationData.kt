/*
 * Internal navigation data holding only the selected index; as a data class, two instances are
 * equal when their indexes match.
 */
package de.dortevo.university.consumerkit.slidenavigation.model

internal data class SelfNavigationData(
    override val selectedIndex: Int
) : NavigationData
