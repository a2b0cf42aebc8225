/*
 * Holds the title and image views of one diploma grid item, looked up once at construction; bind
 * copies an entry's title and drawable resource into them.
 */
package de.dortevo.university.mobile.languageapplication.ui.diploma.student.grid

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R

class DiplomaGridViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val title: TextView = view.findViewById(R.id.title)
    private val image: ImageView = view.findViewById(R.id.image)

    fun bind(content: StudentDownloadableViewData) {
        title.text = content.title
        image.setImageResource(content.imageResource)
    }
}
