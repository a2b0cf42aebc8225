/*
 * Defines what a finished consumer-kit screen asks about continuing. A score can be passed in
 * first through the inherited setScore. canContinue then decides whether to continue, and
 * getContinueRedirectResult gives the NavigationResult to act on.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.completedcontinue

import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.NavigationResult
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.ScorableContentUnit

interface ConsumerKitContinueStrategy : ScorableContentUnit {

    /**
     * Fallback that refuses to continue and whose redirect result is JustFinish.
     */
    object DefaultConsumerKitContinue : ConsumerKitContinueStrategy{
        override fun setScore(score: Double) {
            //not need
        }
        override fun getContinueRedirectResult(): NavigationResult {
            return NavigationResult.JustFinish
        }
        override fun canContinue(): Boolean {
            return false
        }


    }
    /**
     * Implementations may rely on a score set earlier or on constructor state.
     */
    fun getContinueRedirectResult(): NavigationResult
    fun canContinue(): Boolean
}
