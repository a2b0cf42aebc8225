/*
 * Tells LessonAdapter which row to redraw, or POSITION_ALL for every row, and which part to
 * redraw.
 */
package de.dortevo.university.mobile.languageapplication.ui.content.list

class UpdatePayload(val position: Int, val type: String) {

    companion object {
        const val POSITION_ALL = -1

        const val TYPE_SCORE = "score"
        const val TYPE_IMAGE = "image"
    }

}
