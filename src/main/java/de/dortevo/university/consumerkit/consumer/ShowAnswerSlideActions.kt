package de.dortevo.university.consumerkit.consumer

/**
 * The listeners an interactive slide reports its answer state to.
 */
class ShowAnswerSlideActions(
    val slideAnsweredCheckedListener: OnAnswerCheckedListener,
    val checkAnswerStateListener: OnCheckAnswerStateChangedListener,
)
