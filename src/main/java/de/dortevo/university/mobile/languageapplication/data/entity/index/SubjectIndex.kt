/*
 * Describes one subject of the content index, holding its position, language, title and chapters.
 */
package de.dortevo.university.mobile.languageapplication.data.entity.index

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity

/**
 * All fields default to null, including the chapter list.
 */
data class SubjectIndex(
    val id: Long? = null,
    val index: Int? = null,
    val languageCode: String? = null,
    val title: String? = null,
    val chapterIndex: List<ChapterIndex>? = null
) : DataEntity
