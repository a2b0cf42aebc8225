/*
 * Describes one chapter of a subject in the content index, pointing back to its subject by
 * subjectId.
 */
package de.dortevo.university.mobile.languageapplication.data.entity.index

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity

/**
 * Content entries are grouped in lists keyed by method string.
 */
data class ChapterIndex(
    val id: Long,
    val index: Int,
    val section: String,
    val subjectId: Long,
    val title: String,
    val iconUrl: String?,
    val contentUnitsByMethodIndex: Map<String, List<ContentIndex>>,
    val isAvailable: Boolean
) : DataEntity
