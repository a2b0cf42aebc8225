/*
 * Holds one colour swatch row: it paints the background with the colour, toggles a selection
 * marker, and labels the swatch for accessibility.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroupmanage.list

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R

class ColorsViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    private var color: Int? = null
    private val viewColor = view.findViewById<View>(R.id.viewColor)
    private val selected = view.findViewById<View>(R.id.selected)

    fun bind(color: Int, isSelected: Boolean) {
        // Only the full bind sets the description, because the payload path calls update alone.
        // The int is appended in decimal, so opaque red 0xFFFF0000 reads as -65536.
        setContentDescriptions(color)
        update(color, isSelected)
    }

    fun selected(isSelected: Boolean) {
        selected.visibility = if (isSelected) View.VISIBLE else View.GONE
    }

    fun update(color: Int, isSelected: Boolean) {
        this.color = color
        selected(isSelected)
        viewColor.setBackgroundColor(color)
    }

    fun setContentDescriptions(color: Int) {
        viewColor.contentDescription =
            view.context.getString(R.string.teacher_create_users_color_icon) + " " + color
    }
}
