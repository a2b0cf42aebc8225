/*
 * Fills the student group header on the UI thread with the group's icon and title. It also stores
 * the group's PDF path and label on the activity for later use. GroupUiConsumer posts it.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.graphics.drawable.BitmapDrawable

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatches
import de.dortevo.university.mobile.qrcode.BitmapUtil

internal class GroupUiRunnable(
    private val item: Any,
    private val studentGroupActivity: StudentGroupActivity
) : Runnable {
    override fun run() {
        val group = item as Group
        // A color of 0 is treated as unset, so a group with color 0 gets
        // CreationBatches.defaultColor, and any other value is kept.
        val batchColor = if (group.color != 0) group.color else CreationBatches.defaultColor
        // The icon uses the same rule: an icon value of 0 falls back to the default icon.
        val batchIcon = if (group.icon.value != 0) group.icon.value else CreationBatches.defaultIcon.value
        val iconBitmap =
            BitmapUtil.getBitmapFromVectorDrawable(studentGroupActivity, batchIcon, batchColor)
        studentGroupActivity.ui.groupColorView.setImageDrawable(
            BitmapDrawable(studentGroupActivity.resources, iconBitmap)
        )
        // Blank labels and the "unicef" label are shown by group id instead
        studentGroupActivity.ui.groupNameTextView.text =
            if (group.label.trim().isEmpty() || group.label == "unicef") {
                // The format string receives the group id, so a blank label such as "  " produces
                // a title built from that id.
                String.format(
                    studentGroupActivity.getString(R.string.teacher_list_item_title_unlabelled_compact),
                    group.id
                )
            } else {
                group.label
            }
        // groupName keeps the raw label even when the header shows the id-based title.
        studentGroupActivity.pdfPath = group.pdfPath
        studentGroupActivity.groupName = group.label
    }
}
