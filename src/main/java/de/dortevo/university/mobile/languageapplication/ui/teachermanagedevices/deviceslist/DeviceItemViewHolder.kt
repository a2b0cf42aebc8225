/*
 * Shows one managed device as a list row: an icon, a title, a status line and two buttons. bind
 * runs once per full binding and sets the accessibility descriptions before delegating to update,
 * while partial refreshes call update alone. update turns the device's status string into a
 * matching icon, button visibility and status text. The two buttons are public so the adapter can
 * attach its click handlers to them.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.deviceslist

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R

class DeviceItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Replaced on every update, so it always holds the item the row shows now.
     */
    private var _deviceItem : DeviceItem? = null

    private val iconImage: ImageView = view.findViewById(R.id.iconImage)
    private val title: TextView = view.findViewById(R.id.title)
    private val status: TextView = view.findViewById(R.id.status)
    val removeButton: Button = view.findViewById(R.id.removeButton)
    val skipButton: Button = view.findViewById(R.id.skipButton)

    /**
     * Binding initial view of the view holder.
     */
    fun bind(deviceItem: DeviceItem) {
        // Descriptions are set only here, so a refresh through update alone keeps the ones built
        // at the last full bind.
        setContentDescriptions(deviceItem)
        update(deviceItem)
    }

    /**
     * Updating a specific view of the view holder.
     */
    fun update(deviceItem: DeviceItem) {
        _deviceItem = deviceItem

        // A null name falls back to the shared undefined-name string.
        title.text = deviceItem.name
            ?: view.context.getString(R.string.teacher_manage_devices_undefined_name)

        // Exact string match. Every branch sets the icon, both button visibilities and the status
        // text, so a recycled row keeps nothing from its previous device. Remove shows only for
        // offline and online, and skip only for waiting.
        when(deviceItem.status) {
            "offline" -> {
                iconImage.setImageResource(R.drawable.ic_phone_question_32dp)
                removeButton.visibility = View.VISIBLE
                skipButton.visibility = View.GONE
                status.text = view.context.getString(R.string.teacher_manage_devices_offline)
            }
            "online" -> {
                iconImage.setImageResource(R.drawable.ic_phone_check_32dp)
                removeButton.visibility = View.VISIBLE
                skipButton.visibility = View.GONE
                status.text = view.context.getString(R.string.teacher_manage_devices_online)
            }
            "stated" -> {
                iconImage.setImageResource(R.drawable.ic_phone_green_32dp)
                removeButton.visibility = View.GONE
                skipButton.visibility = View.GONE
                status.text = view.context.getString(R.string.teacher_manage_devices_stated)
            }
            "waiting" -> {
                iconImage.setImageResource(R.drawable.ic_phone_dots_32dp)
                removeButton.visibility = View.GONE
                skipButton.visibility = View.VISIBLE
                status.text = view.context.getString(R.string.teacher_manage_devices_waiting)
            }
            "receiving" -> {
                iconImage.setImageResource(R.drawable.ic_phone_receive_24dp)
                removeButton.visibility = View.GONE
                skipButton.visibility = View.GONE

                if (deviceItem.inProgress()) {
                    // Arguments: the current file number, the file percentage (progress times 100,
                    // or 0 when there is no progress), the total file count and the overall
                    // percentage.
                    status.text = String.format(
                        view.context.getString(R.string.teacher_manage_devices_receiving_from_server),
                        deviceItem.currentFile,
                        deviceItem.fileProgress?.progress?.times(100) ?: 0f,
                        deviceItem.totalFiles,
                        if (deviceItem.totalFiles != 0) {
                            // currentFile!! throws if currentFile is null. Dividing by a Float
                            // keeps the fraction, so 2 of 4 files gives 2 / 4.0 * 100 = 50, while
                            // integer division would give 0 for 1 of 3.
                            deviceItem.currentFile!!.div(deviceItem.totalFiles.toFloat()) * 100
                        } else 0f
                    )
                } else {
                    status.text =
                        view.context.getString(R.string.teacher_manage_devices_receiving_from_server_undefined)
                }
            }
            "sending" -> {
                iconImage.setImageResource(R.drawable.ic_phone_send_24dp)
                removeButton.visibility = View.GONE
                skipButton.visibility = View.GONE
                status.text = view.context.getString(R.string.teacher_manage_devices_sending_to_server)
            }
            "skipped" -> {
                iconImage.setImageResource(R.drawable.ic_phone_red_32dp)
                removeButton.visibility = View.GONE
                skipButton.visibility = View.GONE
                status.text = view.context.getString(R.string.teacher_manage_devices_skipped)
            }
            "undefined" -> {
                iconImage.setImageResource(R.drawable.ic_phone_question_32dp)
                removeButton.visibility = View.GONE
                skipButton.visibility = View.GONE
                // The undefined status shows an empty status line.
                status.text = ""
            }
            else -> {
                iconImage.setImageResource(R.drawable.ic_phone_question_32dp)
                removeButton.visibility = View.GONE
                skipButton.visibility = View.GONE
                // Any unrecognised status shows the device's MAC address instead.
                status.text = String.format(view.context.getString(R.string.teacher_manage_devices_mac_address), deviceItem.macAddress)
            }
        }
    }

    /**
     * Each label ends with the MAC address so screen readers can tell rows and their buttons
     * apart.
     */
    fun setContentDescriptions(deviceItem: DeviceItem) {
        iconImage.contentDescription = "${view.context.getString(R.string.teacher_manage_devices_icon)} ${deviceItem.macAddress}"
        removeButton.contentDescription = "${view.context.getString(R.string.teacher_manage_devices_remove)} ${deviceItem.macAddress}"
        skipButton.contentDescription = "${view.context.getString(R.string.teacher_manage_devices_skip)} ${deviceItem.macAddress}"
    }
}
