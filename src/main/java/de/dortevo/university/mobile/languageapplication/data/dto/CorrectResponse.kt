/*
 * Holds a correction id together with a boolean named correct.
 */
package de.dortevo.university.mobile.languageapplication.data.dto

data class CorrectResponse(
    val correctionId: Long,
    val correct: Boolean
)
