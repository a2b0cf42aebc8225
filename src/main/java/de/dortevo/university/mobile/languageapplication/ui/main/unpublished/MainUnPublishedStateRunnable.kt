/*
 * Maps a state string to the activity's loading, ready or error method and ignores any other
 * string.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

/**
 * Loading state handler of elements
 */
class MainUnPublishedStateRunnable(
        private val it: Any,
        private val activity: MainUnPublishedActivity
) : Runnable {

    /**
     * A non-String emission throws before any match.
     */
    override fun run() = when (it as String) {
        "loading" -> activity.loading()
        "ready" -> activity.ready()
        "error" -> activity.error()
        else -> {
        }
    }
}
