/*
 * Fills one avatar shop row from an item, its icon and two flags, showing the price, an owned mark
 * or a highlighted border. The adapter calls bind on every full rebind, and calls selected or
 * unselected on partial rebinds, but both of those leave the row unchanged.
 */
package de.dortevo.university.mobile.languageapplication.ui.avatar

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem
import de.dortevo.university.mobile.languageapplication.data.tools.AvatarOfflineBundles

class AvatarItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

  private val itemImage = view.findViewById<ImageView>(R.id.itemImage)
  private val itemTitle = view.findViewById<TextView>(R.id.itemTitle)
  private val itemPurchased = view.findViewById<ImageView>(R.id.itemPurchased)
  private val itemPrice = view.findViewById<TextView>(R.id.itemPrice)

  fun bind(data: AvatarOfflineBundleItem, icon: Bitmap?, purchased: Boolean, dressed: Boolean) {
    itemTitle.text = data.name
    itemImage.contentDescription = data.name
    itemPrice.text = AvatarOfflineBundles.formatPrice(data.price)

    // The icon is null when the adapter has no bitmap stored for this item's id.
    itemImage.setImageBitmap(icon)

    // The price shows only when the item is neither owned nor worn, so purchased=false with
    // dressed=true hides both the price and the owned mark.
    itemPrice.isVisible = !purchased && !dressed
    itemPurchased.isVisible = purchased

    // Both branches set a background so that a recycled holder never keeps the previous row's
    // border.
    if (dressed) {
      itemView.setBackgroundResource(R.drawable.ripple_shape_stroke_primary_key)
    } else {
      itemView.setBackgroundResource(R.drawable.ripple_shape_stroke_grey)
    }
  }

  fun selected() {
    // No selected state is shown.
  }

  fun unselected() {
    // No unselected state is shown.
  }
}
