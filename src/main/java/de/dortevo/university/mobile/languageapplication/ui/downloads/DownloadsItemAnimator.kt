/*
 * Returning true lets RecyclerView rebind a changed item in its existing ViewHolder instead of
 * cross-fading two holders.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

class DownloadsItemAnimator : DefaultItemAnimator() {
    override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
        return true
    }
}
