package de.dortevo.university.mobile.languageapplication.ui.spotclientsettings

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.util.addRippleBackground

/**
 * Holder for one server row. popupMode hides the settings button, and the three colours are looked
 * up once from the view's context when the holder is created.
 */
class SpotServerItem(val popupMode: Boolean, view: View) : RecyclerView.ViewHolder(view) {
    val spotServerSettings: ImageView = view.findViewById(R.id.spotServerSettings)
    private val spotIcon: ImageView = view.findViewById(R.id.spotIcon)
    private val spotServerName: TextView = view.findViewById(R.id.spotServerName)
    private val spotServerStatus: TextView = view.findViewById(R.id.spotServerStatus)
    private val blueColor = ContextCompat.getColor(view.context, R.color.ak_primary_color)
    private val greyColor = ContextCompat.getColor(view.context, R.color.ak_disabled_font_color)
    private val darkColor = ContextCompat.getColor(view.context, R.color.ak_font_color)

    fun bindSpotServer(status: Float, name: String) {
        // Visibility is set on every bind because holders are recycled between rows.
        spotServerSettings.visibility = if (popupMode) View.GONE else View.VISIBLE
        spotServerName.text = name
        // Status is matched by exact Float equality, so only the four listed constants give blue.
        // Checking, offline, unknown or any other value, such as 3.2, gives grey.
        val tint = when (status) {
            SpotServerData.STATUS_ONLINE -> blueColor
            SpotServerData.STATUS_CONNECTED -> blueColor
            SpotServerData.STATUS_NEARBY -> blueColor
            SpotServerData.STATUS_CONNECTING -> blueColor
            else -> greyColor
        }
        // Checking leaves the icon tint and status text colour unchanged, so a recycled holder
        // keeps its last tint. For example, a row that was online stays blue while it is being
        // checked.
        if (status != SpotServerData.STATUS_CHECKING) {
            ImageViewCompat.setImageTintList(spotIcon, ColorStateList.valueOf(tint))
            spotServerStatus.setTextColor(tint)
        }
        // Each branch sets the name colour, the status label and the background. Because every
        // branch resets the background, a recycled holder does not keep the rounded highlight used
        // for the connected state.
        when (status) {
            SpotServerData.STATUS_CONNECTED -> {
                spotServerName.setTextColor(blueColor)
                spotServerStatus.setText(R.string.spot_client_settings_spot_server_connected)
                itemView.setBackgroundResource(R.drawable.shape_rounded_16_blue_light)
            }
            SpotServerData.STATUS_CONNECTING -> {
                spotServerName.setTextColor(blueColor)
                spotServerStatus.setText(R.string.spot_client_settings_spot_server_connecting)
                itemView.addRippleBackground()
            }
            SpotServerData.STATUS_CHECKING -> {
                spotServerName.setTextColor(darkColor)
                spotServerStatus.setText(R.string.spot_client_settings_spot_server_checking)
                itemView.addRippleBackground()
            }
            SpotServerData.STATUS_ONLINE -> {
                spotServerName.setTextColor(darkColor)
                spotServerStatus.setText(R.string.spot_client_settings_spot_server_online)
                itemView.addRippleBackground()
            }
            SpotServerData.STATUS_NEARBY -> {
                spotServerName.setTextColor(darkColor)
                spotServerStatus.setText(R.string.spot_client_settings_spot_server_nearby)
                itemView.addRippleBackground()
            }
            SpotServerData.STATUS_OFFLINE -> {
                spotServerName.setTextColor(darkColor)
                spotServerStatus.setText(R.string.spot_client_settings_spot_server_offline)
                itemView.addRippleBackground()
            }
            else -> {
                spotServerName.setTextColor(darkColor)
                spotServerStatus.text = ""
                itemView.addRippleBackground()
            }
        }
    }
}
