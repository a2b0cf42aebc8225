package de.dortevo.university.mobile.languageapplication.ui.qrcode

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * Item animator that always reuses the existing view holder on item updates
 */

internal class ViewHolderReuseItemAnimator : DefaultItemAnimator() {

    /**
     * Returning true makes RecyclerView rebind the same holder instead of cross-fading a new one.
     */
    override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
        return true
    }
}
