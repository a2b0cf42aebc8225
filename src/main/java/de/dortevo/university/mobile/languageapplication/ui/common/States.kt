package de.dortevo.university.mobile.languageapplication.ui.common

/**
 * The state names that view models publish. Screens split one state stream in two: the states
 * that move to another screen (throttled, so a burst opens the next screen once) and the states
 * that only change this screen (loading, ready, error and the like).
 */
object States {
    const val loading = "loading"
    const val ready = "ready"
    const val error = "error"
    const val complete = "complete"

    private val navigation = setOf(
        complete,
        "redirect",
        "cleanRedirect",
        "navigate",
        "navigateWithResult",
        "navigateAndFinish",
        "navigate_fragment",
        "cleanNavigate",
        "newTaskNavigate",
        "restart",
        "finish",
        "back",
        "justFinish",
        "externalLink"
    )

    /**
     * True for the states that leave the screen.
     */
    fun shallThrottle(state: String): Boolean = state in navigation
}
