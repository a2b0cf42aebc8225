package de.dortevo.university.mobile.languageapplication.ui.language.list

import de.dortevo.university.mobile.languageapplication.data.entity.Language

/**
 * Interface definition for the language adapters
 */
interface LanguageAdapterCallbacks {

    /**
     * A [Language] item has been clicked
     */
    fun onLanguageClick(language: Language, index: Int)
}
