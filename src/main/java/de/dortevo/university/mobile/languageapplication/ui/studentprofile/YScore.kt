/*
 * Groups a language string with Subject, Chapter and ContentUnit entities; as a data class, two
 * instances are equal only when all four fields match.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.entity.Subject

data class YScore(
    val language: String,
    val subject: Subject,
    val chapter: Chapter,
    val contentUnit: ContentUnit
)
