/*
 * Lists avatar shop items and routes each tap to one of three callbacks, depending on whether the
 * item is worn, purchased or neither. The items, the purchased and dressed lists, and the icons
 * are each replaced whole by a setter that then refreshes every row. Owned and worn state is
 * matched by item id, not by object equality. A tap also triggers a partial rebind of all rows,
 * with the tapped position as payload.
 */
package de.dortevo.university.mobile.languageapplication.ui.avatar

import android.graphics.Bitmap
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class ShopAdapter : RecyclerView.Adapter<AvatarItemViewHolder>() {

  private val shopItems = mutableListOf<AvatarOfflineBundleItem>()
  /**
   * Icons are keyed by item id, and setIcons stores a copy so later edits to the caller's map are
   * not seen.
   */
  private var shopIcons: Map<Long, Bitmap> = mutableMapOf()
  private var purchaseClickListener: ((AvatarOfflineBundleItem) -> Unit)? = null
  private var wearClickListener: ((AvatarOfflineBundleItem) -> Unit)? = null
  private var undressClickListener: ((AvatarOfflineBundleItem) -> Unit)? = null
  private var dressedItems = mutableListOf<AvatarOfflineBundleItem>()
  private var purchasedItems = mutableListOf<AvatarOfflineBundleItem>()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarItemViewHolder {
    val holder = AvatarItemViewHolder(parent.inflate(R.layout.item_avatar_customization))
    // The listener is attached once per holder, so the position is read at tap time because the
    // holder is reused for other rows.
    holder.itemView.setOnClickListener {
      // NO_POSITION means the holder no longer maps to an adapter row, for example after its item
      // was removed, so the tap is ignored.
      if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION) {
        setSelectedItem(holder.bindingAdapterPosition)
        val item = shopItems[holder.bindingAdapterPosition]
        val purchased = purchasedItems.filter { it.id == item.id }
        val dressed = dressedItems.filter { it.id == item.id }
        when {
          dressed.isNotEmpty() -> undressClickListener?.invoke(item)
          purchased.isNotEmpty() -> wearClickListener?.invoke(item)
          else -> purchaseClickListener?.invoke(item)
        }
      }
    }
    return holder
  }

  override fun onBindViewHolder(holder: AvatarItemViewHolder, position: Int) {
    val data = shopItems[position]
    // Both lists are scanned linearly on every bind, comparing ids only.
    val purchased = purchasedItems.filter { it.id == data.id }
    val dressed = dressedItems.filter { it.id == data.id }
    holder.bind(data, shopIcons[data.id], purchased.isNotEmpty(), dressed.isNotEmpty())
  }

  override fun onBindViewHolder(
    holder: AvatarItemViewHolder,
    position: Int,
    payloads: MutableList<Any>
  ) {
    // A non-empty payload means a partial rebind started by setSelectedItem, so the full bind is
    // skipped.
    if (payloads.isNotEmpty()) {
      // The payload is the position of the newly selected item
      if (payloads.first() as Int == position) {
        holder.selected()
      } else {
        holder.unselected()
      }
    } else {
      // With no payload, the base implementation falls back to the two-argument onBindViewHolder,
      // which performs a full bind.
      super.onBindViewHolder(holder, position, payloads)
    }
  }

  override fun getItemCount() = shopItems.size

  fun setPurchaseClickListener(listener: (AvatarOfflineBundleItem) -> Unit) {
    purchaseClickListener = listener
  }

  fun setWearClickListener(listener: (AvatarOfflineBundleItem) -> Unit) {
    wearClickListener = listener
  }

  fun setUndressClickListener(listener: (AvatarOfflineBundleItem) -> Unit) {
    undressClickListener = listener
  }

  fun setItems(newItems: List<AvatarOfflineBundleItem>) {
    shopItems.clear()
    shopItems.addAll(newItems)
    notifyDataSetChanged()
  }

  fun setPurchasedItems(newPurchasedItems: List<AvatarOfflineBundleItem>) {
    purchasedItems.clear()
    purchasedItems.addAll(newPurchasedItems)
    notifyDataSetChanged()
  }

  fun setDressedItems(newDressedItems: List<AvatarOfflineBundleItem>) {
    dressedItems.clear()
    dressedItems.addAll(newDressedItems)
    notifyDataSetChanged()
  }

  fun setIcons(newIcons: Map<Long, Bitmap>) {
    shopIcons = HashMap(newIcons)
    notifyDataSetChanged()
  }

  private fun setSelectedItem(position: Int) {
    // Every row receives the tapped position as payload, and each one compares it with its own
    // position. With 5 items and a tap on row 2, row 2 gets selected and rows 0, 1, 3 and 4 get
    // unselected.
    notifyItemRangeChanged(0, shopItems.count(), position)
  }
}
