/*
 * Shows a list of library versions that can be filtered by tag, and marks which one is active.
 * setVersions stores the full set, and filterByTag narrows it by the current tag. setItems then
 * diffs the result by id into the shown list and sends fine-grained notifications. setActive
 * restyles the rows through a payload rather than rebinding them, and clicks hand the tapped
 * library to the caller through the listener properties.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumerkitwrappermanagelibrary.list

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapperLibrary
import de.dortevo.university.mobile.languageapplication.ui.util.inflate

class ConsumerKitWrapperManageLibraryAdapter :
    RecyclerView.Adapter<ConsumerKitWrapperManageLibraryViewHolder>() {

    /**
     * Rows currently shown, in display order; every bind and click handler indexes into it.
     */
    private val list: MutableList<ConsumerKitWrapperLibrary> = mutableListOf()
    private var active: ConsumerKitWrapperLibrary? = null
    /**
     * Full unfiltered set from setVersions; the shown list is always derived from it.
     */
    private val versions: MutableList<ConsumerKitWrapperLibrary> = mutableListOf()

    val tags: MutableList<String> = mutableListOf()
    /**
     * Current filter; null means all versions are shown.
     */
    var tag: String? = null
        private set

    var clickListener: ((ConsumerKitWrapperLibrary) -> Unit)? = null
    var longClickListener: ((ConsumerKitWrapperLibrary) -> Unit)? = null
    /**
     * Receives the current tag and the filtered items each time setItems runs, before any row
     * changes.
     */
    var loadListener: ((String?, List<ConsumerKitWrapperLibrary>) -> Unit)? = null

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ConsumerKitWrapperManageLibraryViewHolder {
        val viewHolder = ConsumerKitWrapperManageLibraryViewHolder(
            parent.inflate(R.layout.listview_item_consumer_kit_wrapper_library)
        ).apply {
            itemView.isLongClickable = true
            itemView.setOnClickListener {
                // The position is NO_POSITION while the row is being removed or the adapter is
                // pending an update, so the check keeps the list lookup in range.
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    clickListener?.invoke(list[position])
                }
            }

            itemView.setOnLongClickListener {
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    longClickListener?.invoke(list[position])
                }

                // These long click listeners are not consuming the actual click.
                // That means these long click listeners need to return false
                // to let RecyclerView know, that these actions should not be consumed
                false
            }
        }

        return viewHolder
    }

    override fun onBindViewHolder(
        holder: ConsumerKitWrapperManageLibraryViewHolder,
        position: Int
    ) {
        holder.bind(list[position])
        // bind draws the inactive look, so the highlight is reapplied here only when an active
        // library is set.
        active?.let { holder.announceActive(it) }
    }

    override fun onBindViewHolder(
        holder: ConsumerKitWrapperManageLibraryViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Only the last payload is read. A payload that is not a library returns early without
        // redrawing anything. No payload means a full bind.
        if (payloads.isNotEmpty()) {
            payloads.last().let {
                if (it is ConsumerKitWrapperLibrary) {
                    holder.announceActive(it)
                }
            }
            return
        }

        // With no payloads the base implementation calls the two-argument onBindViewHolder, giving
        // a full bind.
        super.onBindViewHolder(holder, position, payloads)
    }

    override fun getItemCount(): Int = list.size

    fun setTags(items: List<String>) {
        tags.clear()
        tags.addAll(items)
    }

    fun setTag(item: Int) {
        // An index outside tags, such as 5 with three tags, gives a null tag and shows every
        // version.
        tag = tags.getOrNull(item)
        filterByTag()
    }

    fun setTag(item: String) {
        // A tag not in tags clears the filter instead of showing an empty list.
        tag = if (!tags.contains(item)) {
            null
        } else {
            item
        }

        filterByTag()
    }

    fun setVersions(items: List<ConsumerKitWrapperLibrary>) {
        versions.clear()
        versions.addAll(items)
        filterByTag()
    }

    fun setActive(item: ConsumerKitWrapperLibrary?) {
        this.active = item
        // The active library is the payload, so rows only restyle; with null the payload list is
        // empty, every row is fully rebound and all show the inactive look.
        notifyItemRangeChanged(0, list.size, active)
    }

    private fun filterByTag() {
        if (tag != null) {
            setItems(versions.filter { it.tags.contains(tag) })
            return
        }

        setItems(versions)
    }

    // Diffs the given items against the shown list by id and notifies each change.
    private fun setItems(items: List<ConsumerKitWrapperLibrary>) {
        loadListener?.invoke(tag, items)

        val toAdd = mutableListOf<ConsumerKitWrapperLibrary>()
        val toUpdate = mutableListOf<ConsumerKitWrapperLibrary>()
        val toRemove = mutableListOf<ConsumerKitWrapperLibrary>()

        items.forEach { item ->
            if (list.find { it.id == item.id } == null) {
                toAdd.add(item)
            }
        }

        // Tag lists count as equal when each contains the other, ignoring order: [a, b] against
        // [b, a] is no update, but [a] against [a, b] is. Only a tag difference marks an item for
        // update.
        items.forEach { item ->
            list.find { it.id == item.id }?.let { found ->
                if (
                    !found.tags.containsAll(item.tags) ||
                    !item.tags.containsAll(found.tags)
                ) {
                    toUpdate.add(item)
                }
            }
        }

        list.forEach { item ->
            if (items.find { it.id == item.id } == null) {
                toRemove.add(item)
            }
        }

        // Each index is looked up just before removal, so it matches the list as it stands when
        // notifyItemRemoved is sent.
        toRemove.reversed().onEach { item ->
            val index = list.indexOf(item)
            list.remove(item)
            notifyItemRemoved(index)
        }

        toAdd.onEach { item ->
            val index = items.indexOf(item)
            // The item goes to its position in items, taken in items order: with list [A, B] and
            // items [C, A, B], C is inserted at 0.
            list.add(index, item)
            notifyItemInserted(index)
        }

        toUpdate.onEach { item ->
            list.find { it.id == item.id }?.let { oldItem ->
                val index = list.indexOf(oldItem)
                list[index] = item
                // No payload is given, so the row gets a full bind and redraws its tags.
                notifyItemChanged(index)
            }
        }
    }
}
