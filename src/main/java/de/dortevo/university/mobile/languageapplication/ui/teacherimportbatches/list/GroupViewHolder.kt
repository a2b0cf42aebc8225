/*
 * Holds the views of one group row in the import list and fills them in bind. The title gets the
 * label, and the status line gets the creation date inside a formatted string resource. The image
 * view gets the group's icon drawn as a bitmap in the group's color. Either a progress bar or the
 * viewDifferent image is shown. The adapter passes isDifferent as true when the group's key is in
 * its different-groups list.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherimportbatches.list

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatches
import de.dortevo.university.mobile.languageapplication.data.tools.GroupIcons
import de.dortevo.university.mobile.languageapplication.ui.util.dateToString
import de.dortevo.university.mobile.qrcode.BitmapUtil

import java.util.Date

class GroupViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    private val title: TextView = view.findViewById(R.id.title)
    private val status: TextView = view.findViewById(R.id.status)
    private val viewColor: ImageView = view.findViewById(R.id.viewColor)
    private val viewDifferent: ImageView = view.findViewById(R.id.viewDifferent)
    private val progressBar: ProgressBar = view.findViewById(R.id.toolbarProgressBar)

    fun bind(label: String, color: Int, icon: String, createdAt: Date, isDifferent: Boolean) {
        title.text = label
        status.text =
            String.format(view.context.getString(R.string.teacher_import_batches_created_at), dateToString(createdAt))
        // A transparent color is replaced by the default color from CreationBatches before it is
        // used to draw the icon.
        val newColor = if (color == Color.TRANSPARENT) {
            CreationBatches.getDefaultColor()
        } else {
            color
        }
        // The icon name is looked up through GroupIcons, and its vector drawable is turned into a
        // bitmap with newColor passed along.
        val image =
            BitmapUtil.getBitmapFromVectorDrawable(view.context, GroupIcons.getIcon(icon).value, newColor)
        val drawable = BitmapDrawable(view.context.resources, image)
        viewColor.setImageDrawable(drawable)
        // Both branches set both views because a recycled holder keeps the visibility from its
        // last bind. A different group shows viewDifferent and hides the progress bar, and the
        // other case does the reverse.
        if (isDifferent) {
            progressBar.visibility = View.GONE
            viewDifferent.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.VISIBLE
            viewDifferent.visibility = View.GONE
        }
    }

}
