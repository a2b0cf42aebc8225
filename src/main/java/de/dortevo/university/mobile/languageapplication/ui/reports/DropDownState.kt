/*
 * Immutable state holding the available content languages, the chosen one (null when none) and a
 * loading flag.
 */
package de.dortevo.university.mobile.languageapplication.ui.reports

import de.dortevo.university.mobile.languageapplication.data.entity.PredefinedContentLanguage

data class DropDownState(
    val languages: List<PredefinedContentLanguage> = listOf(),
    val language: PredefinedContentLanguage? = null,
    val isLoading: Boolean = false
)
