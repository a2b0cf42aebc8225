/*
 * Wraps a single non-null translation string.
 */
package de.dortevo.university.mobile.languageapplication.data.dto

data class TranslationResponse(
    val translation: String
)
