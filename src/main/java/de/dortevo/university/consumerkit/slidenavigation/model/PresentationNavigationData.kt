package de.dortevo.university.consumerkit.slidenavigation.model

internal class PresentationNavigationData(
    override val selectedIndex: Int,
    val isRepeatEnabled: Boolean
) : NavigationData
