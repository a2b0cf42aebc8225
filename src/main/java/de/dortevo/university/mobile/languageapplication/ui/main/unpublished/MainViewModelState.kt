package de.dortevo.university.mobile.languageapplication.ui.main.unpublished

/**
 * The values of MainUnPublishedViewModel.state that the screen reacts to.
 */
object MainViewModelState {
    const val LOADING = "loading"
    const val READY = "ready"
    const val ERROR = "error"
}
