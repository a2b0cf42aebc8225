/*
 * Shows retry entries in a RecyclerView. updateEntries replaces the adapter's own copy of the
 * list, onBindViewHolder hands each entry to the holder's bindContent, and button taps report the
 * row's adapter position to callbacks registered by the three setters. All three setters must run
 * before the first tap, because reading an unset lateinit listener throws.
 */
package de.dortevo.university.mobile.languageapplication.ui.retrylrsprogressfailed

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class RetryLrsProgressFailedAdapter : RecyclerView.Adapter<RetryLrsProgressFailedItemViewHolder>() {

    private val entries: MutableList<RetryLrsProgressFailedEntry> = mutableListOf()

    private lateinit var logsListener: (Int) -> Unit
    private lateinit var retryListener: (Int) -> Unit
    private lateinit var deleteListener: (Int) -> Unit

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RetryLrsProgressFailedItemViewHolder {
        val view = parent.inflate(R.layout.item_retry_lrs_progress_failed)
        val holder = RetryLrsProgressFailedItemViewHolder(view)
        // Tapping the whole row acts as a retry, but only when bindContent left the retry button
        // enabled, meaning the entry has regular or failed items.
        holder.view.setOnClickListener {
            if (holder.retryButton.isEnabled) retryListener(holder.bindingAdapterPosition)
        }
        // Listeners are attached once per holder and read the position at click time, so a
        // recycled holder reports the row it currently shows.
        holder.logsButton.setOnClickListener { logsListener(holder.bindingAdapterPosition) }
        holder.retryButton.setOnClickListener { retryListener(holder.bindingAdapterPosition) }
        holder.deleteButton.setOnClickListener { deleteListener(holder.bindingAdapterPosition) }
        return holder
    }

    override fun onBindViewHolder(holder: RetryLrsProgressFailedItemViewHolder, position: Int) {
        holder.bindContent(entries[position])
    }

    override fun getItemCount(): Int {
        return entries.size
    }

    fun setLogsListener(listener: (Int) -> Unit) {
        logsListener = listener
    }

    fun setRetryListener(listener: (Int) -> Unit) {
        retryListener = listener
    }

    fun setDeleteListener(listener: (Int) -> Unit) {
        deleteListener = listener
    }

    fun updateEntries(newEntries: List<RetryLrsProgressFailedEntry>) {
        entries.clear()
        entries.addAll(newEntries)
        // The whole list is swapped, so every visible row rebinds and its button states are
        // recomputed.
        notifyDataSetChanged()
    }

}
