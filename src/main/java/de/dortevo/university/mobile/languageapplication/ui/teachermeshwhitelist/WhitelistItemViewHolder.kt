/*
 * Shows one whitelist entry as a swipeable row. bind fills the row and then turns swiping off,
 * while update refreshes everything else: the text, the status icon, the add/remove buttons, the
 * accessibility labels, the top spacing and the swipe edge. The adapter calls bind for a full
 * binding and update for a payload refresh, so a payload refresh leaves the swipe-enabled flag as
 * it was.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshwhitelist

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.swipe.SwipeLayout

import de.dortevo.university.mobile.languageapplication.R

class WhitelistItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val swipeLayout = view.findViewById<SwipeLayout>(R.id.swipeLayout)
    private var whitelistItem: WhitelistItem? = null
    private val meshWhitelistItemDeleteBackground: ConstraintLayout = view.findViewById(R.id.meshWhitelistItemDeleteBackground)
    private val meshWhitelistItemInfoLayout: LinearLayout = view.findViewById(R.id.meshWhitelistItemInfoLayout)
    private val extraSpacing: View = view.findViewById(R.id.meshWhitelistItemExtraItemSpacing)
    private val icon: ImageView = view.findViewById(R.id.icon)
    private val name: TextView = view.findViewById(R.id.name)
    private val macAddress: TextView = view.findViewById(R.id.macAddress)
    private val deleteIcon: ImageButton = view.findViewById(R.id.deleteIcon)
    private val addButton: ImageButton = view.findViewById(R.id.addButton)
    private val removeButton: ImageButton = view.findViewById(R.id.removeButton)

    /**
     * Swiping is turned off only after update has set the swipe edge, so a freshly bound row
     * starts out not swipeable.
     */
    fun bind(whitelistItem: WhitelistItem, position: Int) {
        update(whitelistItem, position)
        swipeLayout.setSwipeEnabled(false)
    }

    fun update(whitelistItem: WhitelistItem, position: Int) {
        this.whitelistItem = whitelistItem
        this.macAddress.text = whitelistItem.macAddress
        // A null name falls back to a localized placeholder string.
        this.name.text = whitelistItem.name
            ?: view.context.getString(R.string.teacher_mesh_whitelist_undefined_name)
        // Any status other than these three leaves whatever icon the view already shows.
        when (whitelistItem.status) {
            "online" -> icon.setImageResource(R.drawable.ic_tablet_android_24dp)
            "offline" -> icon.setImageResource(R.drawable.ic_tablet_offline_24dp)
            "unknown" -> icon.setImageResource(R.drawable.ic_tablet_unknown_24dp)
        }
        // Add is visible for every status except online and offline, so "unknown" or null shows
        // add and hides remove.
        addButton.visibility = if (whitelistItem.status == "online" || whitelistItem.status == "offline") View.INVISIBLE else View.VISIBLE
        // This must run after the line above, because remove is the inverse of the add visibility
        // just set.
        removeButton.visibility = if (addButton.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
        setContentDescriptions(whitelistItem)
        setPosition(position)
        setSwipeDirection()
    }

    fun setContentDescriptions(whitelistItem: WhitelistItem) {
        // Each label ends with the MAC address, so a screen reader can tell one row's controls
        // from another's.
        icon.contentDescription = view.context.getString(R.string.teacher_mesh_whitelist_icon) + " " + whitelistItem.macAddress
        deleteIcon.contentDescription = view.context.getString(R.string.teacher_mesh_whitelist_delete) + " " + whitelistItem.macAddress
        addButton.contentDescription = view.context.getString(R.string.teacher_mesh_whitelist_add) +" " + whitelistItem.macAddress
        removeButton.contentDescription = view.context.getString(R.string.teacher_mesh_whitelist_remove) + " " + whitelistItem.macAddress
    }

    fun setPosition(position: Int) {
        // Only the row at position 0 gets the extra spacing; GONE takes the spacer out of the
        // layout on every other row.
        extraSpacing.visibility = if (position == 0) View.VISIBLE else View.GONE
    }

    fun setSwipeDirection() {
        val isRightToLeft = view.context.resources.getBoolean(R.bool.is_right_to_left)
        if (isRightToLeft) {
            // When the flag is true, the registered edges are cleared so that only the left edge
            // opens the delete background. When it is false, the edges stay as the layout defined
            // them.
            swipeLayout.dragEdgeMap.clear()
            swipeLayout.addDrag(
                SwipeLayout.DragEdge.Left,
                swipeLayout.findViewById(R.id.meshWhitelistItemDeleteBackground)
            )
        }
    }
}
