/*
 * Feeds a RecyclerView with creation batches, each shown with a user count looked up by batch id.
 * The list and the id-to-count map are replaced whole by their setters, and each setter rebinds
 * every row. Click handlers are attached once per holder and resolve the row at click time.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherlistbatches.list

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener

class CreationBatchesListAdapter : RecyclerView.Adapter<CreationBatchesViewHolder>() {
    companion object {
        /**
         * Payload that the partial bind answers by refreshing the row through update; any other
         * payload is ignored.
         */
        private const val POPULATE_CHANGED = "populateChanged"
    }

    private var creationBatches = arrayListOf<CreationBatch>()
    /**
     * Maps batch id to user count; an id missing from the map is shown as 0 users.
     */
    private var creationBatchUsers: Map<Long, Int> = HashMap()

    var onItemClickListener: OnItemListener<CreationBatch>? = null
    var onItemLongClickListener: OnItemListener<Int>? = null

    fun setCreationBatches(list: List<CreationBatch>) {
        // Copying means later adds or removals in the caller's list don't change the rows until
        // this is called again.
        this.creationBatches = ArrayList(list)
        notifyDataSetChanged()
    }

    fun setCreationBatchUsers(it: Map<Long, Int>) {
        this.creationBatchUsers = it
        notifyDataSetChanged()
    }

    /**
     * Returns null rather than throwing when the index is past the end, e.g. index 3 of a 3-item
     * list.
     */
    fun getItem(it: Int): CreationBatch? {
        return if (creationBatches.size > it) {
            creationBatches[it]
        } else {
            null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CreationBatchesViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.listview_item_creation_batch, parent, false)
        val viewHolder = CreationBatchesViewHolder(itemView)
        // The listeners read bindingAdapterPosition on each click, so they stay correct after the
        // holder is recycled for another row.
        initializeEventHandlers(viewHolder)
        return viewHolder
    }

    override fun onBindViewHolder(holder: CreationBatchesViewHolder, position: Int) {
        val batch = creationBatches[position]
        holder.bind(batch, creationBatchUsers[batch.id] ?: 0)
    }

    override fun onBindViewHolder(holder: CreationBatchesViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // Reversing, dropping duplicates and reversing again keeps each payload once, at its
            // last place: [A, B, A] becomes [B, A].
            payloads.reversed().distinct().reversed().forEach { payload: Any? ->
                val batch = creationBatches[position]
                when (payload) {
                    POPULATE_CHANGED -> holder.update(batch, creationBatchUsers[batch.id] ?: 0)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return creationBatches.size
    }

    private fun initializeEventHandlers(viewHolder: CreationBatchesViewHolder) {
        viewHolder.itemView.setOnClickListener {
            val position: Int = viewHolder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                creationBatches.getOrNull(position)?.let {
                    onItemClickListener?.onItem(it)
                }
            }
        }
        viewHolder.itemView.setOnLongClickListener {
            val position: Int = viewHolder.bindingAdapterPosition
            // Returning false leaves the long press unconsumed while the holder has no adapter
            // position.
            if (position == RecyclerView.NO_POSITION) {
                return@setOnLongClickListener false
            } else {
                creationBatches.getOrNull(position)?.let {
                    // The listener gets the position, not the batch, and only while that position
                    // is still inside the list.
                    onItemLongClickListener?.onItem(position)
                }
            }
            return@setOnLongClickListener true
        }
    }

}
