/*
 * Binds one chapter row of a downloads list and switches its buttons, status text, progress bar,
 * icon and swipe between states: not offered, downloadable, stored offline, downloading, updating,
 * and pending add, update or removal from a sync difference. bind runs the setters in a fixed
 * order, and later setters overwrite what earlier ones wrote, so the update difference decides the
 * final status text and buttons. The state setters call one another to clear competing states: a
 * non-null download or update status hides the offline buttons and the other progress state. The
 * chapter and subject kept by bind are read by the icon, status and diff code. The three pending
 * flags stop setSizeOnDisk from overwriting a pending-change message.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.christophesmet.android.views.maskableframelayout.MaskableFrameLayout
import com.daimajia.swipe.SwipeLayout

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.tools.Chapters
import de.dortevo.university.mobile.languageapplication.download.Downloader
import de.dortevo.university.mobile.languageapplication.ui.publishable.DownloadStatus
import de.dortevo.university.mobile.languageapplication.ui.publishable.UpdateStatus
import de.dortevo.university.mobile.languageapplication.update.ChapterAction
import de.dortevo.university.mobile.languageapplication.update.ChaptersUpdateDifference

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Holder for one downloads row; the swipe layout and the two swipe backgrounds are public so code
 * outside the holder can reach them.
 */
class DownloadsItemViewHolder(val view: View): RecyclerView.ViewHolder(view) {

    /**
     * Null until the first bind; the helpers read these instead of taking parameters, and fall
     * back to an empty date or index 0 while they are null.
     */
    private var chapter: Chapter? = null
    private var subject: Subject? = null

    val swipeLayout: SwipeLayout = view.findViewById(R.id.swipeLayout)
    val contentUnitDownloadDeleteBackground: ConstraintLayout = view.findViewById(R.id.contentUnitDownloadDeleteBackground)
    val contentUnitDownloadOpenBackground: ConstraintLayout = view.findViewById(R.id.contentUnitDownloadOpenBackground)
    private val contentUnitDownloadBackground: ConstraintLayout = view.findViewById(R.id.contentUnitDownloadBackground)
    private val contentUnitDownloadLayout: LinearLayout = view.findViewById(R.id.contentUnitDownloadLayout)
    private val extraSpacing: View = view.findViewById(R.id.contentUnitDownloadExtraItemSpacing)

    private val icon: ImageView = view.findViewById(R.id.icon)
    private val iconMask: MaskableFrameLayout = view.findViewById(R.id.iconMask)
    private val iconLabel: TextView = view.findViewById(R.id.iconLabel)
    private val multipleDeleteSelected: View = view.findViewById(R.id.multipleDeleteSelected)
    private val multipleDeleteNotSelected: View = view.findViewById(R.id.multipleDeleteNotSelected)

    private val title: TextView = view.findViewById(R.id.title)
    private val status: TextView = view.findViewById(R.id.status)
    private val deleteIcon: ImageButton = view.findViewById(R.id.deleteIcon)
    private val downloadStartButton: ImageButton = view.findViewById(R.id.downloadStartButton)
    private val updateButton: ImageButton = view.findViewById(R.id.updateButton)
    private val removeButton: ImageButton = view.findViewById(R.id.removeButton)
    private val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
    private val cancelButton: ImageButton = view.findViewById(R.id.cancelButton)
    private val openChapter: ImageButton = view.findViewById(R.id.openChapter)

    /**
     * Set only by setUpdateDiff; they gate setSizeOnDisk through markedAsModified so a
     * pending-change message is not replaced by the size text.
     */
    private var toBeAdded: Boolean = false
    private var toBeUpdated: Boolean = false
    private var toBeRemoved: Boolean = false
    private val markedAsModified: Boolean
        get() = toBeAdded || toBeUpdated || toBeRemoved

    /**
     * Clears the pending flags first so that setSizeOnDisk, called earlier in this method, writes
     * status text for this chapter instead of keeping state from the row this recycled holder
     * showed before.
     */
    fun bind(subject: Subject?, chapter: Chapter, position: Int, iconBitmap: Bitmap?, availableOffline: Boolean?, currentlyUpdating: UpdateStatus?, currentlyDownloading: DownloadStatus?, sizeOnDisk: Long?, multipleDeleteMode: Boolean, multipleDeleteMark: Boolean, updateDiff: ChaptersUpdateDifference) {
        this.subject = subject
        this.chapter = chapter
        toBeAdded = false
        toBeUpdated = false
        toBeRemoved = false
        title.text = chapter.title
        setContentDescriptions(chapter)
        setPosition(position)
        setSwipeDirection()
        setIconBitmap(iconBitmap)
        setAvailableOffline(availableOffline)
        setCurrentlyUpdating(currentlyUpdating)
        // When an update runs without a download, setCurrentlyDownloading(null) is skipped,
        // because it would hide the progress bar and cancel button that setCurrentlyUpdating just
        // showed and would replace its status text.
        if (currentlyDownloading != null || currentlyUpdating == null)
            setCurrentlyDownloading(currentlyDownloading)
        setSizeOnDisk(sizeOnDisk)
        // Runs after the offline and progress setters so that selection mode has the final say on
        // the icon and on swiping.
        setMultipleDeleteMark(multipleDeleteMode, multipleDeleteMark, availableOffline)
        // Runs last so a pending add, update or removal replaces any status text and buttons set
        // above.
        setUpdateDiff(updateDiff)
    }

