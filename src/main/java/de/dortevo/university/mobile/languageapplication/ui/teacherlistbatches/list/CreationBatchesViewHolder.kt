/*
 * Renders one batch row: a title from the label or id plus the user count, a line with the
 * creation date, and an icon drawn in the batch color. bind and update run the same steps, and
 * both store the latest batch and count in fields.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherlistbatches.list

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatches
import de.dortevo.university.mobile.languageapplication.data.tools.GroupIcons
import de.dortevo.university.mobile.languageapplication.ui.util.dateToString
import de.dortevo.university.mobile.qrcode.BitmapUtil

class CreationBatchesViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    private var creationBatch: CreationBatch? = null
    private var users = 0

    val openButton: ImageView = view.findViewById(R.id.openButton)
    private val viewColor: ImageView = view.findViewById(R.id.viewColor)
    private val title: TextView = view.findViewById(R.id.title)
    private val status: TextView = view.findViewById(R.id.status)

    fun bind(creationBatch: CreationBatch, users: Int) {
        update(creationBatch, users)
    }

    fun update(creationBatch: CreationBatch, users: Int) {
        this.creationBatch = creationBatch
        this.users = users

        // A count of 0, which is also what the adapter passes for a batch missing from its map,
        // shows the undefined-users text instead of a title.
        if (users != 0) {
            val label = creationBatch.label
            // Blank or whitespace-only labels, and the one literal label compared here, fall back
            // to the id: id 12 with 5 users fills the unlabelled format with "12" and 5.
            if (label.trim().isEmpty() || creationBatch.label == "unicef") {
                title.text = String.format(view.context.getString(R.string.teacher_list_item_title_unlabelled), creationBatch.id.toString(), users)
            } else {
                title.text = String.format(view.context.getString(R.string.teacher_list_item_title_labelled), creationBatch.label, users)
            }
        } else {
            title.text = view.context.getString(R.string.teacher_list_number_of_users_undefined)
        }

        // The creation date is turned into text by dateToString before it fills the status format.
        status.text =
            String.format(view.context.getString(R.string.teacher_list_item_status), dateToString(creationBatch.createdAt))

        // A missing or zero color falls back to the default color
        val color = if ((creationBatch.color ?: 0) != 0) creationBatch.color else CreationBatches.getDefaultColor()
        // The icon's value and the chosen color are passed to BitmapUtil, and the resulting bitmap
        // becomes the viewColor image.
        val value = GroupIcons.getIcon(creationBatch.icon).value
        val bitmapFromVectorDrawable = BitmapUtil.getBitmapFromVectorDrawable(
            view.context,
            value,
            color!!
        )

        viewColor.setImageDrawable(
            BitmapDrawable(
                view.context.resources,
                bitmapFromVectorDrawable
            )
        )
    }
}
