/*
 * Describes one content unit in the index, the leaf below a chapter.
 */
package de.dortevo.university.mobile.languageapplication.data.entity.index

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity

/**
 * Every field is nullable and defaults to null, so callers must handle missing values.
 */
data class ContentIndex(
    val id: Long? = null,
    val chapterId: Long? = null,
    val subjectId: Long? = null,
    val title: String? = null,
    val method: String? = null,
    val keywords: List<String>? = null
) : DataEntity