    fun setContentDescriptions(chapter: Chapter) {
        icon.contentDescription = "${view.context.getString(R.string.downloader_icon)} ${chapter.title}"
        iconMask.contentDescription = "${view.context.getString(R.string.downloader_icon)} ${chapter.title}"
        iconLabel.contentDescription = "${view.context.getString(R.string.downloader_icon)} ${chapter.title}"
        deleteIcon.contentDescription = "${view.context.getString(R.string.chapter_download_delete)} ${chapter.title}"
        downloadStartButton.contentDescription = "${view.context.getString(R.string.chapter_download)} ${chapter.title}"
        updateButton.contentDescription = "${view.context.getString(R.string.chapter_update)} ${chapter.title}"
        removeButton.contentDescription = "${view.context.getString(R.string.chapter_remove)} ${chapter.title}"
        cancelButton.contentDescription = "${view.context.getString(R.string.chapter_cancel)} ${chapter.title}"
        openChapter.contentDescription = "${view.context.getString(R.string.downloader_open_chapter)} ${chapter.title}"
    }

    fun setPosition(position: Int) {
        // The extra spacing is shown only above the first row, at position 0.
        extraSpacing.visibility = if (position == 0) View.VISIBLE else View.GONE
    }

    fun setSwipeDirection() {
        // On right-to-left layouts the item is swiped from the other edge
        if (view.context.resources.getBoolean(R.bool.is_right_to_left)) {
            // RTL
            swipeLayout.dragEdgeMap.clear()
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.contentUnitDownloadBackground))
        }
    }

    fun setIconBitmap(iconBitmap: Bitmap?) {
        // Ordinary chapters show their bitmap, and the icon is hidden when there is none;
        // learning-path chapters show a numeric label inside the mask instead.
        if (!Chapters.isChapterLearningPath(chapter)) {
            icon.setImageBitmap(iconBitmap)
            icon.visibility = if (iconBitmap == null) View.GONE else View.VISIBLE
            iconMask.visibility = View.GONE
        } else {
            // A null subject does not match -1 and falls to the else branch with subject index 0,
            // so the label is just the chapter index.
            if (subject?.index == -1) {
                iconLabel.text = "${chapter?.index ?: 0}"
            } else {
                // Example: subject index 2 and chapter index 3 give 10 * 2 + 3, so the label reads
                // 23.
                val iconNumber = (subject?.index ?: 0)
                iconLabel.text = "${((10 * iconNumber) + (chapter?.index ?: 0))}"
            }

            icon.visibility = View.GONE
            // The masked label is shown only when a bitmap was supplied.
            iconMask.visibility = if (iconBitmap != null) View.VISIBLE else View.GONE

        }
    }

    fun setAvailableOffline(availableOffline: Boolean?) {
        // Null means the row offers no offline action, so every action button is hidden and
        // swiping is off; this branch calls no other setter, which lets the progress setters call
        // it without looping back.
        if (availableOffline == null) {
            downloadStartButton.visibility = View.GONE
            updateButton.visibility = View.GONE
            removeButton.visibility = View.GONE
            openChapter.visibility = View.GONE
            swipeLayout.isSwipeEnabled = false
        }
        else {
            // A known offline state ends any shown download or update and clears the size text
            // before the buttons are chosen.
            setCurrentlyDownloading(null)
            setCurrentlyUpdating(null)
            setSizeOnDisk(null)
            downloadStartButton.visibility = if (availableOffline) View.GONE else View.VISIBLE
            updateButton.visibility = View.GONE
            removeButton.visibility = View.GONE
            openChapter.visibility = if (availableOffline) View.VISIBLE else View.GONE
            // Only chapters stored offline can be swiped to reveal the delete and open
            // backgrounds.
            swipeLayout.isSwipeEnabled = availableOffline
        }
    }

    fun setCurrentlyDownloading(downloadStatus: DownloadStatus?) {
        if (downloadStatus == null) {
            progressBar.visibility = View.GONE
            cancelButton.visibility = View.GONE
            status.text = String.format(view.context.getString(R.string.downloader_message_item_available_offline), dateToString(chapter?.remoteUpdatedAt))
        } else {
            // Passing null to the other setters hides their buttons and disables swiping without
            // recursing back here.
            setAvailableOffline(null)
            setCurrentlyUpdating(null)
            setSizeOnDisk(null)
            downloadStartButton.visibility = View.GONE
            updateButton.visibility = View.GONE
            removeButton.visibility = View.GONE
            openChapter.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            cancelButton.visibility = View.VISIBLE
            // The progress value is compared against the downloader's special status values;
            // anything else is treated as a progress figure.
            if (downloadStatus.progress == Downloader.STATUS_INITIALIZING) {
                // Initializing
                status.text = view.context.getString(R.string.downloader_message_initializing)
                progressBar.isIndeterminate = true
            } else if (downloadStatus.progress == Downloader.STATUS_COMPLETE) { // Success
                // In the complete, fail and cancel branches the status text stays as
                // setCurrentlyUpdating(null) left it, which is empty.
                progressBar.isIndeterminate = false
                progressBar.progress = 100
            } else if (downloadStatus.progress == Downloader.STATUS_FAIL) {
                progressBar.isIndeterminate = true
            } else if (downloadStatus.progress == Downloader.STATUS_CANCEL) {
                progressBar.isIndeterminate = true
            } else {
                // Progress
                status.text = String.format(view.context.getString(R.string.downloader_message_progress_short), downloadStatus.progress)
                progressBar.isIndeterminate = false
                // Example: a progress of 42.7 is shown as 42 on the bar.
                progressBar.progress = downloadStatus.progress.toInt()
            }
        }
    }

    fun setCurrentlyUpdating(updateStatus: UpdateStatus?) {
        if (updateStatus == null) {
            progressBar.visibility = View.GONE
            cancelButton.visibility = View.GONE
            status.text = ""
        } else {
            setAvailableOffline(null)
            // setCurrentlyDownloading(null) writes the available-offline text, but
            // setSizeOnDisk(null) then empties it unless a pending change is marked, and the
            // branches below set their own text.
            setCurrentlyDownloading(null)
            setSizeOnDisk(null)
            downloadStartButton.visibility = View.GONE
            updateButton.visibility = View.GONE
            removeButton.visibility = View.GONE
            openChapter.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            cancelButton.visibility = View.VISIBLE
            if (updateStatus.status == ChapterAction.STATUS_IDLE) {
                // Initializing
                status.text = view.context.getString(R.string.downloader_message_initializing)
                progressBar.isIndeterminate = true
            } else if (updateStatus.status == ChapterAction.STATUS_IN_PROGRESS) {
                status.text = view.context.getString(R.string.downloader_message_updating)
                // A progress of -1 means no figure is known yet, so the bar spins instead of
                // showing a value.
                if (updateStatus.progress == -1.0f) {
                    progressBar.isIndeterminate = true
                } else {
                    progressBar.isIndeterminate = false
                    progressBar.progress = updateStatus.progress.toInt()
                }
            } else if (updateStatus.status == ChapterAction.STATUS_COMPLETE) { // Success
                status.text = view.context.getString(R.string.downloader_message_updated)
                // Finished, cancelled and failed updates keep only the message; the progress bar
                // and cancel button go away.
                progressBar.visibility = View.GONE
                cancelButton.visibility = View.GONE
            } else if (updateStatus.status == ChapterAction.STATUS_TO_CANCEL) { // Cancel
                status.text = view.context.getString(R.string.downloader_message_canceled)
                progressBar.visibility = View.GONE
                cancelButton.visibility = View.GONE
            } else if (updateStatus.status == ChapterAction.STATUS_CANCELED) { // Cancel
                status.text = view.context.getString(R.string.downloader_message_canceled)
                progressBar.visibility = View.GONE
                cancelButton.visibility = View.GONE
            } else if (updateStatus.status == ChapterAction.STATUS_ERROR) { // Failed
                status.text = view.context.getString(R.string.downloader_message_failed)
                progressBar.visibility = View.GONE
                cancelButton.visibility = View.GONE
            }
        }
    }

    fun setSizeOnDisk(sizeOnDisk: Long?) {
        // Skipped while the row is marked for adding, updating or removal, so the pending message
        // set by setUpdateDiff stays.
        if (!markedAsModified) {
            if (sizeOnDisk == null) {
                status.text = ""
            } else {
                // With a size known, the text names the remote update date, or a generic message
                // when that date is missing.
                if (chapter?.remoteUpdatedAt != null)
                    status.text = String.format(view.context.getString(R.string.downloader_message_item_available_offline), dateToString(chapter?.remoteUpdatedAt))
                else
                    status.text = view.context.getString(R.string.downloader_message_item_available_offline_undefined)
            }
        }
    }

    fun setMultipleDeleteMark(multipleDeleteMode: Boolean, multipleDeleteMark: Boolean, availableOffline: Boolean?) {
        // A selected row turns its background to the selection colour and swaps the icon for the
        // selected marker; INVISIBLE keeps the icon's space so the row layout does not shift.
        if (multipleDeleteMark) {
            contentUnitDownloadLayout.setBackgroundColor(ContextCompat.getColor(view.context, R.color.ak_list_item_selected_background))
            icon.visibility = View.INVISIBLE
            iconMask.visibility = View.INVISIBLE
            multipleDeleteSelected.visibility = View.VISIBLE
            multipleDeleteNotSelected.visibility = View.GONE
            swipeLayout.isSwipeEnabled = false
        } else {
            contentUnitDownloadLayout.setBackgroundColor(ContextCompat.getColor(view.context, R.color.ak_white))
            multipleDeleteSelected.visibility = View.GONE
            multipleDeleteNotSelected.visibility = View.GONE
            // Rows not stored offline keep the icon visibility chosen by setIconBitmap, since only
            // offline chapters take part in multiple delete.
            if (availableOffline == true) {
                if (multipleDeleteMode) {
                    icon.visibility = View.INVISIBLE
                    iconMask.visibility = View.INVISIBLE
                    multipleDeleteSelected.visibility = View.GONE
                    multipleDeleteNotSelected.visibility = View.VISIBLE
                    swipeLayout.isSwipeEnabled = false
                } else {
                    // Outside selection mode the offline row shows the plain icon for ordinary
                    // chapters and the masked label for learning paths.
                    if (chapter != null && !Chapters.isChapterLearningPath(chapter)) {
                        icon.visibility = View.VISIBLE
                        iconMask.visibility = View.GONE
                    } else {
                        icon.visibility = View.GONE
                        iconMask.visibility = View.VISIBLE
                    }
                    multipleDeleteSelected.visibility = View.GONE
                    multipleDeleteNotSelected.visibility = View.GONE
                }
            }
        }
    }

    fun setUpdateDiff(updateDiff: ChaptersUpdateDifference) {
        // The difference lists are checked in order added, updated, removed, and the first match
        // wins, so a chapter in several lists is treated as added before updated.
        toBeAdded = false
        toBeUpdated = false
        toBeRemoved = false
        // Chapters are matched by id; if no chapter is bound, only entries whose id is null would
        // match.
        for (chapterToBeAdded in updateDiff.toBeAdded)
            if (chapterToBeAdded.id == chapter?.id) {
                setToBeAdded(chapterToBeAdded)
                toBeAdded = true
                return
            }
        // The incoming chapter from the difference is passed on, so its newer title and date are
        // shown instead of the stored ones.
        for (chapterToBeUpdated in updateDiff.toBeUpdated)
            if (chapterToBeUpdated.id == chapter?.id) {
                setToBeUpdated(chapterToBeUpdated)
                toBeUpdated = true
                return
            }
        // A removal match only sets the flag here; the buttons and text are switched after the
        // loop.
        for (chapterToBeRemoved in updateDiff.toBeRemoved)
            if (chapterToBeRemoved.id == chapter?.id) {
                toBeRemoved = true
                break
            }
        if (toBeRemoved) {
            setToBeRemoved()
        }
    }

    /**
     * Newly added chapters use the update button, because applying the difference is what brings
     * them in.
     */
    private fun setToBeAdded(chapter: Chapter) {
        status.text = String.format(view.context.getString(R.string.downloader_message_item_freshly_added), dateToString(chapter.remoteUpdatedAt))
        downloadStartButton.visibility = View.GONE
        updateButton.visibility = View.VISIBLE
        removeButton.visibility = View.GONE
        openChapter.visibility = View.GONE
    }

    private fun setToBeUpdated(chapter: Chapter) {
        // The title is replaced by the incoming chapter's title so the row previews the update.
        title.text = chapter.title
        status.text = String.format(view.context.getString(R.string.downloader_message_item_update_available), dateToString(chapter.remoteUpdatedAt))
        downloadStartButton.visibility = View.GONE
        updateButton.visibility = View.VISIBLE
        removeButton.visibility = View.GONE
        openChapter.visibility = View.GONE
    }

    /**
     * Only the remove button stays visible, and no date is shown because the chapter is leaving.
     */
    private fun setToBeRemoved() {
        status.text = view.context.getString(R.string.downloader_message_item_pending_removal)
        downloadStartButton.visibility = View.GONE
        updateButton.visibility = View.GONE
        removeButton.visibility = View.VISIBLE
        openChapter.visibility = View.GONE
    }

    private fun dateToString(date: Date?): String {
        return if (date != null) {
            // A fresh formatter is built on every call and set to UTC, so the same instant shows
            // the same day on any device, in day-month-year order; a null date yields an empty
            // string.
            val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            sdf.format(date)
        } else { "" }
    }

}
