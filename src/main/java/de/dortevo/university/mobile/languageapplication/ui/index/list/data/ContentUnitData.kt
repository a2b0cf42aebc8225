/*
 * Holds one content unit row of the index list, with keywords used for search matching.
 */
package de.dortevo.university.mobile.languageapplication.ui.index.list.data

data class ContentUnitData(
    val id: Long? = null,
    val chapterId: Long? = null,
    val subjectId: Long? = null,
    val title : String? = null,
    val method : String? = null,
    val keyWords : List<String> = listOf()
)
