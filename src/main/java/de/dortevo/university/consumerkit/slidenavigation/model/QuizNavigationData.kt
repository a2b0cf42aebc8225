package de.dortevo.university.consumerkit.slidenavigation.model

internal class QuizNavigationData(
    override val selectedIndex: Int
) : NavigationData
