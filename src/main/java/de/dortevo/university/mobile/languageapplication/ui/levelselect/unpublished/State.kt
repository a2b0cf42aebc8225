package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished

/**
 * The values of LevelSelectUnPublishedViewModel.state that the screen reacts to.
 */
object State {
    const val LOADING = "loading"
    const val READY = "ready"
}
