/*
 * Shows the total uploaded byte count in a human-readable form, and hides the label while the
 * count is zero or below.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver

import android.view.View
import de.dortevo.university.mobile.languageapplication.R
import org.apache.commons.io.FileUtils

class UploadedSizeUpdate(private val value: Any, private val teacherSpotActivity: TeacherSpotHttpServerActivity) : Runnable {
    override fun run() {
        val value = value as Long
        teacherSpotActivity.ui.uploadedTextView.visibility = if (value > 0) View.VISIBLE else View.GONE
        // byteCountToDisplaySize rounds down to whole units, so 1536 bytes reads as 1 KB.
        teacherSpotActivity.ui.uploadedTextView.text = teacherSpotActivity.getString(R.string.teacher_spot_http_server_uploaded, FileUtils.byteCountToDisplaySize(value))
    }
}
