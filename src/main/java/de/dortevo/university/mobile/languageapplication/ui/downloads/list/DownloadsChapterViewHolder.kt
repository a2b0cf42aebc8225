/*
 * Renders one chapter row of the downloads list and keeps that row's state in fields, so the
 * adapter can change one piece at a time without rebinding the whole row. bind stores every value,
 * then setUpdateDiff marks the chapter as pending add, update or removal, and finally updateUi
 * lays out the row. The setters store one value and re-run updateUi, except setSizeOnDisk, which
 * only rewrites the status line. updateUi picks one branch in priority order: multiple-delete
 * mode, a running update, a running download, then the idle buttons, which depend on the current
 * tab.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads.list

import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.api.Statistics
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.tools.Chapters
import de.dortevo.university.mobile.languageapplication.download.Downloader
import de.dortevo.university.mobile.languageapplication.ui.downloads.DownloadsActivity.DownloadTabs
import de.dortevo.university.mobile.languageapplication.ui.publishable.DownloadStatus
import de.dortevo.university.mobile.languageapplication.ui.publishable.UpdateStatus
import de.dortevo.university.mobile.languageapplication.ui.util.dateToString
import de.dortevo.university.mobile.languageapplication.ui.util.formatFileSize
import de.dortevo.university.mobile.languageapplication.update.ChapterAction
import de.dortevo.university.mobile.languageapplication.update.ChaptersUpdateDifference

class DownloadsChapterViewHolder(
    val view: View
) : RecyclerView.ViewHolder(view) {

    /**
     * Unlike the other views, these are public, so code outside the holder can reach them.
     */
    val swipeLayout: SwipeLayout = view.findViewById(R.id.swipeLayout)
    val openButton: ImageButton = view.findViewById(R.id.openButton)
    val removeButton: ImageButton = view.findViewById(R.id.removeButton)
    val updateButton: Button = view.findViewById(R.id.updateButton)
    val openBackground: ConstraintLayout = view.findViewById(R.id.openBackground)
    val deleteBackground: ConstraintLayout = view.findViewById(R.id.deleteBackground)
    /**
     * Nullable; only an explicit true turns the mode or the mark on, and null behaves like false.
     */
    private var multipleDeleteMode: Boolean? = false
    private var multipleDeleteMark: Boolean? = false
    private val cancelButton: ImageButton = view.findViewById(R.id.cancelButton)
    private val background: ConstraintLayout = view.findViewById(R.id.background)
    private val layout: LinearLayout = view.findViewById(R.id.layout)
    private val deleteIcon: ImageButton = view.findViewById(R.id.deleteIcon)
    private val downloadStartButton: ImageButton = view.findViewById(R.id.downloadStartButton)
    private val iconImage: ImageView = view.findViewById(R.id.iconImage)
    private val iconImageMask: FrameLayout = view.findViewById(R.id.iconImageMask)
    private val iconLabel: TextView = view.findViewById(R.id.iconLabel)
    private val iconLabelMask: FrameLayout = view.findViewById(R.id.iconLabelMask)
    private val multipleDeleteNotSelected: View = view.findViewById(R.id.multipleDeleteNotSelected)
    private val multipleDeleteSelected: View = view.findViewById(R.id.multipleDeleteSelected)
    private val progressBar: ProgressBar = view.findViewById(R.id.progressBar)
    private val status: TextView = view.findViewById(R.id.status)
    private val title: TextView = view.findViewById(R.id.title)

    /**
     * Chooses the buttons shown when the row is idle, and whether the status line shows the size
     * on disk.
     */
    private var currentTab : DownloadTabs? = null
    private var updateDiff: ChaptersUpdateDifference? = null

    /**
     * Only setUpdateDiff sets these. Together they drive markedAsModified.
     */
    private var toBeAdded = false
    private var toBeRemoved = false
    private var toBeUpdated = false

    private var iconBitmap: Bitmap? = null
    private var subject: Subject? = null
    private var chapter: Chapter? = null
    private var availableOffline: Boolean? = null
    private var currentlyUpdating: UpdateStatus? = null
    private var currentlyDownloading: DownloadStatus? = null
    private var sizeOnDisk: Long? = null

    /**
     * When true, the status line keeps the message written by setUpdateDiff, and the update button
     * replaces the open, download and remove buttons.
     */
    private val markedAsModified: Boolean
        get() = (toBeAdded || toBeUpdated || toBeRemoved)

    /**
     * The chapter must be stored before setUpdateDiff runs, because that method matches diff
     * entries against this.chapter by id. The diff is applied without rendering, so updateUi runs
     * only once, after the icon masks are reset.
     */
    fun bind(
        subject: Subject?,
        chapter: Chapter?,
        position: Int,
        iconBitmap: Bitmap?,
        availableOffline: Boolean?,
        currentlyUpdating: UpdateStatus?,
        currentlyDownloading: DownloadStatus?,
        sizeOnDisk: Long?,
        multipleDeleteMode: Boolean?,
        multipleDeleteMark: Boolean?,
        updateDiff: ChaptersUpdateDifference?,
        currentTab: DownloadTabs?) {

        this.subject = subject
        this.chapter = chapter
        this.currentTab = currentTab

        // setToBeUpdated can overwrite this title with the title of the matching diff chapter.
        title.text = chapter?.title
        setContentDescriptions(chapter)
        setPosition(position)
        setSwipeDirection()

        this.iconBitmap = iconBitmap
        this.availableOffline = availableOffline
        this.currentlyUpdating = currentlyUpdating
        this.currentlyDownloading = currentlyDownloading
        this.sizeOnDisk = sizeOnDisk
        this.multipleDeleteMode = multipleDeleteMode
        this.multipleDeleteMark = multipleDeleteMark
        this.setUpdateDiff(updateDiff, false)

        // Hiding both masks makes updateUi rebuild the icon through updateIconBitmapUi, so a
        // recycled row never keeps the previous chapter's icon.
        iconImageMask.visibility = View.GONE
        iconLabelMask.visibility = View.GONE

        updateUi()
    }

    /**
     * Hides the masks so the next updateUi draws the new bitmap instead of keeping the current
     * icon.
     */
    fun setIconBitmap(iconBitmap: Bitmap?) {
        this.iconBitmap = iconBitmap
        iconImageMask.visibility = View.GONE
        iconLabelMask.visibility = View.GONE
        updateUi()
    }

    fun setAvailableOffline(availableOffline: Boolean?) {
        this.availableOffline = availableOffline
        updateUi()
    }

    fun setCurrentlyDownloading(currentlyDownloading: DownloadStatus?) {
        this.currentlyDownloading = currentlyDownloading
        updateUi()
    }

    fun setCurrentlyUpdating(currentlyUpdating: UpdateStatus?) {
        this.currentlyUpdating = currentlyUpdating
        updateUi()
    }

    /**
     * updateUi calls this without causing a loop, because it never calls updateUi back. It leaves
     * the status alone while the row is marked, so the diff message is not overwritten. On the
     * Downloads tab a null size is formatted as 0. On other tabs the empty text hides the status
     * line.
     */
    fun setSizeOnDisk(sizeOnDisk: Long?) {
        this.sizeOnDisk = sizeOnDisk
        if (!markedAsModified) {
            if (currentTab == DownloadTabs.DOWNLOADS) {
                setStatus((sizeOnDisk ?: 0L).formatFileSize())
            } else {
                setStatus("")
            }
        }
    }

    fun setMultipleDeleteMark(multipleDeleteMode: Boolean?, multipleDeleteMark: Boolean?) {
        this.multipleDeleteMode = multipleDeleteMode
        this.multipleDeleteMark = multipleDeleteMark
        updateUi()
    }

    /**
     * Clears all three flags, then scans each diff list for an entry with this chapter's id. A
     * null diff or a null chapter leaves every flag false. Removal is checked last, so if the same
     * id appears in several lists, several flags are set and the removal message and red icon win.
     * For example, an id found in toBeAdded and toBeRemoved ends with both flags true, showing the
     * pending-removal status.
     */
    fun setUpdateDiff(updateDiff: ChaptersUpdateDifference?, updateUi: Boolean = true) {
        this.updateDiff = updateDiff

        toBeAdded = false
        toBeUpdated = false
        toBeRemoved = false

        updateDiff?.toBeAdded?.forEach {
            if (chapter != null && it.id == chapter?.id) {
                setToBeAdded(it)
                toBeAdded = true
            }
        }

        updateDiff?.toBeUpdated?.forEach {
            if (chapter != null && it.id == chapter?.id) {
                setToBeUpdated(it)
                toBeUpdated = true
            }
        }

        updateDiff?.toBeRemoved?.forEach {
            if (chapter != null && it.id == chapter?.id) {
                setToBeRemoved()
                toBeRemoved = true
            }
        }

        if (updateUi) {
            updateUi()
        }
    }

    /**
     * Puts the entry's remote update date into the freshly-added message and gives the update
     * button the dark green icon.
     */
    private fun setToBeAdded(chapter: Chapter) {
        var s = view.context.getString(R.string.downloader_message_item_freshly_added)
        s = String.format(s, dateToString(chapter.remoteUpdatedAt))
        setStatus(s)

        updateButton.setCompoundDrawablesWithIntrinsicBounds(
            ResourcesCompat.getDrawable(view.context.resources, R.drawable.ic_update_dark_green_24dp, view.context.theme),
            null, null, null)
    }

    /**
     * Uses the diff chapter, not the bound one, for both the title and the date.
     */
    private fun setToBeUpdated(chapter: Chapter) {
        title.text = chapter.title

        var s = view.context.getString(R.string.downloader_message_item_update_available)
        s = String.format(s, dateToString(chapter.remoteUpdatedAt))
        setStatus(s)

        updateButton.setCompoundDrawablesWithIntrinsicBounds(
            ResourcesCompat.getDrawable(view.context.resources, R.drawable.ic_update_bright_yellow_24dp, view.context.theme),
            null, null, null)
    }

    /**
     * Pending removal has no date, so the string is used as it is, with the red icon.
     */
    private fun setToBeRemoved() {
        var s = view.context.getString(R.string.downloader_message_item_pending_removal)
        setStatus(s)

        updateButton.setCompoundDrawablesWithIntrinsicBounds(
            ResourcesCompat.getDrawable(view.context.resources, R.drawable.ic_update_error_red_24dp, view.context.theme),
            null, null, null)
    }

    /**
     * Any empty text hides the status line completely instead of leaving a blank gap.
     */
    private fun setStatus(text: String) {
        status.text = text
        status.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Each description is a label, a space, then the chapter title. With a null chapter, only the
     * label and the trailing space remain.
     */
    private fun setContentDescriptions(chapter: Chapter?) {
        val title = chapter?.title ?: ""
        iconImageMask.contentDescription = view.context.getString(R.string.downloader_icon) + " " + title
        iconImage.contentDescription = view.context.getString(R.string.downloader_icon) + " " + title
        iconLabelMask.contentDescription = view.context.getString(R.string.downloader_icon) + " " + title
        iconLabel.contentDescription = view.context.getString(R.string.downloader_icon) + " " + title
        deleteIcon.contentDescription = view.context.getString(R.string.chapter_download_delete) + " " + title
        downloadStartButton.contentDescription = view.context.getString(R.string.download) + " " + title
        updateButton.contentDescription = view.context.getString(R.string.chapter_update) + " " + title
        removeButton.contentDescription = view.context.getString(R.string.chapter_remove) + " " + title
        cancelButton.contentDescription = view.context.getString(R.string.chapter_cancel) + " " + title
        openButton.contentDescription = view.context.getString(R.string.downloader_open_chapter) + " " + title
    }

    /**
     * For right-to-left layouts, the default drag edges are replaced by one left edge that reveals
     * the background view. Otherwise the layout's own drag setup is left as it is.
     */
    private fun setSwipeDirection() {
        if (view.context.resources.getBoolean(R.bool.is_right_to_left)) {
            swipeLayout.dragEdgeMap.clear()
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.background))
        }
    }

    /**
     * The four action buttons are hidden first, so each branch below only turns on the ones it
     * needs.
     */
    private fun updateUi() {
        downloadStartButton.visibility = View.GONE
        updateButton.visibility = View.GONE
        removeButton.visibility = View.GONE
        openButton.visibility = View.GONE

        val multipleDeleteMode = this.multipleDeleteMode == true
        // Multiple-delete styling applies only to rows stored offline. Other rows fall through to
        // the normal rendering even while the mode is on.
        if (multipleDeleteMode && availableOffline == true) {
            iconImageMask.visibility = View.GONE
            iconLabelMask.visibility = View.GONE
            progressBar.visibility = View.GONE
            cancelButton.visibility = View.GONE
            // Refreshes the size on the status line, because the rows to delete are shown with
            // their size.
            setSizeOnDisk(sizeOnDisk)

            if (multipleDeleteMark == true) {
                layout.setBackgroundColor(ContextCompat.getColor(view.context, R.color.ak_lighten_blue_color))
                multipleDeleteSelected.visibility = View.VISIBLE
                multipleDeleteNotSelected.visibility = View.GONE
            } else {
                layout.setBackgroundColor(ContextCompat.getColor(view.context, R.color.ak_gray_50_100))
                multipleDeleteSelected.visibility = View.GONE
                multipleDeleteNotSelected.visibility = View.VISIBLE
            }

            // Swiping is turned off so row gestures do not compete with selection.
            swipeLayout.setSwipeEnabled(false)

        } else {
            layout.setBackgroundColor(ContextCompat.getColor(view.context, R.color.ak_gray_50_100))
            multipleDeleteSelected.visibility = View.GONE
            multipleDeleteNotSelected.visibility = View.GONE

            // The icon is rebuilt only when neither mask is visible. bind and setIconBitmap hide
            // both masks to force a rebuild, and a chapter with no icon keeps both hidden, so it
            // is retried on every call.
            if (iconImageMask.visibility != View.VISIBLE && iconLabelMask.visibility != View.VISIBLE) {
                updateIconBitmapUi()
            }

            // A running update takes precedence over any download status.
            if (currentlyUpdating != null) {
                progressBar.visibility = View.VISIBLE
                cancelButton.visibility = View.VISIBLE

                var s = ""
                when (currentlyUpdating?.status) {
                    ChapterAction.STATUS_IDLE -> {
                        s = view.context.getString(R.string.downloader_message_initializing)
                        setStatus(s)

                        progressBar.isIndeterminate = true
                    }
                    ChapterAction.STATUS_IN_PROGRESS -> {
                        s = view.context.getString(R.string.downloader_message_updating)
                        setStatus(s)

                        // A progress of -1 means the amount is unknown. Any other float is cut to
                        // an int for the bar, so 57.9 shows as 57.
                        if (currentlyUpdating?.progress == -1F) {
                            progressBar.isIndeterminate = true
                        } else {
                            progressBar.isIndeterminate = false
                            progressBar.progress = currentlyUpdating?.progress?.toInt() ?: 0
                        }
                    }
                    // Finished, cancelled and failed updates hide the bar and the cancel button
                    // and leave only the message. STATUS_TO_CANCEL shows the cancelled text right
                    // away.
                    ChapterAction.STATUS_COMPLETE -> {
                        s = view.context.getString(R.string.downloader_message_updated)
                        setStatus(s)

                        progressBar.visibility = View.GONE
                        cancelButton.visibility = View.GONE
                    }
                    ChapterAction.STATUS_TO_CANCEL -> {
                        s = view.context.getString(R.string.downloader_message_canceled)
                        setStatus(s)

                        progressBar.visibility = View.GONE
                        cancelButton.visibility = View.GONE
                    }
                    ChapterAction.STATUS_CANCELED -> {
                        s = view.context.getString(R.string.downloader_message_canceled)
                        setStatus(s)

                        progressBar.visibility = View.GONE
                        cancelButton.visibility = View.GONE
                    }
                    ChapterAction.STATUS_ERROR -> {
                        s = view.context.getString(R.string.downloader_message_failed)
                        setStatus(s)

                        progressBar.visibility = View.GONE
                        cancelButton.visibility = View.GONE
                    }
                }

            } else {
                // Reset before the download check, which shows them again while a download runs.
                progressBar.visibility = View.GONE
                cancelButton.visibility = View.GONE

                if (currentlyDownloading != null) {
                    progressBar.visibility = View.VISIBLE
                    cancelButton.visibility = View.VISIBLE

                    var s = ""
                    // zero and negative progress values are status markers, not percentages
                    when (currentlyDownloading?.progress) {
                        Downloader.STATUS_INITIALIZING -> {
                            s = view.context.getString(R.string.downloader_message_initializing)
                            setStatus(s)

                            progressBar.isIndeterminate = true
                        }
                        // Completion fills the bar to 100 but keeps whatever status text was
                        // already shown. Fail and cancel likewise only switch the bar to
                        // indeterminate.
                        Downloader.STATUS_COMPLETE -> {
                            progressBar.isIndeterminate = false
                            progressBar.progress = 100
                        }
                        Downloader.STATUS_FAIL -> {
                            progressBar.isIndeterminate = true
                        }
                        Downloader.STATUS_CANCEL -> {
                            progressBar.isIndeterminate = true
                        }
                        else -> {
                            // The format string receives the progress and the latest speed in
                            // megabytes per second. A missing speed sample is passed as 0. For
                            // example, a progress of 42.5 fills the string with 42.5 and sets the
                            // bar to 42.
                            s = view.context.getString(R.string.downloader_message_progress_short)
                            s = String.format(s,
                                currentlyDownloading?.progress ?: 0f,
                                Statistics.latestInMegabytesPerSecondValue?.speed ?: 0f)
                            setStatus(s)

                            progressBar.isIndeterminate = false
                            progressBar.progress = currentlyDownloading?.progress?.toInt() ?: 0
                        }
                    }

                } else {
                    progressBar.visibility = View.GONE
                    cancelButton.visibility = View.GONE

                    // A marked row shows only the update button, and only on the All contents tab.
                    // On the Downloads tab it shows no action button.
                    if (markedAsModified) {
                        updateButton.visibility = if (currentTab == DownloadTabs.ALL_CONTENTS) View.VISIBLE else View.GONE
                    } else {
                        // A null availableOffline shows neither download nor open or remove, and
                        // turns swiping off.
                        downloadStartButton.visibility = if (availableOffline == false) View.VISIBLE else View.GONE
                        removeButton.visibility = if (availableOffline == true && currentTab == DownloadTabs.DOWNLOADS) View.VISIBLE else View.GONE
                        openButton.visibility = if (availableOffline == true && currentTab == DownloadTabs.ALL_CONTENTS) View.VISIBLE else View.GONE
                        swipeLayout.setSwipeEnabled(availableOffline == true)

                        setSizeOnDisk(sizeOnDisk)
                    }
                }
            }
        }
    }

    /**
     * Chooses one of three icons: the refresh-skills image, a numeric label for learning-path
     * chapters, or the chapter's bitmap.
     */
    private fun updateIconBitmapUi() {
        val chapterRefreshSkill = Chapters.isChapterRefreshSkill(chapter)
        if (chapterRefreshSkill) {
            iconImage.setImageResource(R.drawable.ic_refresh_skills)
            iconImageMask.visibility = View.VISIBLE
            iconLabelMask.visibility = View.GONE
        } else {
            val isLearningPath = Chapters.isChapterLearningPath(chapter)
            if (isLearningPath) {
                // A subject index of -1 shows the chapter index alone. Otherwise the label is
                // subject index times 10 plus chapter index, so subject 2, chapter 3 shows 23. A
                // null index counts as 0.
                if (subject?.index == -1) {
                    iconLabel.text = view.context.getString(R.string.formatted_int, chapter?.index ?: 0)
                } else {
                    iconLabel.text = view.context.getString(R.string.formatted_int, (subject?.index ?: 0) * 10 + (chapter?.index ?: 0))
                }
                iconImageMask.visibility = View.GONE
                iconLabelMask.visibility = View.VISIBLE
            } else {
                // Without a bitmap, the image mask stays hidden rather than showing an empty
                // frame.
                iconImage.setImageBitmap(iconBitmap)
                iconImageMask.visibility = if (iconBitmap != null) View.VISIBLE else View.GONE
                iconLabelMask.visibility = View.GONE
            }
        }
    }

    private fun setPosition(position: Int) {
    }

    fun cleanup() {
    }
}
