/*
 * RecyclerView adapter that keeps its own sorted copy of server entries and renders each through
 * SpotServerItem. Click listeners are attached once per holder and look up the entry at the
 * holder's current position, then pass it to the connect or settings callback.
 */
package de.dortevo.university.mobile.languageapplication.ui.spotclientsettings

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class ServerListAdapter(
    val popupMode: Boolean,
    val connectListener: (SpotServerData) -> Unit,
    val settingsListener: (SpotServerData) -> Unit
) : RecyclerView.Adapter<SpotServerItem>() {

    /**
     * Owned by the adapter and changed only through updateList and clear, which also send the
     * change notifications.
     */
    private val serverList = mutableListOf<SpotServerData>()

    override fun getItemCount(): Int = serverList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpotServerItem {
        val item = SpotServerItem(popupMode, parent.inflate(R.layout.item_spot_server))
        item.itemView.setOnClickListener {
            // A tap can arrive while the holder is being removed or rebound; NO_POSITION then
            // stops an out-of-range lookup.
            if (item.bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            val data = serverList[item.bindingAdapterPosition]
            // Connected, checking, offline and unknown rows ignore taps; only these three states
            // call connectListener.
            if (data.status == SpotServerData.STATUS_ONLINE
                || data.status == SpotServerData.STATUS_CONNECTING
                || data.status == SpotServerData.STATUS_NEARBY
            ) {
                connectListener(data)
            }
        }
        item.spotServerSettings.setOnClickListener {
            if (item.bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            val data = serverList[item.bindingAdapterPosition]
            settingsListener(data)
        }
        return item
    }

    override fun onBindViewHolder(holder: SpotServerItem, position: Int) {
        val data = serverList[position]
        holder.bindSpotServer(data.status, data.name)
    }

    /**
     * Replaces all entries, sorted by the truncated status. Nearby (3.5) and online (3) both sort
     * as 3, and the stable sort keeps their input order. The list then announces a full removal
     * followed by a full insertion, so every row is rebound.
     */
    fun updateList(updateList: List<SpotServerData>) {
        val listSize = serverList.size
        serverList.clear()
        // Sorted by the whole-number part of the status
        serverList.addAll(updateList.sortedBy { it.status.toInt() })
        notifyItemRangeRemoved(0, listSize)
        notifyItemRangeInserted(0, serverList.size)
    }

    fun clear() {
        val listSize = serverList.size
        serverList.clear()
        notifyItemRangeRemoved(0, listSize)
        notifyItemRangeInserted(0, serverList.size)
    }
}
