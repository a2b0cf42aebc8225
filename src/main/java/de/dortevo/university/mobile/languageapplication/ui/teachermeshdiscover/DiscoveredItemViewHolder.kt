/*
 * Holds the views of one discovered Wi-Fi P2P device row and fills them from a WifiP2pDevice. A
 * full bind runs update and then turns swiping off, while the adapter's payload path calls update
 * alone, leaving the swipe-enabled state as it was. Each update rewrites the name and address
 * texts, the icon's content description, the first-row spacing and, in right-to-left mode, the
 * drag edge that reveals the delete background.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshdiscover

import android.net.wifi.p2p.WifiP2pDevice
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.daimajia.swipe.SwipeLayout

import de.dortevo.university.mobile.languageapplication.R

internal class DiscoveredItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val swipeLayout: SwipeLayout = view.findViewById(R.id.swipeLayout)
    private val meshDiscoverItemInfoLayout: LinearLayout = view.findViewById(R.id.meshDiscoverItemInfoLayout)
    private val extraSpacing: View = view.findViewById(R.id.meshDiscoverItemExtraItemSpacing)
    private val icon: ImageView = view.findViewById(R.id.icon)
    private val name: TextView = view.findViewById(R.id.name)
    private val macAddress: TextView = view.findViewById(R.id.macAddress)
    val view: View = view
    private var wifiP2pDevice: WifiP2pDevice? = null

    fun bind(wifiP2pDevice: WifiP2pDevice, position: Int) {
        update(wifiP2pDevice, position)
        // Set after update, so only a full bind turns swiping off; partial payload updates never
        // touch it.
        swipeLayout.isSwipeEnabled = false
    }

    fun update(wifiP2pDevice: WifiP2pDevice, position: Int) {
        this.wifiP2pDevice = wifiP2pDevice
        macAddress.text = wifiP2pDevice.deviceAddress
        name.text = wifiP2pDevice.deviceName

        setContentDescriptions(wifiP2pDevice)
        setPosition(position)
        setSwipeDirection()
    }

    fun setContentDescriptions(wifiP2pDevice: WifiP2pDevice) {
        // Joins the localized icon label and the device address with a space, so each row's icon
        // reads out differently.
        icon.contentDescription = "${view.context.getString(R.string.teacher_mesh_discover_icon)} ${wifiP2pDevice.deviceAddress}"
    }

    fun setPosition(position: Int) {
        // Only the first item shows the extra spacing
        val extraSpacingVisibility = if (position == 0) { View.VISIBLE } else { View.GONE }
        extraSpacing.visibility = extraSpacingVisibility
    }

    fun setSwipeDirection() {
        // Swipe direction
        val resources = view.context.resources
        // In left-to-right mode nothing changes and the layout's own drag edges stay; clearing
        // first in right-to-left mode leaves Left as the only edge, even when update runs again on
        // a reused holder.
        if (resources.getBoolean(R.bool.is_right_to_left)) {
            // If right to left language mode, swipe direction will be DragEdge.Left
            swipeLayout.dragEdgeMap.clear()
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left,
                swipeLayout.findViewById(R.id.meshDiscoverItemDeleteBackground))
        }
    }
}
