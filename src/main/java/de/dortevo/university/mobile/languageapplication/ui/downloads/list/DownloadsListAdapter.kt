/*
 * Shows subject rows, each followed by its chapter rows, in one flat RecyclerView list built from
 * separate subject, chapter and per-id state collections. Callers push data through the setters.
 * Per-id map setters such as setIcons or setSizeOnDisk copy their input inside runLocked, compare
 * it with the stored copy and notify only the changed rows with a string payload; the partial
 * onBindViewHolder maps each payload to one holder setter, while a full bind reads every map at
 * once. populateSubjects and populateChapters rebuild the rows: setLanguage clears and refills the
 * subject rows and then inserts chapters after their subject, so subjects, tab and offline maps
 * set before it are reflected in the new rows. Click, swipe and button events on the holders are
 * turned back into subject ids, Subjects, Chapters or chapter-list indices and passed to the
 * public listener fields.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads.list

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter
import de.dortevo.university.mobile.languageapplication.data.entity.PredefinedContentLanguage
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.download.MassDownloaderProgress
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener
import de.dortevo.university.mobile.languageapplication.ui.downloads.DownloadsActivity
import de.dortevo.university.mobile.languageapplication.ui.publishable.DownloadStatus
import de.dortevo.university.mobile.languageapplication.ui.publishable.UpdateStatus
import de.dortevo.university.mobile.languageapplication.ui.util.runLocked
import de.dortevo.university.mobile.languageapplication.update.ChaptersUpdateDifference

/**
 * Each row is a DownloadsType: subject rows have subject set, and chapter rows have chapter and
 * parentSubject set. The view type depends on which of the two is non-null.
 */
class DownloadsListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Subject status codes returned by getSubjectStatus and handed to the subject holder on a
         * full bind; STATUS_UNDEFINED means no API subjects are known yet.
         */
        const val STATUS_UNSPECIFIED = 0
        const val STATUS_NEW = 1
        const val STATUS_REMOVED = 2
        const val STATUS_UPDATED = 3
        const val STATUS_UNDEFINED = 4

        /**
         * Payloads that open or close a row's SwipeLayout; only the chapter branch of the partial
         * bind handles them.
         */
        private const val UPDATE_TO_OPEN = "updateToOpen"
        private const val UPDATE_TO_CLOSE = "updateToClose"

        private const val TYPE_CHAPTER = 1
        private const val TYPE_SUBJECT = 2

        /**
         * Payload strings passed with notifyItemChanged; each one selects a single holder setter
         * in the partial onBindViewHolder instead of a full rebind.
         */
        private const val POPULATE_ICON = "populateIcon"
        private const val POPULATE_AVAILABLE_OFFLINE = "populateAvailableOffline"
        private const val POPULATE_SELECTED_SUBJECTS = "populateSelectedSubjects"
        private const val POPULATE_CURRENTLY_UPDATING = "populateCurrentlyUpdating"
        private const val POPULATE_CURRENTLY_DOWNLOADING = "populateCurrentlyDownloading"
        private const val POPULATE_SIZE_ON_DISK = "populateSizeOnDisk"
        private const val MULTIPLE_DELETE_MARK = "multipleDeleteMark"
        private const val UPDATE_DIFF = "updateDiff"
        private const val UPDATE_AVAILABLE = "updateAvailable"
        private const val UPDATE_NOT_AVAILABLE = "updateNotAvailable"
        private const val UPDATE_IN_PROGRESS = "updateInProgress"
        private const val RESET_ICONS = "resetIcons"
        private const val RESET_STATUS = "resetStatus"
        private const val CURRENTLY_OFFLINE = "currentlyOffline"
        private const val CURRENTLY_ONLINE = "currentlyOnline"
    }

    private var currentlyOnline = true

    /**
     * Tab filter read by populateSubjects, populateChapters and both bind paths.
     */
    private var currentTab: DownloadsActivity.DownloadTabs = DownloadsActivity.DownloadTabs.ALL_CONTENTS

    /**
     * selectedSubjects decides which subjects get chapters added by an update diff and whether a
     * subject shows update progress; dataSubjects and apiSubjects feed both row building and
     * getSubjectStatus.
     */
    private var selectedSubjects = emptyList<Subject>()
    private var dataSubjects = emptyList<Subject>()
    private var apiSubjects = emptyList<Subject>()
    private var chapters = emptyList<Chapter>()
    private var languages = emptyList<PredefinedContentLanguage>()
    private var language: String? = null

    /**
     * Row list in display order; positions passed to notify calls and positions taken from
     * bindingAdapterPosition both index into it.
     */
    private val items = ArrayList<DownloadsType>()

    /**
     * Per-chapter state keyed by chapter id; for availableOffline only the presence of a key is
     * read, so an id mapped to false still counts as offline.
     */
    private var icons = emptyMap<Long, Bitmap?>()
    private var availableOffline = emptyMap<Long, Boolean>()
    /**
     * Per-subject state keyed by subject id, also read by key presence.
     */
    private var availableOfflineSubjects = emptyMap<Long, Boolean>()
    private var availableAnyOfflineSubjects = emptyMap<Long, Boolean>()
    private var currentlyDownloading = emptyMap<Long, DownloadStatus>()
    private var currentlyUpdating = emptyMap<Long, UpdateStatus>()
    private var sizeOnDisk = emptyMap<Long, Long?>()
    private var sizeOnDiskSubject = emptyMap<Long, Long?>()
    /**
     * Chapter ids marked for multi-delete; a row is marked when its chapter id occurs in the list.
     */
    private var multipleDeleteIds = emptyList<Long?>()
    /**
     * Toggling multi-delete re-marks every chapter row; switching it off also refreshes the
     * offline and size indicators of all subject and chapter rows.
     */
    var multipleDeleteMode = false
        set(value) {
            field = value
            notifyChapters(MULTIPLE_DELETE_MARK)
            if (!value) {
                notifySubjects(POPULATE_AVAILABLE_OFFLINE)
                notifySubjects(POPULATE_SIZE_ON_DISK)
                notifyChapters(POPULATE_AVAILABLE_OFFLINE)
                notifyChapters(POPULATE_SIZE_ON_DISK)
            }
        }

    /**
     * Update differences keyed by subject id; a chapter row reads the entry of its parent subject.
     */
    private var updateDiff: Map<Long, ChaptersUpdateDifference> = HashMap()

    /**
     * While true, row clicks and most buttons on both holder types are ignored.
     */
    private var massDownloadInProgress: Boolean = false

    var onSubjectOpenListener: OnItemListener<Long>? = null
    var onSubjectDownloadListener: OnItemListener<Long>? = null
    var onSubjectUpdateListener: OnItemListener<Long>? = null
    var onSubjectDeleteClickListener: OnItemListener<Subject>? = null
    var onSubjectClickListener: OnItemListener<Long>? = null
    var onSubjectLongClickListener: OnItemListener<Long>? = null
    var onDownloadsSubjectEmptyListener: OnItemListener<Boolean>? = null

    var onChapterDeleteListener: OnItemListener<Int>? = null
    var onChapterClickListener: OnItemListener<Int>? = null
    var onChapterLongClickListener: OnItemListener<Int>? = null
    var onChapterUpdateListener: OnItemListener<Chapter>? = null

    /**
     * Update flags keyed by subject id; setUpdateAvailable and setUpdateNotAvailable also clear
     * the in-progress flag.
     */
    private val updateAvailable = HashMap<Long, Boolean>()
    private val updateInProgress = HashMap<Long, Boolean>()

    /**
     * Last mass-download progress per subject id, stored without notifying; it is read on a full
     * subject bind and sent again when a mass download starts.
     */
    private var massDownloaderProgressSubjectMap = emptyMap<Long, MassDownloaderProgress>()

    /**
     * Only subject rows receive the online and offline payloads.
     */
    fun setCurrentlyOnline() {
        currentlyOnline = true
        notifySubjects(CURRENTLY_ONLINE)
    }

    fun setCurrentlyOffline() {
        currentlyOnline = false
        notifySubjects(CURRENTLY_OFFLINE)
    }

    /**
     * Works by payload, so it affects the row at position only when that row is a chapter row.
     */
    fun swipeOpen(position: Int) {
        notifyItemChanged(position, UPDATE_TO_OPEN)
    }

    fun swipeClose(position: Int) {
        notifyItemChanged(position, UPDATE_TO_CLOSE)
    }

    /**
     * Rebinds all rows without rebuilding items; the tab filters in populateSubjects and
     * populateChapters apply on their next run.
     */
    fun setTabType(currentTab: DownloadsActivity.DownloadTabs) {
        this.currentTab = currentTab
        notifyDataSetChanged()
    }

    fun setSelectedSubjects(it: List<Subject>) = runLocked(action = {
        selectedSubjects = it.toList()

        notifySubjects(POPULATE_SELECTED_SUBJECTS)
    })

    /**
     * This setter and setApiSubjects only store a copy; the change reaches the rows at the next
     * populateSubjects and reaches the statuses at the next full subject bind.
     */
    fun setDataSubjects(it: List<Subject>) = runLocked(action = {
        dataSubjects = it.toList()
    })

    fun setApiSubjects(it: List<Subject>) = runLocked(action = {
        apiSubjects = it.toList()
    })

    /**
     * Removes chapter rows whose chapter is no longer in the list and inserts rows for new ones
     * under their subject; subject rows are not rebuilt.
     */
    fun setChapters(it: List<Chapter>) = runLocked(action = {
        chapters = it.toList()

        populateChapters()
    })

    /**
     * Rebuilds every row: all rows are removed, subject rows for this language are inserted, then
     * chapter rows are placed after their subjects.
     */
    fun setLanguage(it: String) {
        language = it

        populate()
    }

    /**
     * Stored only; the list reaches subject holders on their next full bind.
     */
    fun setLanguages(it: List<PredefinedContentLanguage>) = runLocked(action = {
        languages = it.toList()
    })

    /**
     * Only chapters whose icon was added, changed or removed are notified. Example: old {1: a, 2:
     * b} and new {2: c, 3: d} give ids 2 and 3 from the first pass and 1 from the second.
     */
    fun setIcons(it: Map<Long, Bitmap?>) = runLocked(action = {
        val iconsNew = it.toMap()

        differentByGeneric(iconsNew, icons).also {
            icons = iconsNew
            notifyChapters(it, POPULATE_ICON)
        }
    })

    /**
     * Same changed-key scheme as setIcons, applied to the offline markers of chapter rows.
     */
    fun setAvailableOffline(it: Map<Long, Boolean>) = runLocked(action = {
        val availableOfflineNew = it.toMap()

        differentByGeneric(availableOfflineNew, availableOffline).also {
            availableOffline = availableOfflineNew
            notifyChapters(it, POPULATE_AVAILABLE_OFFLINE)
        }
    })

    /**
     * Unlike the chapter version, every subject row is notified, without diffing.
     */
    fun setAvailableOfflineSubjects(it: Map<Long, Boolean>) = runLocked(action = {
        availableOfflineSubjects = it.toMap()

        notifySubjects(POPULATE_AVAILABLE_OFFLINE)
    })

    fun setAvailableAnyOfflineSubjects(it: Map<Long, Boolean>) = runLocked(action = {
        val availableAnyOfflineSubjectsNew = it.toMap()

        // The holder reads this flag only on a full bind, so only the subjects whose flag changed
        // are rebound (without a payload).
        differentByGeneric(availableAnyOfflineSubjectsNew, availableAnyOfflineSubjects).also {
            availableAnyOfflineSubjects = availableAnyOfflineSubjectsNew
            it.forEach { subjectId -> notifyItemChanged(findSubjectPositionById(subjectId)) }
        }
    })

    fun setCurrentlyDownloading(it: Map<Long, DownloadStatus>) = runLocked(action = {
        val currentlyDownloadingNew = HashMap(it)

        // store copies so later changes to the passed statuses are detected
        for ((key, status) in currentlyDownloadingNew) {
            val newStatus = DownloadStatus(
                status.total,
                status.current,
                status.progress
            )

            currentlyDownloadingNew[key] = newStatus
        }

        differentByDownloadStatus(currentlyDownloadingNew, currentlyDownloading).also {
            // Rows are notified only for chapter ids whose download fields differ or whose entry
            // appeared or disappeared.
            currentlyDownloading = currentlyDownloadingNew
            notifyChapters(it, POPULATE_CURRENTLY_DOWNLOADING)
        }
    })

    /**
     * Copies each UpdateStatus the same way before comparing; here the comparison goes through
     * UpdateStatus equality in differentByGeneric, not field by field.
     */
    fun setCurrentlyUpdating(it: Map<Long, UpdateStatus>) = runLocked(action = {
        val currentlyUpdatingNew = HashMap(it)

        for ((key, status) in currentlyUpdatingNew) {
            val newStatus = UpdateStatus(
                status.status,
                status.progress
            )

            currentlyUpdatingNew[key] = newStatus
        }

        differentByGeneric(currentlyUpdatingNew, currentlyUpdating).also {
            currentlyUpdating = currentlyUpdatingNew
            notifyChapters(it, POPULATE_CURRENTLY_UPDATING)
        }
    })

    /**
     * Chapter sizes keyed by chapter id; only changed ids are notified.
     */
    fun setSizeOnDisk(it: Map<Long, Long?>) = runLocked(action = {
        val sizeOnDiskNew = it.toMap()

        differentByGeneric(sizeOnDiskNew, sizeOnDisk).also {
            sizeOnDisk = sizeOnDiskNew
            notifyChapters(it, POPULATE_SIZE_ON_DISK)
        }
    })

    /**
     * Diffs by subject id, but the subject holder receives the whole size map on each
     * notification.
     */
    fun setSizeOnDiskSubject(it: Map<Long, Long?>) = runLocked(action = {
        val sizeOnDiskNew = it.toMap()

        differentByGeneric(sizeOnDiskNew, sizeOnDiskSubject).also {
            sizeOnDiskSubject = sizeOnDiskNew
            notifySubjects(it, POPULATE_SIZE_ON_DISK)
        }
    })

    /**
     * Every chapter row is notified, not only the ids whose mark changed.
     */
    fun setMultipleDeleteIds(it: List<Long?>) = runLocked(action = {
        multipleDeleteIds = it.toList()

        notifyChapters(MULTIPLE_DELETE_MARK)
    })

    /**
     * Runs populateChapters first, so rows for chapters to be added exist before the UPDATE_DIFF
     * payload goes to the chapters marked for update or removal.
     */
    fun setUpdateDiff(it: Map<Long, ChaptersUpdateDifference>) = runLocked(action = {
        updateDiff = it.toMutableMap().toMap()

        populateChapters()

        val modifiedChapters = ArrayList<Long>()

        for (diff in it.values) {
            modifiedChapters.addAll(diff.toBeUpdated.map { chapter -> chapter.id })
            modifiedChapters.addAll(diff.toBeRemoved.map { chapter -> chapter.id })
        }

        notifyChapters(modifiedChapters, UPDATE_DIFF)
    })

    /**
     * The DownloadsStatus object itself is the payload; the subject holder matches it by type, not
     * by string.
     */
    fun setStatus(downloadsStatus: DownloadsStatus) {
        notifySubjects(listOf(downloadsStatus.subjectId), downloadsStatus)
    }

    fun resetSubjectStatuses() {
        notifySubjects(RESET_STATUS)
    }

    fun resetSubjectIcons() {
        notifySubjects(RESET_ICONS)
    }

    /**
     * Records the flag for the next full bind and sends a payload so the visible row changes at
     * once.
     */
    fun setUpdateAvailable(subjectId: Long) {
        updateAvailable[subjectId] = true
        updateInProgress[subjectId] = false

        notifySubjects(listOf(subjectId), UPDATE_AVAILABLE)
    }

    fun setUpdateNotAvailable(subjectId: Long) {
        updateAvailable[subjectId] = false
        updateInProgress[subjectId] = false

        notifySubjects(listOf(subjectId), UPDATE_NOT_AVAILABLE)
    }

    /**
     * Leaves updateAvailable as it is; a full bind shows progress only when the subject is also
     * selected.
     */
    fun setUpdateInProgress(subjectId: Long) {
        updateInProgress[subjectId] = true

        notifySubjects(listOf(subjectId), UPDATE_IN_PROGRESS)
    }

    /**
     * When the download stops, every data subject gets a zeroed DownloadsStatus; when it starts,
     * each subject with stored progress gets that progress again. The Any fallback matches no
     * payload branch, so the holder ignores it.
     */
    fun setMassDownloadInProgress(inProgress: Boolean) {
        massDownloadInProgress = inProgress

        if (!inProgress) {
            notifySubjects(dataSubjects.map { it.id }, DownloadsStatus(0L, "", 0, false))
        } else {
            massDownloaderProgressSubjectMap.keys.forEach { id: Long ->
                notifySubjects(
                    listOf(id),
                    massDownloaderProgressSubjectMap[id] ?: Any()
                )
            }
        }
    }

    /**
     * Progress for entities other than Subject is dropped; nothing is stored here, so a later full
     * bind still shows the value from massDownloaderProgressSubjectMap.
     */
    fun setMassDownloadProgress(progress: MassDownloaderProgress) {
        val subject = progress.entity
        if (subject is Subject) {
            notifySubjects(listOf(subject.id), progress)
        }
    }

    fun setMassDownloaderProgressSubjectMap(subjectMap: Map<Long, MassDownloaderProgress>) {
        massDownloaderProgressSubjectMap = subjectMap
    }

    /**
     * Any view type other than TYPE_SUBJECT, including the default 0 from getItemViewType, gets a
     * chapter holder. Event handlers are wired once per holder here, not per bind, so they look up
     * the current row through bindingAdapterPosition.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_SUBJECT) {
            return DownloadsSubjectViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.listview_item_downloads_subject,
                    parent,
                    false
                )
            ).also { viewHolder ->
                initializeEventHandlers(viewHolder)
            }
        }

        return DownloadsChapterViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.listview_item_downloads_chapter,
                parent,
                false
            )
        ).also { viewHolder ->
            initializeEventHandlers(viewHolder)
        }
    }

    /**
     * Full bind that reads every map for the row's id. Positions past the end are ignored, and a
     * holder whose type does not match the row's content is left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position >= items.size) {
            return
        }

        val subject = items.getOrNull(position)?.subject
        val chapter = items.getOrNull(position)?.chapter
        val parentSubject = items.getOrNull(position)?.parentSubject

        if (holder is DownloadsChapterViewHolder && chapter != null) {
            val chapterId = chapter.id

            // Availability is key presence, the delete mark is membership in multipleDeleteIds,
            // and the update diff is looked up by the parent subject's id.
            holder.bind(
                parentSubject,
                chapter,
                position,
                icons[chapterId],
                availableOffline.containsKey(chapterId),
                currentlyUpdating[chapterId],
                currentlyDownloading[chapterId],
                sizeOnDisk[chapterId],
                multipleDeleteMode,
                multipleDeleteIds.indexOf(chapter.id) != -1,
                updateDiff[parentSubject?.id],
                currentTab
            )
        } else
            if (holder is DownloadsSubjectViewHolder && subject != null) {
                // Selection is matched by id, not by object equality.
                val isSelected = selectedSubjects.any { it.id == subject.id }
                val isAvailableOffline = availableOfflineSubjects.containsKey(subject.id)
                val isAnyAvailableOffline = availableAnyOfflineSubjects.containsKey(subject.id)
                // Nullable flags become booleans at the call; update progress is shown only for a
                // selected subject.
                val updateHasAvailable = updateAvailable[subject.id]
                val updateIsInProgress = updateInProgress[subject.id]
                val massDownloadProgress = massDownloaderProgressSubjectMap[subject.id]

                holder.bind(
                    languages,
                    subject,
                    position,
                    isSelected,
                    getSubjectStatus(subject),
                    updateHasAvailable == true,
                    isSelected && updateIsInProgress == true,
                    isAvailableOffline,
                    massDownloadProgress,
                    currentTab,
                    isAnyAvailableOffline,
                    sizeOnDiskSubject
                )
            }
    }

    /**
     * Partial bind. An empty payload list means a full rebind was requested, and super passes it
     * to the two-argument onBindViewHolder.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }

        val subject = items.getOrNull(position)?.subject
        val chapter = items.getOrNull(position)?.chapter
        val parentSubject = items.getOrNull(position)?.parentSubject

        if (holder is DownloadsChapterViewHolder && chapter != null) {
            val chapterId = chapter.id

            // keep only the last occurrence of each payload, in order
            for (payload in payloads.reversed().distinct().reversed()) {
                when {
                    payload == UPDATE_TO_OPEN -> {
                        holder.swipeLayout.open(true, true)
                    }

                    payload == UPDATE_TO_CLOSE -> {
                        holder.swipeLayout.close(false, true)
                    }

                    payload == POPULATE_ICON -> {
                        holder.setIconBitmap(icons[chapterId])
                    }
                    payload == POPULATE_AVAILABLE_OFFLINE -> {
                        holder.setAvailableOffline(availableOffline.containsKey(chapterId))
                    }

                    payload == POPULATE_CURRENTLY_DOWNLOADING -> {
                        val downloadStatus = currentlyDownloading[chapterId]

                        holder.setCurrentlyDownloading(downloadStatus)
                    }

                    payload == POPULATE_CURRENTLY_UPDATING -> {
                        holder.setCurrentlyUpdating(currentlyUpdating[chapterId])
                    }

                    payload == POPULATE_SIZE_ON_DISK -> {
                        holder.setSizeOnDisk(sizeOnDisk[chapterId])
                    }

                    // The holder gets the parent subject's whole diff entry, not one filtered to
                    // this chapter.
                    payload == UPDATE_DIFF -> {

                        holder.setUpdateDiff(updateDiff[parentSubject?.id])

                    }

                    payload == MULTIPLE_DELETE_MARK -> {
                        holder.setMultipleDeleteMark(multipleDeleteMode, multipleDeleteIds.indexOf(chapter.id) != -1)
                    }
                }
            }
        } else if (holder is DownloadsSubjectViewHolder && subject != null) {
            // Computed once before the loop; only the POPULATE_AVAILABLE_OFFLINE branch uses it.
            val subjectOnDeviceAvailable = availableOfflineSubjects.containsKey(subject.id)

            // Same last-occurrence dedupe as the chapter branch: payloads [A, B, A] become [B, A].
            // Object payloads such as DownloadsStatus are compared with equals.
            for (payload in payloads.reversed().distinct().reversed()) {
                when {
                    // Object payloads are matched by type before the string payloads are compared.
                    payload is MassDownloaderProgress -> {
                        holder.setMassDownloaderProgress(payload)
                    }
                    payload is DownloadsStatus -> {
                        holder.setStatus(payload)
                    }
                    payload == POPULATE_SELECTED_SUBJECTS -> {
                        holder.setSelectedSubjects(selectedSubjects)
                    }
                    payload == POPULATE_AVAILABLE_OFFLINE -> {
                        holder.setAvailableOffline(subjectOnDeviceAvailable)
                    }
                    payload == UPDATE_AVAILABLE -> {
                        holder.setUpdateAvailable()
                    }
                    payload == UPDATE_NOT_AVAILABLE -> {
                        holder.setUpdateNotAvailable()
                    }
                    // The holder receives the whole subject size map, not a single value.
                    payload == POPULATE_SIZE_ON_DISK -> {
                        holder.setSizeOnDisk(sizeOnDiskSubject)
                    }
                    payload == UPDATE_IN_PROGRESS -> {
                        holder.setUpdateInProgress()
                    }
                    payload == RESET_STATUS -> {
                        holder.resetStatus()
                    }
                    payload == RESET_ICONS -> {
                        holder.resetIcons()
                    }
                    payload == CURRENTLY_ONLINE -> {
                        holder.setOnline()
                    }
                    payload == CURRENTLY_OFFLINE -> {
                        holder.setOffline()
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * A row with a subject is a subject row even if a chapter is also set; a row with neither, or
     * a position past the end, falls back to the default type, which onCreateViewHolder turns into
     * a chapter holder.
     */
    override fun getItemViewType(position: Int): Int {
        if (position >= items.size) {
            return super.getItemViewType(position)
        }

        return if (items.getOrNull(position)?.subject != null) {
            TYPE_SUBJECT
        } else if (items.getOrNull(position)?.chapter != null) {
            TYPE_CHAPTER
        } else {
            super.getItemViewType(position)
        }
    }

    /**
     * Both holder types run their own cleanup when their view is detached from the window.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)

        if (holder is DownloadsSubjectViewHolder) {
            holder.cleanup()
        } else if (holder is DownloadsChapterViewHolder) {
            holder.cleanup()
        }
    }

    /**
     * Checks run in order and the first match wins. Example: with API subjects {1, 2} and data
     * subjects {2}, subject 1 is STATUS_NEW, subject 3 is STATUS_REMOVED, and subject 2 is
     * STATUS_UPDATED if its remoteUpdatedAt differs from the API copy, else STATUS_UNSPECIFIED.
     */
    private fun getSubjectStatus(subject: Subject): Int {
        if (apiSubjects.isEmpty()) {
            return STATUS_UNDEFINED
        }

        if (!apiSubjects.any { it.id == subject.id }) {
            return STATUS_REMOVED
        }

        if (!dataSubjects.any { it.id == subject.id }) {
            return STATUS_NEW
        }

        if (apiSubjects.firstOrNull { it.id == subject.id }?.remoteUpdatedAt != subject.remoteUpdatedAt) {
            return STATUS_UPDATED
        }

        return STATUS_UNSPECIFIED
    }

    /**
     * Subjects are rebuilt first because populateChapters inserts chapters at the positions right
     * after subject rows.
     */
    private fun populate() {
        populateSubjects()
        populateChapters()
    }

    /**
     * The removal of all rows is notified before clearing, so RecyclerView still sees the old
     * count.
     */
    private fun populateSubjects() {
        notifyItemRangeRemoved(0, items.size)
        items.clear()

        val subjects = ArrayList<Subject>()

        // Data subjects of the current language come first; API subjects of that language are
        // added only if no data subject in any language has the same id, so a stored subject takes
        // precedence over its API copy.
        subjects.addAll(dataSubjects.filter { it.language == language })
        val newPredefinedSubjects = apiSubjects.filter { it.language == language }

        newPredefinedSubjects.filter { predefined: Subject ->
            !dataSubjects.any { it.id == predefined.id } && !subjects.any { it.id == predefined.id }
        }.also {
            subjects.addAll(it)
        }

        // The size check only skips lists of zero or one element; sortBy is stable, so subjects
        // with equal index keep the data-before-API order.
        if (subjects.size > 1) {
            subjects.sortBy { it.index }
        }

        // On tabs other than ALL_CONTENTS, only subjects with some offline content are shown.
        val shownSubjects = subjects.filter {
            currentTab == DownloadsActivity.DownloadTabs.ALL_CONTENTS ||
                    availableAnyOfflineSubjects.containsKey(it.id)
        }

        shownSubjects.map { subject ->
            DownloadsType(subject, null, null)
        }.forEach {
            items.add(it)
        }

        // The listener learns whether the visible subject list is empty before the insertion is
        // notified.
        onDownloadsSubjectEmptyListener?.onItem(shownSubjects.isEmpty())

        notifyItemRangeInserted(0, items.size)
    }

    private fun populateChapters() {
        // Step 1: collect chapter rows whose chapter id is gone from chapters and remove them from
        // the highest index down, so the remaining collected indices stay valid.
        val deleteIndices = ArrayList<Int>()
        for ((index, chapter) in items.withIndex()) {
            if (chapter.chapter != null &&
                !chapters.any { downloadsChapter ->
                    downloadsChapter.id == chapter.chapter?.id
                }
            ) {
                deleteIndices.add(index)
            }
        }

        for (index in deleteIndices.reversed()) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }

        // Step 2: collect insertions as pairs of (position after the subject row, new row) instead
        // of inserting, because items is being iterated.
        val addedChapters = ArrayList<Pair<Int, DownloadsType>>()

        for ((index, subject) in items.withIndex()) {
            // Chapters the diff will add are shown only under selected subjects, and only if no
            // row for that chapter exists yet; they are collected before the subject's regular
            // chapters.
            if (subject.subject != null && selectedSubjects.any { it.id == subject.subject?.id }) {
                updateDiff[subject.subject?.id]?.toBeAdded?.let { toBeAdded ->
                    for (diffChapter in toBeAdded) {
                        if (subject.subject?.id == diffChapter.subjectId) {
                            if (!items.any { it.chapter?.id == diffChapter.id }) {
                                addedChapters.add(
                                    Pair(
                                        index + 1,
                                        DownloadsType(
                                            null,
                                            diffChapter,
                                            subject.subject
                                        )
                                    )
                                )
                            }
                        }
                    }
                }
            }

            // On tabs other than ALL_CONTENTS, only chapters marked offline get rows; the filter
            // is recomputed for each row.
            val visibleChapters = chapters.filter {
                currentTab == DownloadsActivity.DownloadTabs.ALL_CONTENTS ||
                        availableOffline.containsKey(it.id)
            }

            for (chapter in visibleChapters) {
                if (subject.subject?.id == chapter.subjectId) {
                    // Checked against items only, so existing rows stay in place and are not
                    // reordered.
                    if (items.none { it.chapter?.id == chapter.id }) {
                        addedChapters.add(
                            Pair(
                                index + 1,
                                DownloadsType(
                                    null,
                                    chapter,
                                    subject.subject
                                )
                            )
                        )
                    }
                }
            }
        }

        // Step 3: inserting from the last pair back keeps the collected positions valid and keeps
        // pairs with the same position in collected order. Example: (3, a), (3, b), (5, c) inserts
        // c at 5, then b and a at 3, which puts a at 3, b at 4 and c at 7.
        for (added in addedChapters.reversed()) {
            items.add(added.first, added.second)
        }

        // Step 4: each insertion is notified at its final position, looked up by chapter id once
        // all rows are in place.
        for (added in addedChapters) {
            notifyItemInserted(findChapterPositionById(added.second.chapter?.id ?: 0L))
        }
    }

    /**
     * Returns the keys whose value was added, changed or removed, each at most once, since the
     * second pass only sees keys missing from map1. A key that is new in map1 with a null value
     * equals the missing lookup in map2 and is not reported.
     */
    private fun differentByGeneric(map1: Map<Long, Any?>, map2: Map<Long, Any?>): List<Long> {
        val result = ArrayList<Long>()

        for ((key, value) in map1) {
            if (map2[key] != value) {
                result.add(key)
            }
        }

        for (key in map2.keys) {
            if (!map1.containsKey(key)) {
                result.add(key)
            }
        }

        return result
    }

    /**
     * Same two passes as differentByGeneric, but values are compared by total, current and
     * progress instead of by equals.
     */
    private fun differentByDownloadStatus(
        map1: Map<Long, DownloadStatus>,
        map2: Map<Long, DownloadStatus>
    ): List<Long> {
        val result = ArrayList<Long>()

        for ((key, value1) in map1) {
            val value2 = map2[key]

            if (value2 == null ||
                (value1.total != value2.total ||
                        value1.current != value2.current ||
                        value1.progress != value2.progress)
            ) {
                result.add(key)
            }
        }

        for (key in map2.keys) {
            if (!map1.containsKey(key)) {
                result.add(key)
            }
        }

        return result
    }

    /**
     * Both id lookups scan items linearly and return -1 when no row matches.
     */
    private fun findChapterPositionById(id: Long): Int {
        return items.indexOfFirst { it.chapter?.id == id }
    }

    private fun findSubjectPositionById(id: Long): Int {
        return items.indexOfFirst { it.subject?.id == id }
    }

    /**
     * Notifies every subject row currently in items with the given payload.
     */
    private fun notifySubjects(notifyPayload: String) {
        for ((index, downloadsSubject) in items.withIndex()) {
            if (downloadsSubject.subject != null) {
                notifyItemChanged(index, notifyPayload)
            }
        }
    }

    /**
     * The payload may be a String or an object such as DownloadsStatus or MassDownloaderProgress.
     */
    private fun notifySubjects(subjectIds: List<Long>, notifyPayload: Any) {
        for (subjectId in subjectIds) {
            val position = findSubjectPositionById(subjectId)

            notifyItemChanged(position, notifyPayload)
        }
    }

    private fun notifyChapters(notifyPayload: String) {
        for ((index, downloadsChapter) in items.withIndex()) {
            if (downloadsChapter.chapter != null) {
                notifyItemChanged(index, notifyPayload)
            }
        }
    }

    private fun notifyChapters(chapterIds: List<Long>, notifyPayload: String) {
        for (chapterId in chapterIds) {
            val position = findChapterPositionById(chapterId)

            notifyItemChanged(position, notifyPayload)
        }
    }

    /**
     * swiped is a local captured by this holder's listeners, so each holder tracks its own drag:
     * any swipe movement sets it and only a full close clears it, which blocks row click and long
     * click in between.
     */
    private fun initializeEventHandlers(viewHolder: DownloadsSubjectViewHolder) {

        var swiped = false

        // The remove button is checked against neither massDownloadInProgress nor swiped; it
        // passes the Subject, which is null when the holder has no position.
        viewHolder.removeButton.setOnClickListener {
            val position: Int = viewHolder.bindingAdapterPosition
            val subject = items.getOrNull(position)?.subject

            onSubjectDeleteClickListener?.onItem(subject)
        }

        // bindingAdapterPosition is NO_POSITION while the holder is being removed or rebound;
        // getOrNull then yields null and the click is dropped.
        viewHolder.itemView.setOnClickListener {
            if (!massDownloadInProgress && !swiped) {
                val position: Int = viewHolder.bindingAdapterPosition
                val subject = items.getOrNull(position)?.subject
                subject?.let { nonNullableSubject ->
                    onSubjectClickListener?.onItem(nonNullableSubject.id)
                }
            }
        }

        viewHolder.itemView.setOnLongClickListener {
            if (!massDownloadInProgress && !swiped) {
                val position: Int = viewHolder.bindingAdapterPosition
                val subject = items.getOrNull(position)?.subject
                subject?.let { nonNullableSubject ->
                    onSubjectLongClickListener?.onItem(nonNullableSubject.id)
                }
            }
            // Returning true consumes the long press even when it was ignored, so no click follows
            // it.
            true
        }

        // The buttons are blocked only by the mass download, not by swiped.
        viewHolder.openButton.setOnClickListener {
            if (!massDownloadInProgress) {
                val position: Int = viewHolder.bindingAdapterPosition
                val subject = items.getOrNull(position)?.subject
                subject?.let { nonNullableSubject ->
                    onSubjectOpenListener?.onItem(nonNullableSubject.id)
                }
            }
        }

        viewHolder.downloadStartButton.setOnClickListener {
            if (!massDownloadInProgress) {
                val position: Int = viewHolder.bindingAdapterPosition
                val subject = items.getOrNull(position)?.subject

                subject?.let { nonNullableSubject ->
                    onSubjectDownloadListener?.onItem(nonNullableSubject.id)
                }
            }
        }

        viewHolder.updateButton.setOnClickListener {
            if (!massDownloadInProgress) {
                val position: Int = viewHolder.bindingAdapterPosition
                val subject = items.getOrNull(position)?.subject

                subject?.let { nonNullableSubject ->
                    onSubjectUpdateListener?.onItem(nonNullableSubject.id)
                }
            }
        }

        viewHolder.swipeLayout.addSwipeListener(object : SwipeLayout.SwipeListener {
            override fun onStartOpen(layout: SwipeLayout) {

            }

            override fun onOpen(layout: SwipeLayout) {

            }

            override fun onStartClose(layout: SwipeLayout) {

            }

            // onClose clears the flag that onUpdate sets on every movement.
            override fun onClose(layout: SwipeLayout) {
                swiped = false
            }

            override fun onUpdate(layout: SwipeLayout, leftOffset: Int, topOffset: Int) {
                swiped = true
            }

            override fun onHandRelease(layout: SwipeLayout, xvel: Float, yvel: Float) {

            }
        })
    }

    /**
     * Uses the same swiped handling as the subject handlers. Most chapter listeners receive the
     * chapter's index in chapters, found with indexOf and -1 if absent, not its row position in
     * items.
     */
    private fun initializeEventHandlers(viewHolder: DownloadsChapterViewHolder) {

        var swiped = false

        viewHolder.itemView.setOnClickListener {
            if (!massDownloadInProgress && !swiped) {
                val position: Int = viewHolder.bindingAdapterPosition
                val chapter = items.getOrNull(position)?.chapter

                chapter?.let { nonNullableChapter ->

                    val index = chapters.indexOf(nonNullableChapter)

                    // In multi-delete mode a tap is forwarded for deletion only for chapters
                    // available offline; otherwise a tap calls the click listener whether or not
                    // the chapter is offline.
                    if (multipleDeleteMode) {
                        if (availableOffline.containsKey(nonNullableChapter.id)) {
                            onChapterDeleteListener?.onItem(index)
                        }
                    } else
                        if (availableOffline.containsKey(nonNullableChapter.id)) {


                            onChapterClickListener?.onItem(index)

                        } else {
                            onChapterClickListener?.onItem(index)
                        }
                }
            }
        }


        // A long press is forwarded only for chapters available offline.
        viewHolder.itemView.setOnLongClickListener {
            if (!massDownloadInProgress && !swiped) {
                val position: Int = viewHolder.bindingAdapterPosition
                val chapter = items.getOrNull(position)?.chapter

                chapter?.let { nonNullableChapter ->

                    val index = chapters.indexOf(nonNullableChapter)
                    if (availableOffline.containsKey(nonNullableChapter.id)) {
                        onChapterLongClickListener?.onItem(index)
                    }
                }
            }
            true
        }

        viewHolder.openButton.setOnClickListener {
            if (!massDownloadInProgress) {
                val position: Int = viewHolder.bindingAdapterPosition
                val chapter = items.getOrNull(position)?.chapter

                chapter?.let { nonNullableChapter ->
                    val index = chapters.indexOf(nonNullableChapter)
                    onChapterClickListener?.onItem(index)
                }
            }
        }


        viewHolder.removeButton.setOnClickListener {
            if (!massDownloadInProgress) {
                val position: Int = viewHolder.bindingAdapterPosition
                val chapter = items.getOrNull(position)?.chapter

                chapter?.let { nonNullableChapter ->
                    val index = chapters.indexOf(nonNullableChapter)

                    onChapterDeleteListener?.onItem(index)
                }
            }
        }

        // The update listener gets the Chapter object itself instead of an index.
        viewHolder.updateButton.setOnClickListener {
            if (!massDownloadInProgress) {
                val position: Int = viewHolder.bindingAdapterPosition
                val chapter = items.getOrNull(position)?.chapter

                chapter?.let { nonNullableChapter ->
                    onChapterUpdateListener?.onItem(nonNullableChapter)
                }
            }
        }

        // Opens the chapter and closes the swipe panel through the UPDATE_TO_CLOSE payload.
        viewHolder.openBackground.setOnClickListener {
            if (!massDownloadInProgress) {
                val position: Int = viewHolder.bindingAdapterPosition
                val chapter = items.getOrNull(position)?.chapter

                chapter?.let { nonNullableChapter ->
                    val index = chapters.indexOf(nonNullableChapter)
                    onChapterClickListener?.onItem(index)
                }

                swipeClose(position)
            }
        }

        // Unlike openBackground, this leaves the swipe panel open after the delete.
        viewHolder.deleteBackground.setOnClickListener {
            if (!massDownloadInProgress) {
                val position: Int = viewHolder.bindingAdapterPosition
                val chapter = items.getOrNull(position)?.chapter

                chapter?.let { nonNullableChapter ->
                    val index = chapters.indexOf(nonNullableChapter)
                    onChapterDeleteListener?.onItem(index)
                }
            }
        }

        viewHolder.swipeLayout.addSwipeListener(object : SwipeLayout.SwipeListener {
            override fun onStartOpen(layout: SwipeLayout) {

            }

            override fun onOpen(layout: SwipeLayout) {

            }

            override fun onStartClose(layout: SwipeLayout) {

            }

            override fun onClose(layout: SwipeLayout) {
                swiped = false
            }

            override fun onUpdate(layout: SwipeLayout, leftOffset: Int, topOffset: Int) {
                swiped = true
            }

            override fun onHandRelease(layout: SwipeLayout, xvel: Float, yvel: Float) {

            }

        })
    }

}
