/*
 * Pairs a YScore with a Date and a Double value, forming one dated entry.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile

import java.util.Date

data class HScore(
    val yScore: YScore,
    val date: Date,
    val value: Double
)
