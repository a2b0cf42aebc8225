/*
 * Describes one lesson row: the constructor fields set its identity and text, and score, status,
 * asset path and type are mutable and set after construction.
 */
package de.dortevo.university.mobile.languageapplication.ui.content.list

import de.dortevo.university.mobile.languageapplication.data.entity.Score

data class LessonData(
    val contentUnitId: Long,
    val title: String,
    val keywords: String,
    val previewImageId: Long?
) {
    var score: Score? = null
    var contentStatus: String? = null
    var assetFilePath: String? = null
    var type: String? = null
    /**
     * Maps contentStatus to the short badge that the view holder shows; any other value, including
     * null, gives no badge.
     */
    val status: String?
        get() = if(contentStatus == "QA") {
            "#Q"
        } else if(contentStatus == "EDITING") {
            "#E"
        } else {
            null
        }

    fun deepCopy(): LessonData {
        val lesson = LessonData(contentUnitId, title, keywords, previewImageId)
        lesson.type = type
        lesson.contentStatus = contentStatus
        lesson.assetFilePath = assetFilePath
        // The score is rebuilt field by field, so the copy holds its own Score instance.
        lesson.score = score?.let {
            Score(it.id, it.userId, it.contentUnitId, it.value, it.calculated)
        }
        return lesson
    }
}
