/*
 * Shows each WifiP2pDevice of a fixed list as one row combining device name, a localized status
 * and a MAC address line. Clicks report the holder's current adapter position to clickListener.
 */
package de.dortevo.university.mobile.languageapplication.ui.wifidirect

import android.net.wifi.p2p.WifiP2pDevice
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R

class PeersRVAdapter(
  private val peerList: List<WifiP2pDevice>,
  internal val clickListener: (Int) -> Unit
) : RecyclerView.Adapter<PeerViewHolder>() {

  override fun getItemCount(): Int {
    return peerList.size
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PeerViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_peer_name, parent, false)
    val holder = PeerViewHolder(view)
    view.setOnClickListener {
      // The position is read at click time, so it follows moved rows; it is
      // RecyclerView.NO_POSITION (-1) while the row is being removed.
      clickListener.invoke(holder.bindingAdapterPosition)
    }
    return holder
  }

  override fun onBindViewHolder(holder: PeerViewHolder, position: Int) {
    holder.itemView.context.apply {
      // getDeviceStatus turns the status constant into a string id, e.g. WifiP2pDevice.AVAILABLE
      // becomes wifi_direct_device_available.
      holder.bindData("${peerList[position].deviceName} [${getString(getDeviceStatus(peerList[position].status))}] \n ${getString(R.string.wifi_direct_device_mac, peerList[position].deviceAddress)}")
    }
  }

}
