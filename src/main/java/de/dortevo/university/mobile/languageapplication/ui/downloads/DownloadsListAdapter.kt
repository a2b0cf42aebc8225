/*
 * Shows a subject's chapters as swipeable rows, with each row's icon, offline status, download and
 * update progress, disk size, delete mark and pending update changes kept in maps keyed by chapter
 * id. Callers push a whole new map through a setter, which compares it with the stored one and
 * asks RecyclerView to rebind only the changed rows, tagged with a string payload. The partial
 * bind then refreshes just the matching part of the row. setChapters should run before the map
 * setters, because a row's position is found by looking up its id in the current chapter list.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener
import de.dortevo.university.mobile.languageapplication.ui.publishable.DownloadStatus
import de.dortevo.university.mobile.languageapplication.ui.publishable.UpdateStatus
import de.dortevo.university.mobile.languageapplication.update.ChaptersUpdateDifference

class DownloadsListAdapter : RecyclerView.Adapter<DownloadsItemViewHolder>() {

    /**
     * Payload tags passed to notifyItemChanged or notifyItemRangeChanged and matched in the
     * partial onBindViewHolder; each one refreshes a single part of a row.
     */
    companion object {
        private const val POPULATE_ICON = "populateIcon"
        private const val POPULATE_AVAILABLE_OFFLINE = "populateAvailableOffline"
        private const val POPULATE_CURRENTLY_DOWNLOADING = "populateCurrentlyDownloading"
        private const val POPULATE_CURRENTLY_UPDATING = "populateCurrentlyUpdating"
        private const val POPULATE_SIZE_ON_DISK = "populateSizeOnDisk"
        private const val UPDATE_TO_OPEN = "updateToOpen"
        private const val UPDATE_TO_CLOSE = "updateToClose"
        private const val MULTIPLE_DELETE_MARK = "multipleDeleteMark"
        private const val UPDATE_DIFF = "updateDiff"
    }

    /**
     * Each listener receives the adapter position of the row, not the chapter id.
     */
    var onItemClickListener: OnItemListener<Int>? = null
    var onItemLongClickListener: OnItemListener<Int>? = null
    var onItemDeleteListener: OnItemListener<Int>? = null

    private var subject: Subject? = null
    private var chapters: List<Chapter> = emptyList()
    /**
     * Turning the mode on or off refreshes the delete mark on every row; turning it off also
     * restores the offline and size views.
     */
    var multipleDeleteMode: Boolean = false
        set(value) {
            field = value
            notifyItemRangeChanged(0, chapters.size, MULTIPLE_DELETE_MARK)
            if (!value) {
                notifyItemRangeChanged(0, chapters.size, POPULATE_AVAILABLE_OFFLINE)
                notifyItemRangeChanged(0, chapters.size, POPULATE_SIZE_ON_DISK)
            }
        }
    private var icons: Map<Long, Bitmap> = emptyMap()
    private var availableOffline: Map<Long, Boolean> = emptyMap()
    private var currentlyDownloading: Map<Long, DownloadStatus> = emptyMap()
    private var currentlyUpdating: Map<Long, UpdateStatus> = emptyMap()
    private var sizeOnDisk: Map<Long, Long> = emptyMap()
    private var multipleDeleteIds: List<Long> = emptyList()
    /**
     * Starts with three empty lists so binding always has a value to pass.
     */
    private var updateDiff: ChaptersUpdateDifference =
        ChaptersUpdateDifference(emptyList(), emptyList(), emptyList())

    fun setSubject(value: Subject) {
        subject = value
    }

    /**
     * Replaces the list and rebinds every row, since positions of all chapters may have shifted.
     */
    fun setChapters(value: List<Chapter>) {
        chapters = value
        notifyDataSetChanged()
    }

    /**
     * The changed ids must be computed against the old map before it is replaced.
     */
    fun setIcons(value: Map<Long, Bitmap>) {
        notifyItems(diff(value, icons), POPULATE_ICON)
        icons = value
    }

    fun setAvailableOffline(value: Map<Long, Boolean>) {
        notifyItems(diff(value, availableOffline), POPULATE_AVAILABLE_OFFLINE)
        availableOffline = value
    }

    fun setCurrentlyDownloading(value: Map<Long, DownloadStatus>) {
        notifyItems(different(value, currentlyDownloading), POPULATE_CURRENTLY_DOWNLOADING)
        // Copy the statuses so later changes to the given objects are detected as differences
        currentlyDownloading = HashMap(value.mapValues {
            DownloadStatus(it.value.total, it.value.current, it.value.progress)
        })
    }

    /**
     * Stores new UpdateStatus objects so the next diff compares against its own copies rather than
     * the caller's objects.
     */
    fun setCurrentlyUpdating(value: Map<Long, UpdateStatus>) {
        notifyItems(diff(value, currentlyUpdating), POPULATE_CURRENTLY_UPDATING)
        currentlyUpdating = HashMap(value.mapValues {
            UpdateStatus(it.value.status, it.value.progress)
        })
    }

    fun setSizeOnDisk(value: Map<Long, Long>) {
        notifyItems(diff(value, sizeOnDisk), POPULATE_SIZE_ON_DISK)
        sizeOnDisk = value
    }

    fun setMultipleDeleteIds(value: List<Long>) {
        multipleDeleteIds = value
        notifyItemRangeChanged(0, chapters.size, MULTIPLE_DELETE_MARK)
    }

    /**
     * Added chapters go after the existing ones, so the positions of current rows stay the same.
     */
    fun setUpdateDiff(value: ChaptersUpdateDifference) {
        updateDiff = value

        // Append the chapters that the update adds
        if (value.toBeAdded.isNotEmpty()) {
            val tmp = mutableListOf<Chapter>()
            tmp.addAll(chapters)
            tmp.addAll(value.toBeAdded)
            chapters = tmp

            notifyDataSetChanged()
        }

        // Runs whether or not chapters were added, so every row redraws its update markers from
        // the new difference.
        notifyItemRangeChanged(0, chapters.size, UPDATE_DIFF)
    }

    fun swipeOpen(position: Int) {
        notifyItemChanged(position, UPDATE_TO_OPEN)
    }

    fun swipeClose(position: Int) {
        notifyItemChanged(position, UPDATE_TO_CLOSE)
    }

    /**
     * Every holder gets its click and swipe handlers once, here, rather than on each bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadsItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.listview_item_downloads_downloaded_content_unit, parent, false)
        val res = DownloadsItemViewHolder(view)

        initializeEventHandlers(res)

        return res
    }

    override fun onBindViewHolder(holder: DownloadsItemViewHolder, position: Int) {
        // A position past the end of the list leaves the holder unbound.
        if (position >= chapters.size) {
            return
        }

        val chapter = chapters[position]
        val chapterId = chapter.id

        holder.bind(
            subject,
            chapter,
            position,
            icons[chapterId],
            availableOffline[chapterId],
            currentlyUpdating[chapterId],
            currentlyDownloading[chapterId],
            sizeOnDisk[chapterId],
            multipleDeleteMode,
            multipleDeleteIds.indexOf(chapterId) != -1,
            updateDiff
        )
    }

    override fun onBindViewHolder(
        holder: DownloadsItemViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // No payload means a full bind, which the base class routes to the two-argument
        // onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        // Removes duplicate payloads, keeping the last occurrence of each and ordering by it; for
        // example [OPEN, ICON, OPEN] becomes [ICON, OPEN], so the most recent swipe request runs
        // last.
        payloads.reversed().distinct().reversed().forEach { payload ->
            val chapterId = chapters[position].id

            when (payload) {
                UPDATE_TO_OPEN -> {
                    holder.swipeLayout.open(true, true)
                }
                UPDATE_TO_CLOSE -> {
                    holder.swipeLayout.close(false, true)
                }
                POPULATE_ICON -> {
                    holder.setIconBitmap(icons[chapterId])
                }
                POPULATE_AVAILABLE_OFFLINE -> {
                    holder.setAvailableOffline(availableOffline[chapterId])
                }
                POPULATE_CURRENTLY_DOWNLOADING -> {
                    holder.setCurrentlyDownloading(currentlyDownloading[chapterId])
                }
                POPULATE_CURRENTLY_UPDATING -> {
                    holder.setCurrentlyUpdating(currentlyUpdating[chapterId])
                }
                POPULATE_SIZE_ON_DISK -> {
                    holder.setSizeOnDisk(sizeOnDisk[chapterId])
                }
                // The offline flag goes along with the mark, so the holder can decide how the row
                // looks in delete mode.
                MULTIPLE_DELETE_MARK -> {
                    holder.setMultipleDeleteMark(
                        multipleDeleteMode,
                        multipleDeleteIds.indexOf(chapterId) != -1,
                        availableOffline[chapterId]
                    )
                }
                UPDATE_DIFF -> {
                    holder.setUpdateDiff(updateDiff)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return chapters.size
    }

    /**
     * Returns the index of the first chapter with that id, or -1 when no chapter has it.
     */
    private fun findPositionById(id: Long) = chapters.indexOf(chapters.find { it.id == id })

    /**
     * Returns the ids whose value differs by equality, followed by the ids present only in the old
     * map. For example old {1:a, 2:b} and current {2:c, 3:d} give [2, 3, 1].
     */
    private fun diff(current: Map<Long, Any>, old: Map<Long, Any>): List<Long> {
        val res = mutableListOf<Long>()

        current.forEach {
            val k = it.key
            val v = it.value

            if (old[k] != v) {
                res.add(k)
            }
        }

        old.forEach {
            val k = it.key

            if (!current.containsKey(k)) {
                res.add(k)
            }
        }

        return res
    }

    /**
     * Compares download statuses field by field (total, current and progress) instead of relying
     * on equality. It reports an id when both values exist and any field differs, or when exactly
     * one of them is null. Ids present only in the old map are added afterwards, as in diff.
     */
    private fun different(
        current: Map<Long, DownloadStatus>,
        old: Map<Long, DownloadStatus>
    ): List<Long> {
        val res = mutableListOf<Long>()

        current.forEach {
            val k = it.key
            val v = it.value
            val cmp = old[k]

            // When both values are null the inner check fails, so nothing is added.
            if (cmp != null && v != null || cmp == v) {
                if (cmp != null) {
                    if (v?.total == cmp.total && v?.current == cmp.current && v?.progress == cmp.progress) {
                    } else {
                        res.add(k)
                    }
                }
            } else {
                res.add(k)
            }
        }

        old.forEach {
            val k = it.key

            if (!current.containsKey(k)) {
                res.add(k)
            }
        }

        return res
    }

    /**
     * Each id becomes its own notifyItemChanged with the same payload key.
     */
    private fun notifyItems(ids: List<Long>, key: String) {
        ids.forEach { notifyItemChanged(findPositionById(it), key) }
    }

    /**
     * The handlers read the adapter's current state when they fire, so they always act on the
     * latest maps and mode.
     */
    private fun initializeEventHandlers(viewHolder: DownloadsItemViewHolder) {
        // Belongs to this holder alone and is captured by all of its listeners. It is set as soon
        // as the row starts moving and cleared only when the swipe layout closes, so taps on a
        // swiped row do nothing.
        var swiped = false

        viewHolder.itemView.setOnClickListener {
            if (!swiped) {
                val position = viewHolder.bindingAdapterPosition
                // A holder that is being removed or not yet bound has no position, so the tap is
                // ignored.
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener

                // In delete mode only rows available offline respond. Otherwise an offline row
                // slides open to show its actions, and any other row goes straight to the click
                // listener.
                if (multipleDeleteMode) {
                    if (availableOffline[chapters[position].id] == true) {
                        onItemDeleteListener?.onItem(position)
                    }
                } else if (availableOffline[chapters[position].id] == true) {
                    swipeOpen(position)
                } else {
                    onItemClickListener?.onItem(position)
                }

            }
        }
        viewHolder.itemView.setOnLongClickListener {
            if (!swiped) {
                // Only rows that are available offline report a long click.
                if (viewHolder.bindingAdapterPosition != RecyclerView.NO_POSITION && availableOffline[chapters[viewHolder.bindingAdapterPosition].id] == true) {
                    onItemLongClickListener?.onItem(viewHolder.bindingAdapterPosition)
                }
            }

            // Returning true consumes the long press even when no listener ran, so no ordinary
            // click follows it.
            true
        }


        // The open action behind the row sends the row to the click listener and then closes the
        // swipe.
        viewHolder.contentUnitDownloadOpenBackground.setOnClickListener {
            onItemClickListener?.onItem(viewHolder.bindingAdapterPosition)
            swipeClose(viewHolder.bindingAdapterPosition)
        }

        viewHolder.contentUnitDownloadDeleteBackground.setOnClickListener {
            onItemDeleteListener?.onItem(viewHolder.bindingAdapterPosition)
        }

        viewHolder.swipeLayout.addSwipeListener(object : SwipeLayout.SwipeListener {
            // Called on every change of offset, so any drag marks the row as swiped.
            override fun onUpdate(layout: SwipeLayout, leftOffset: Int, topOffset: Int) {
                swiped = true
            }

            override fun onClose(layout: SwipeLayout) {
                swiped = false
            }

            override fun onOpen(layout: SwipeLayout) {

            }

            override fun onStartOpen(layout: SwipeLayout) {

            }

            override fun onStartClose(layout: SwipeLayout) {

            }

            override fun onHandRelease(layout: SwipeLayout, xvel: Float, yvel: Float) {

            }
        })
    }

}
