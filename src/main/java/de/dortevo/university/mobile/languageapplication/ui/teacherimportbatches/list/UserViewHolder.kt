/*
 * Fills a user row with an avatar bitmap or the default avatar drawable, the name, and the
 * formatted creation date. The row's color is painted as the background of the image view. A
 * transparent color is first swapped for the default color from CreationBatches.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherimportbatches.list

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.tools.CreationBatches
import de.dortevo.university.mobile.languageapplication.ui.util.dateToString

import java.util.Date

class UserViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    private val title: TextView = view.findViewById(R.id.title)
    private val status: TextView = view.findViewById(R.id.status)
    private val viewColor: ImageView = view.findViewById(R.id.viewColor)

    fun bind(name: String, color: Int, avatar: Bitmap?, createdAt: Date) {
        // The only caller shown, the adapter, passes null, so the default avatar resource is used
        // there.
        if (avatar != null) {
            viewColor.setImageBitmap(avatar)
        } else {
            viewColor.setImageResource(R.drawable.ic_default_avatar)
        }
        title.text = name
        status.text =
            String.format(view.context.getString(R.string.teacher_import_batches_created_at), dateToString(createdAt))

        val newColor = if (color == Color.TRANSPARENT) {
            CreationBatches.getDefaultColor()
        } else {
            color
        }
        // The color is set on the image view's background rather than on the image, so it shows
        // behind the avatar.
        viewColor.setBackgroundColor(newColor)
    }

}
