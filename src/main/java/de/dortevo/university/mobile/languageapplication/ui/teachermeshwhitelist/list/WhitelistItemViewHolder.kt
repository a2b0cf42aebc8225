/*
 * Shows one whitelist entry in a list row: its name (or a fallback string), its formatted MAC
 * address, a status icon, and exactly one of the add or remove buttons. bind sets the
 * accessibility labels once and then calls update, while update alone refreshes the name, status
 * and buttons without touching the labels. The buttons are public so the adapter can attach click
 * listeners to them.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshwhitelist.list

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R

class WhitelistItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    private lateinit var whitelistItem: WhitelistItem

    private val title: TextView = view.findViewById(R.id.title)
    private val status: TextView = view.findViewById(R.id.status)
    private val iconImage: ImageView = view.findViewById(R.id.iconImage)

    val addButton: Button = view.findViewById(R.id.addButton)
    val removeButton: Button = view.findViewById(R.id.removeButton)

    fun bind(whitelistItem: WhitelistItem) {
        setContentDescriptions(whitelistItem)
        update(whitelistItem)
    }

    fun update(whitelistItem: WhitelistItem) {
        this.whitelistItem = whitelistItem

        title.text = whitelistItem.name ?: view.context.getString(R.string.teacher_mesh_whitelist_undefined_name)
        status.text = String.format(view.context.getString(R.string.teacher_mesh_whitelist_mac_address), whitelistItem.macAddress)

        // A status other than these three leaves whatever icon the view already showed.
        when (whitelistItem.status) {
            "offline" -> iconImage.setImageResource(R.drawable.ic_phone_off_24dp)
            "online" -> iconImage.setImageResource(R.drawable.ic_phone_check_32dp)
            "unknown" -> iconImage.setImageResource(R.drawable.ic_phone_question_32dp)
        }

        // Any status that is neither "online" nor "offline", such as "unknown", shows the add
        // button.
        addButton.visibility = if (whitelistItem.status != "online" && whitelistItem.status != "offline") {
            View.VISIBLE
        } else {
            View.GONE
        }

        // Remove is shown exactly when add is hidden, so one of the two buttons is always visible.
        removeButton.visibility = if (addButton.visibility != View.VISIBLE) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Each label ends with the MAC address so screen readers can tell rows apart, and it is only
     * refreshed through bind.
     */
    fun setContentDescriptions(whitelistItem: WhitelistItem) {
        iconImage.contentDescription = view.context.getString(R.string.teacher_mesh_whitelist_icon) + " " + whitelistItem.macAddress
        addButton.contentDescription = view.context.getString(R.string.teacher_mesh_whitelist_add) + " " + whitelistItem.macAddress
        removeButton.contentDescription = view.context.getString(R.string.teacher_mesh_whitelist_remove) + " " + whitelistItem.macAddress
    }
}
