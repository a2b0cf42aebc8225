package de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.fileslist

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener

import java.io.File

/**
 * The FileItemsListAdapter is a class that takes a list of FileItem-Objects as an input and binds them
 * to the RecyclerView that this adapter has been attached to. It controls the behavior a RecyclerView
 * when it comes to data set changes.
 * In addition to that it offers methods to alter the underlying data set of this adapter. The two most
 * important methods are markAll && setChanged.
 *
 * @see RecyclerView.Adapter
 * @see RecyclerView.ViewHolder
 * @see FileItem
 */
class FileItemsListAdapter : RecyclerView.Adapter<FileItemViewHolder>() {
    companion object {
        /**
         * Payload passed with notifyItemChanged so that the payload bind only refreshes the row
         * via update instead of a full bind.
         */
        private const val POPULATE_CHANGED: String = "populateChanged"
    }

    var onItemClickListener: OnItemListener<List<File>>? = null


    /**
     * List order is the adapter position. Items are matched by equals through indexOf.
     */
    private var fileItems: ArrayList<FileItem> = arrayListOf()

    /**
     * Union of all files without duplicates, in first-seen order. contains is a linear scan, so
     * the cost grows quadratically with the file count.
     */
    fun getAllFiles(): List<File> {
        val allFiles = mutableListOf<File>()
        for (item in fileItems) {
            for (file in item.files) {
                if (!allFiles.contains(file)) {
                    allFiles += file
                }
            }
        }
        return allFiles
    }

    /**
     * Same union as getAllFiles, restricted to selected items.
     */
    fun getAllSelectedFiles(): List<File> {
        val allFiles = mutableListOf<File>()
        for (item in fileItems) {
            if (item.selected)
                for (file in item.files) {
                    if (!allFiles.contains(file)) {
                        allFiles += file
                    }
                }
        }
        return allFiles
    }

    fun markAll(selected : Boolean) {
        for (item in fileItems) {
            item.selected = selected
        }

        notifyItems(fileItems, POPULATE_CHANGED)
        // The listener always receives the resulting selection, which is an empty list after
        // markAll(false).
        onItemClickListener?.onItem(getAllSelectedFiles())
    }

    /**
     * This method detects a change on the underlying data set of the adapter. As soon as it detects a FileItem
     * that is new it will use the methods that notify the RecyclerView of a data set change.
     * This method can either be called with a single FileItem or a List of FileItems.
     *
     * @see setChanged(List fileList)
     */
    fun setChanged(fileItem: FileItem?) {
        if (fileItem != null) {
            setChanged(listOf(fileItem))
        }
    }
    /**
     * Items already present (by equals) are replaced in place, and unknown items are appended.
     * Only when nothing was appended are the rows refreshed individually with the payload;
     * otherwise the whole list is refreshed.
     */
    fun setChanged(items: List<FileItem>) {
        var newItemAdded = false
        for (item in items) {
            val index = fileItems.indexOf(item)
            if (index != -1) {
                fileItems[index] = item
            } else {
                fileItems.add(item)
                newItemAdded = true
            }
        }

        if (!newItemAdded) {
            notifyItems(items, POPULATE_CHANGED)
        } else {
            notifyDataSetChanged()
        }
    }

    /**
     * Returns null past the end; a negative index throws.
     */
    fun getItem(index: Int): FileItem? {
        return if (fileItems.size > index) {
            fileItems[index]
        } else null
    }

    /**
     * This method is called when the view of the currently attached RecyclerView is created.
     * It returns a FileItemViewHolder that has been bound to its view.
     *
     * @see RecyclerView.Adapter.onCreateViewHolder
     *
     * @see onBindViewHolder
     * @see FileItemViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileItemViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.listview_item_partial_sync, parent, false)
        val assetViewHolder = FileItemViewHolder(layout)
        initializeEventHandlers(assetViewHolder)
        return assetViewHolder
    }

    /**
     * This method is called whenever onBindViewHolder is called without any payload.
     *
     * @see RecyclerView.Adapter.onBindViewHolder(FileItemViewHolder, Int)
     * @see onCreateViewHolder
     */
    override fun onBindViewHolder(holder: FileItemViewHolder, position: Int) {
        val item = fileItems[position]
        holder.bind(item)
    }

    /**
     * This method is only called if a payload is used on this RecyclerView. Currently there is only
     * one payload , a String which is called "POPULATE_CHANGED".
     * With this payload, update is called on the FileItemViewHolder, which refreshes its views
     * without binding the ViewHolder from ground-up.
     *
     * @see onBindViewHolder(FileItemViewHolder, Int)
     * @see POPULATE_CHANGED
     */
    override fun onBindViewHolder(holder: FileItemViewHolder, position: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            // Update items based on the payload
            for (payload in payloads.asReversed().distinct().asReversed()) {
                val item = fileItems[position]

                if (payload == POPULATE_CHANGED) {
                    holder.update(item)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return fileItems.size
    }
    
    private fun notifyItems(items: List<FileItem>, key: String) {
        for (item in items) {
            notifyItemChanged(fileItems.indexOf(item), key)
        }
    }

    /**
     * This Method is called by onCreateViewHolder. It registers the click handler on the item view,
     * which toggles the clicked FileItem and reports the selected files to the onItemClickListener.
     *
     * @see handleClick
     */
    private fun initializeEventHandlers(viewHolder: FileItemViewHolder) {
        viewHolder.itemView.setOnClickListener {
            // bindingAdapterPosition is NO_POSITION (-1) while the holder is not bound to a
            // position, and getOrNull then ignores the click.
            val position = viewHolder.bindingAdapterPosition

            fileItems.getOrNull(position)?.let { fileItem ->
                handleClick(fileItem)
                onItemClickListener?.onItem(getAllSelectedFiles())
            }
        }
    }

    /**
     * Cascades a toggle. A subject row applies its new state to every row of that subject with a
     * chapter, including content unit rows. Selecting a chapter-level row selects the subject row
     * only once all of that subject's chapter-level rows are selected. Deselecting one always
     * deselects the subject row.
     */
    private fun handleClick(fileItem: FileItem) {
        val toChange = mutableListOf<FileItem>(fileItem)
        // invert selection state
        fileItem.selected = !fileItem.selected

        if (fileItem.subject != null && fileItem.chapter == null) {
            // handle a subject FileItem
            for (item in fileItems) {
                if (item.subject != null && fileItem.subject == item.subject && item.chapter != null) {
                    item.selected = fileItem.selected
                    toChange.add(item)
                }
            }
        } else if (fileItem.subject != null && fileItem.chapter != null) {
            // handle a chapter click
            if (fileItem.selected) {
                // check the subject once all chapters of this subject are checked
                val allChaptersSelected: Boolean = fileItems.filter { f -> f.subject == fileItem.subject && f.chapter != null }.all { fi -> fi.selected }

                if (allChaptersSelected) {
                    val targetSubjects = fileItems.filter { f -> f.subject == fileItem.subject }
                    for (item in targetSubjects.filter { f -> f.chapter == null }) {
                        item.selected = true
                        toChange.add(item)
                    }
                }
            } else {
                val targetSubjects = fileItems.filter { f -> f.subject == fileItem.subject }
                for (item in targetSubjects.filter { f -> f.chapter == null}) {
                    item.selected = false
                    toChange.add(item)
                }
            }
        }

        // update the bound current items
        notifyItems(toChange, POPULATE_CHANGED)
    }
}
