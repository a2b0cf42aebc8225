/*
 * Binds one grid tile whose title and image are fixed resources, so only the item's enabled flag
 * changes from one bind to the next.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter.grid

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R

class PersonalCoachViewHolder(view: View) : RecyclerView.ViewHolder(view) {


    private val title: TextView = view.findViewById(R.id.title)
    private val image: ImageView = view.findViewById(R.id.image)


    fun bind(data: DisplayableItem.PersonalCoach) {

        title.setText(R.string.personal_coach_method_title)
        image.setImageResource(R.drawable.ic_dolphin_personal_coach_large)

        // INVISIBLE rather than GONE keeps the tile's space, so the other grid cells do not shift.
        itemView.visibility = if (data.enabled) View.VISIBLE else View.INVISIBLE
        itemView.isEnabled = data.enabled
    }
}
