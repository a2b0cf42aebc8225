/*
 * Immutable value pairing a chapter id with an Int score color.
 */
package de.dortevo.university.mobile.languageapplication.ui.main

/**
 * Data-class equality and hashing compare both fields.
 */
data class ChapterScoreData(
    val chapterId: Long,
    val scoreColor: Int
)
