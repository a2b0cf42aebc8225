package de.dortevo.university.consumerkit.consumer

/**
 * Called by a slide when checking its answer becomes possible (true) or impossible (false).
 */
interface OnCheckAnswerStateChangedListener {
    fun onStateChanged(isAnswerCheckEnabled: Boolean)
}
