package de.dortevo.university.mobile.languageapplication.ui.levelselect

/**
 * The values of LevelSelectViewModel.state that the screen reacts to.
 */
object LevelSelectUiState {
    const val Loading = "loading"
    const val Ready = "ready"
}
