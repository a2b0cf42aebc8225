/*
 * Lesson row data. score and type are declared outside the constructor, so equals, hashCode and
 * copy ignore them.
 */
package de.dortevo.university.mobile.languageapplication.ui.contentunitsgroup.list

import de.dortevo.university.mobile.languageapplication.data.entity.Score

data class LessonData(
    val contentUnitId: Long,
    val title: String
) {
    var score: Score? = null
    var type: String? = null
}
