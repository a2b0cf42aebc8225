/*
 * Shows the cleanup list: updateEntries replaces every row and redraws the list, and a tap reports
 * the row's position to the listener.
 */
package de.dortevo.university.mobile.languageapplication.ui.cleanup

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class CleanupAdapter : RecyclerView.Adapter<CleanupItemViewHolder>() {

    private val entries: MutableList<CleanupEntry> = mutableListOf()

    /**
     * setClickListener must be called before any tap, or reading this field throws.
     */
    private lateinit var clickListener: (Int) -> Unit

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CleanupItemViewHolder {
        val view = parent.inflate(R.layout.item_cleanup)

        val holder = CleanupItemViewHolder(view)

        view.setOnClickListener {
            // The position is read at tap time, so it can be NO_POSITION (-1) while the data is
            // changing.
            clickListener.invoke(holder.bindingAdapterPosition)
        }
        return holder
    }

    override fun onBindViewHolder(holder: CleanupItemViewHolder, position: Int) {

        holder.bindContent(entries[position].title, entries[position].size, entries[position].color)

    }

    override fun getItemCount() = entries.size

    fun setClickListener(listener: (Int) -> Unit) {
        this.clickListener = listener
    }

    fun updateEntries(newEntries: List<CleanupEntry>) {
        entries.clear()
        entries.addAll(newEntries)
        notifyDataSetChanged()
    }
}
