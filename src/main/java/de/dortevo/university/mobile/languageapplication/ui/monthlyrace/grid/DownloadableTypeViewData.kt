/*
 * Holds one grid tile's id, title and optional icon bitmap, and its companion builds the diplomas
 * tile from string and vector drawable resources.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace.grid

import android.content.Context
import android.graphics.Bitmap
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.qrcode.BitmapUtil

data class DownloadableTypeViewData(
    val id: Long,
    val typeTitle: String,
    val icon: Bitmap?,
) {

    companion object {
        /**
         * Fixed id for the tile built by createDiplomaViewData, so a click handler can recognise
         * that tile.
         */
        const val DIPLOMAS_ID = -1L

        fun createDiplomaViewData(context: Context): DownloadableTypeViewData {
            val title = context.getString(R.string.student_diplomas_header)
            val bitmap =
                BitmapUtil.getBitmapFromVectorDrawable(context, R.drawable.ic_student_diploma, 0)
            return DownloadableTypeViewData(DIPLOMAS_ID, title, bitmap)
        }
    }
}
