/*
 * Holds one icon row: it draws the icon's drawable and shows or hides a selection marker. bind and
 * update both set the icon and the marker, and a hidden marker uses GONE, so it takes up no space.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage.icons

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R

class GroupIconViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    private val viewIcon = view.findViewById<ImageView>(R.id.viewGroupIcon)
    private val selected = view.findViewById<View>(R.id.selected)

    fun bind(icon: Drawable, isSelected: Boolean) {
        update(icon, isSelected)
    }

    fun selected(isSelected: Boolean) {
        selected.visibility = if (isSelected) View.VISIBLE else View.GONE
    }

    fun update(icon: Drawable, isSelected: Boolean) {
        selected(isSelected)
        viewIcon.setImageDrawable(icon)
    }
}
