package de.dortevo.university.mobile.languageapplication.ui.index.list.data

/**
 * isExpanded is mutable yet still counts in equals and hashCode.
 */
data class SubjectData(
    val title: String? = null,
    val description: String? = null,
    val chapterDataList: List<ChapterData> = emptyList(),
    var isExpanded: Boolean = false
)
