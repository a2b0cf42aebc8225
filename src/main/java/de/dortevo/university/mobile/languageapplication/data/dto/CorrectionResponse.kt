/*
 * Holds a corrected message text and its explanation, both non-null.
 */
package de.dortevo.university.mobile.languageapplication.data.dto

data class CorrectionResponse(
    val correctedMessage: String,
    val explanation: String
)
