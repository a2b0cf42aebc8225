package de.dortevo.university.consumerkit.consumer

/**
 * Called by a slide once its answer has been checked.
 */
interface OnAnswerCheckedListener {
    fun answerChecked(playAudioResult: Boolean = false)
}
