/*
 * Fills one row of the connected-devices list with the device's name, IP address, last-seen text,
 * avatar, connection-status dot and a Compose-rendered event history that can be expanded or
 * collapsed. The expanded flag is kept on the DeviceData item rather than in the holder, so a
 * recycled holder shows each device's own expanded state when it is bound again. updateIcon reads
 * the history view's visibility, so that visibility must be set before it is called.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices.list

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.compose.ui.platform.ComposeView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.util.getTimeAgo

/**
 * Each child view is looked up once per holder and reused on every later bind.
 */
class DevicesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val iconImageView: ImageView = view.findViewById<ImageView>(R.id.iconImageView)
    private val statusImageView: ImageView = view.findViewById<ImageView>(R.id.status_iv)
    private val openButton: ImageButton = view.findViewById<ImageButton>(R.id.openButton)
    private val title: TextView = view.findViewById<TextView>(R.id.title)
    private val status: TextView = view.findViewById<TextView>(R.id.status)
    private val deviceIp: TextView = view.findViewById<TextView>(R.id.deviceIp)
    private val rootView: ConstraintLayout = view.findViewById<ConstraintLayout>(R.id.root_view)
    private val eventsHistoryView: ComposeView = view.findViewById<ComposeView>(R.id.compose_view)

    fun bind(device: DeviceData) {
        // A null name falls back to the anonymous-device string.
        title.text = device.name ?: status.context.getString(
            R.string.teacher_spot_connected_device_anonymous
        )
        deviceIp.text = device.ipAddress
        status.text = status.context.getString(R.string.teacher_spot_connected_device_last_seen) +
                " - " + device.lastSeen.getTimeAgo(status.context)

        eventsHistoryView.apply {
            // Calling setContent on each bind replaces the previous device's composition when the
            // holder is recycled.
            setContent {
                EventHistoryComposable(clientEventList = device.eventList)
            }
        }

        // bind sets the history's visibility from the device's expanded state;
        // this syncs the arrow to that state.
        eventsHistoryView.visibility = if (device.isExpanded) View.VISIBLE else View.GONE
        updateIcon()

        // Clicking the row expands or collapses the event history
        rootView.setOnClickListener {
            // The flag is changed on the data item so it survives scrolling, and each bind
            // installs a new listener that acts on the current device.
            device.isExpanded = !device.isExpanded
            eventsHistoryView.visibility = if (device.isExpanded) View.VISIBLE else View.GONE
            updateIcon()
        }

        // The else branch is needed because a recycled holder may still show the previous device's
        // bitmap.
        if (device.userImage != null) iconImageView.setImageBitmap(device.userImage)
        else iconImageView.setImageResource(R.drawable.ic_default_avatar)

        statusImageView.setImageResource(
            when (device.getConnectionStatus()) {
                DeviceData.DeviceStatus.CONNECTED -> R.drawable.shape_device_connected
                DeviceData.DeviceStatus.DISCONNECTED -> R.drawable.shape_device_disconnected
            }
        )

    }

    /**
     * The arrow points up while the history is visible and down while it is hidden.
     */
    private fun updateIcon() {
        openButton.setImageResource(
            if (eventsHistoryView.visibility == View.VISIBLE)
                R.drawable.ic_arrow_up_blue else R.drawable.ic_arrow_down_blue
        )
    }
}
