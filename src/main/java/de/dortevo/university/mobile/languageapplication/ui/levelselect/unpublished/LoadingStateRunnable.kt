/*
 * Maps a state string to one of three activity calls, run on the UI thread.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished

class LoadingStateRunnable(
    private val item: String?,
    private val levelSelectActivity: LevelSelectUnPublishedActivity
) :
    Runnable {

    override fun run() {
        // Only the exact strings "loading", "ready" and "error" act; null or any other value,
        // including a different case, does nothing.
        when (item) {
            "loading" -> {
                levelSelectActivity.loading()
            }
            "ready" -> {
                levelSelectActivity.ready()
            }
            "error" -> {
                levelSelectActivity.error()
            }
            else -> {
                //do nothing
            }
        }
    }
}
