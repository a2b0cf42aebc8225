/*
 * Contract for slides that reveal answer results, expose an InteractiveSlideHelper and accept
 * answer action listeners.
 */
package de.dortevo.university.consumerkit.slide

import de.dortevo.university.consumerkit.consumer.ShowAnswerSlideActions

interface ShowAnswerSlide {

    val interactiveSlideHelper: InteractiveSlideHelper

    fun showAnswerResults()

    fun setSlideActionsListener(actions: ShowAnswerSlideActions)

    fun canParentPlayResultAudio(): Boolean = true
}
