package de.dortevo.university.mobile.languageapplication.ui.userprofile

/**
 * Loading states of the profile screen, compared by name with the view model's state strings.
 */
enum class ProfileLoadingState {
    LOADING,
    READY,
    ERROR
}
