/*
 * Feeds a RecyclerView with records from an internal list that setItems replaces, and forwards row
 * taps to clickListener. Each holder gets its tap handler once at creation, and binding only
 * happens for full rebinds.
 */
package de.dortevo.university.mobile.languageapplication.ui.debug.localmessages

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.rafter.Rafter
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class LocalMessagesAdapter : RecyclerView.Adapter<LocalMessageViewHolder>() {

    var clickListener: ((data: Rafter.Record) -> Unit)? = null

    private val items: MutableList<Rafter.Record> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocalMessageViewHolder {
        val viewHolder = LocalMessageViewHolder(
            parent.inflate(R.layout.item_local_message)
        )

        // The holder's data and clickListener are both read at tap time, so the listener can be
        // set after holders exist, and a tap before any bind does nothing.
        viewHolder.itemView.setOnClickListener {
            viewHolder.data?.let {
                clickListener?.invoke(it)
            }
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: LocalMessageViewHolder, position: Int) {
        holder.bind(this.items[position])
    }

    override fun onBindViewHolder(
        holder: LocalMessageViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        when {
            // Only an empty payload list leads to a full bind through the two-argument overload;
            // any payload leaves the row unchanged.
            payloads.isEmpty() -> super.onBindViewHolder(holder, position, payloads)
            // nothing to do here
            else -> Unit
        }
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    /**
     * The records are copied into the adapter's own list, so later changes to newItems do not
     * show, and every row is redrawn.
     */
    fun setItems(newItems: List<Rafter.Record>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }
}
