/*
 * Root of the content index: one language code with its subject entries.
 */
package de.dortevo.university.mobile.languageapplication.data.entity.index

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity

/**
 * Both fields may be null.
 */
data class IndexData(
    val languageCode: String? = null,
    val subjectIndex: List<SubjectIndex>? = null
) : DataEntity
