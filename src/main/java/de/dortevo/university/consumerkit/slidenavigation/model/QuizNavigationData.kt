/*
 * Navigation data for quizzes, carrying only the selected slide index.
 */
package de.dortevo.university.consumerkit.slidenavigation.model

class QuizNavigationData(
    override val selectedIndex: Int
) : NavigationData
