/*
 * A RecyclerView row for one subject in the downloads list, showing its title, a state icon, a
 * status line and a set of action buttons. bind stores the row's state in fields and then rebuilds
 * the row; the later setters change one aspect at a time and reuse those stored fields. Most
 * button changes first hide every button with resetIcons, then show the few that apply, then call
 * normalizeButtonsContainer so the container is shown only when a child is. The status line can be
 * cleared after a delay by an Rx timer, which bind, setStatus and cleanup each cancel.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads.list

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.swipe.SwipeLayout

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.api.Statistics
import de.dortevo.university.mobile.languageapplication.data.entity.PredefinedContentLanguage
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.download.MassDownloader
import de.dortevo.university.mobile.languageapplication.download.MassDownloaderProgress
import de.dortevo.university.mobile.languageapplication.ui.downloads.DownloadsActivity
import de.dortevo.university.mobile.languageapplication.ui.util.formatFileSize

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.disposables.Disposable

import java.util.concurrent.TimeUnit

/**
 * The swipe layout, backgrounds and buttons are public so code outside the holder can reach them;
 * the rest are private and changed only through the methods below.
 */
class DownloadsSubjectViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    // layouts
    val swipeLayout: SwipeLayout = view.findViewById(R.id.swipeLayout)
    private val buttonsContainer: ConstraintLayout = view.findViewById<ConstraintLayout>(R.id.buttonsContainer)
    private val background: ConstraintLayout = view.findViewById<ConstraintLayout>(R.id.background)
    val checkForUpdatesBackground: ConstraintLayout = view.findViewById<ConstraintLayout>(R.id.checkForUpdatesBackground)
    val downloadBackground: ConstraintLayout = view.findViewById<ConstraintLayout>(R.id.downloadBackground)
    val selectBackground: ConstraintLayout = view.findViewById<ConstraintLayout>(R.id.selectBackground)
    private val layout: LinearLayout = view.findViewById<LinearLayout>(R.id.layout)
    private val icon: ImageView = view.findViewById<ImageView>(R.id.icon)
    private val statusIcon: ImageView = view.findViewById<ImageView>(R.id.statusIcon)
    private val iconLabel: TextView = view.findViewById<TextView>(R.id.iconLabel)
    private val iconLabelMask: FrameLayout = view.findViewById<FrameLayout>(R.id.iconLabelMask)
    private val progressBar: ProgressBar = view.findViewById<ProgressBar>(R.id.progressBar)
    private val status: TextView = view.findViewById<TextView>(R.id.status)
    private val title: TextView = view.findViewById<TextView>(R.id.title)

    // buttons
    val openButton: ImageButton = view.findViewById<ImageButton>(R.id.openButton)
    val updateButton: Button = view.findViewById<Button>(R.id.updateButton)
    val downloadStartButton: ImageButton = view.findViewById<ImageButton>(R.id.downloadStartButton)
    val removeButton: ImageButton = view.findViewById<ImageButton>(R.id.removeButton)

    // misc
    private var autoHideStatus: Disposable? = null
    /**
     * Kept only during bind to resolve the language name for the title; null makes the title fall
     * back to the normalized code.
     */
    private var languages: List<PredefinedContentLanguage>? = null
    private var subject: Subject? = null
    private var selected = false
    /**
     * Compared with the DownloadsListAdapter status constants; any value other than
     * STATUS_UNSPECIFIED suppresses the update, open and download buttons.
     */
    private var subjectStatus: Int = 0
    private var updateAvailable = false
    private var availableOffline = false
    private var availableAnyOffline = false
    /**
     * Keyed by subject id; a missing key or a null value means no size is shown.
     */
    private var sizeOnDisk: Map<Long, Long?> = mapOf()
    private var currentTab: DownloadsActivity.DownloadTabs? = null

    /**
     * The fields are assigned first because every helper below reads them rather than its
     * arguments, so moving these assignments later would render the previously bound subject's
     * state.
     */
    fun bind(
        languages: List<PredefinedContentLanguage>?,
        subject: Subject,
        position: Int,
        selected: Boolean,
        subjectStatus: Int,
        updateAvailable: Boolean,
        updateInProgress: Boolean,
        availableOffline: Boolean,
        massDownloaderProgress: MassDownloaderProgress?,
        currentTab: DownloadsActivity.DownloadTabs,
        availableAnyOffline: Boolean,
        sizeOnDisk: Map<Long, Long?>
    ) {
        this.languages = languages
        this.subject = subject
        this.selected = selected
        this.subjectStatus = subjectStatus
        this.availableOffline = availableOffline
        this.updateAvailable = updateAvailable
        this.currentTab = currentTab
        this.availableAnyOffline = availableAnyOffline
        this.sizeOnDisk = sizeOnDisk
        // The language is matched on the normalized code; when languages is null or nothing
        // matches, the normalized code itself goes into the format string in place of the name.
        title.text = String.format(
            view.context.getString(R.string.subject_combined_label),
            languages?.find { it.dortevoLanguageCode == Languages.normalizeDortevoLanguageCode(subject.language) }?.name
                ?: Languages.normalizeDortevoLanguageCode(subject.language),
            subject.title
        )
        iconLabel.text = subject.title
        resetIcons()
        // resetIcons on the line above hides the remove button, so its visibility is set
        // afterwards, then the container is recomputed.
        removeButton.visibility =
            if (availableAnyOffline && currentTab == DownloadsActivity.DownloadTabs.DOWNLOADS) View.VISIBLE else View.GONE
        normalizeButtonsContainer()

        // apply main (only one) attributes
        setIconResource()

        // Only an unspecified status gets update, open or download buttons; new, removed, updated
        // and undefined rows keep only the remove button set above.
        if (subjectStatus == DownloadsListAdapter.STATUS_UNSPECIFIED) {
            if (updateInProgress)
                setUpdateInProgress()
            else if (updateAvailable)
                setUpdateAvailable()
            else
                setUpdateNotAvailable()
        }

        resetStatus()
        // A running mass download overrides the size text and icon that resetStatus just wrote.
        massDownloaderProgress?.also { setMassDownloaderProgress(it) }

        // A recycled holder may still have a timer from its previous subject; cancelling it keeps
        // that timer from clearing this row's status.
        autoHideStatus?.dispose()

        setContentDescriptions(subject)

        setPosition(position)

        setSwipeDirection()
    }

    fun setContentDescriptions(subject: Subject) {
        iconLabelMask.contentDescription =
            view.context.getString(R.string.downloader_icon) + " " + subject.title
        iconLabel.contentDescription =
            view.context.getString(R.string.downloader_icon) + " " + subject.title
        downloadStartButton.contentDescription =
            view.context.getString(R.string.download) + " " + subject.title
        openButton.contentDescription =
            view.context.getString(R.string.chapter_open) + " " + subject.title
        updateButton.contentDescription =
            view.context.getString(R.string.chapter_update) + " " + subject.title
    }

    fun setSwipeDirection() {
        // In right-to-left layouts the drag edges are replaced by a single left edge using the
        // background view; swiping is then disabled either way.
        if (view.context.resources.getBoolean(R.bool.is_right_to_left)) {
            swipeLayout.dragEdgeMap.clear()
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.background))
        }
        swipeLayout.isSwipeEnabled = false
    }

    fun setPosition(position: Int) {
        // the item layout does not depend on its position
    }

    /**
     * Any earlier timer is cancelled first so only the latest auto-hide can fire; after 2500 ms on
     * the main thread resetStatus restores the size text, and timer errors are ignored.
     */
    fun setStatus(status: DownloadsStatus) {
        setStatus(status.status)
        setStatus(status.icon)
        autoHideStatus?.dispose()
        if (status.autoHide) {
            autoHideStatus = Maybe.just(true)
                .delay(2500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    resetStatus()
                }, {
                    // do nothing
                })
        }
    }

    /**
     * Clears text and icon, then setSizeOnDisk may refill the text with the stored size when the
     * downloads tab is shown.
     */
    fun resetStatus() {
        setStatus("")
        setStatus(0)
        setSizeOnDisk(sizeOnDisk)
    }

    fun resetIcons() {
        progressBar.visibility = View.GONE
        updateButton.visibility = View.GONE
        downloadStartButton.visibility = View.GONE
        openButton.visibility = View.GONE
        removeButton.visibility = View.GONE
        normalizeButtonsContainer()
    }

    /**
     * Every branch starts from hidden buttons; only the initializing and downloading states show
     * the progress bar.
     */
    fun setMassDownloaderProgress(progress: MassDownloaderProgress) {
        resetIcons()
        if (progress.status == MassDownloader.STATUS_INITIALIZING) {
            setStatus(view.context.getString(R.string.downloader_all_language_initializing))
            setStatus(0)
            progressBar.visibility = View.VISIBLE
            progressBar.isIndeterminate = true
        } else if (progress.status == MassDownloader.STATUS_DOWNLOADING) {
            // progressItems is used as a fraction: 0.427 shows 42.7 in the text and 42 on the bar,
            // since toInt truncates; the speed falls back to 0 when no statistics value exists.
            setStatus(
                String.format(
                    view.context.getString(R.string.downloader_all_language_status_items),
                    progress.currentItems,
                    progress.totalItems,
                    progress.progressItems * 100,
                    Statistics.latestInMegabytesPerSecondValue?.speed ?: 0f
                )
            )
            setStatus(0)
            progressBar.visibility = View.VISIBLE
            progressBar.isIndeterminate = false
            progressBar.progress = (progress.progressItems * 100).toInt()
        } else if (progress.status == MassDownloader.STATUS_FAILED) {
            // Only error records whose level0 id equals this subject's id are counted, summing
            // their counts: records of 3 and 2 for this subject and 4 for another give 5.
            setStatus(
                String.format(
                    view.context.getString(R.string.downloader_all_language_failed),
                    ArrayList<MassDownloaderProgress.ErrorRecord>().also { new ->
                        new.addAll(progress.errors)
                    }.filter { it.level0?.id == subject?.id }
                        .sumBy { it.count })
            )
            setStatus(R.drawable.ic_alert_orange_24dp)
            progressBar.visibility = View.GONE
        } else if (MassDownloader.TERMINATION_STATUSES.contains(progress.status)) {
            setSizeOnDisk(sizeOnDisk)
            setStatus(R.drawable.ic_download_complete_success_green_24dp)
            progressBar.visibility = View.GONE
        } else {
            resetStatus()
            progressBar.visibility = View.GONE
        }
        normalizeButtonsContainer()
    }

    /**
     * Re-derives the buttons from the stored update flag using the new offline flag.
     */
    fun setAvailableOffline(availableOffline: Boolean) {
        this.availableOffline = availableOffline
        if (updateAvailable)
            setUpdateAvailable()
        else
            setUpdateNotAvailable()
    }

    /**
     * Selection is decided by id match; the arrow icon flips only for unspecified rows, and the
     * buttons are rebuilt because the download button depends on selection.
     */
    fun setSelectedSubjects(selectedSubjects: List<Subject>) {
        selected = selectedSubjects.find { it.id == subject?.id } != null
        if (subjectStatus == DownloadsListAdapter.STATUS_UNSPECIFIED)
            icon.setImageResource(if (selected) R.drawable.ic_arrow_down_blue else R.drawable.ic_arrow_right_blue)
        if (updateAvailable)
            setUpdateAvailable()
        else
            setUpdateNotAvailable()
    }

    /**
     * Shows the update button only on the all-contents tab; the remove button stays hidden because
     * resetIcons cleared it.
     */
    fun setUpdateAvailable() {
        resetIcons()
        updateAvailable = true
        updateButton.visibility =
            if (currentTab == DownloadsActivity.DownloadTabs.ALL_CONTENTS) View.VISIBLE else View.GONE
        normalizeButtonsContainer()
    }

    /**
     * Available offline shows open on the all-contents tab; otherwise download appears only when
     * the row is selected and on that tab; remove needs any offline content on the downloads tab.
     */
    fun setUpdateNotAvailable() {
        resetIcons()
        updateAvailable = false
        removeButton.visibility =
            if (availableAnyOffline && currentTab == DownloadsActivity.DownloadTabs.DOWNLOADS) View.VISIBLE else View.GONE
        if (availableOffline) {
            downloadStartButton.visibility = View.GONE
            openButton.visibility =
                if (currentTab == DownloadsActivity.DownloadTabs.ALL_CONTENTS) View.VISIBLE else View.GONE
        } else {
            downloadStartButton.visibility =
                if (selected && currentTab == DownloadsActivity.DownloadTabs.ALL_CONTENTS) View.VISIBLE else View.GONE
            openButton.visibility = View.GONE
        }
        normalizeButtonsContainer()
    }

    fun setSizeOnDisk(sizeOnDisk: Map<Long, Long?>) {
        this.sizeOnDisk = sizeOnDisk
        // The size text is shown only on the downloads tab and only for a non-null entry;
        // everything else clears the text.
        if (sizeOnDisk[subject?.id] != null && currentTab == DownloadsActivity.DownloadTabs.DOWNLOADS) {
            setStatus((sizeOnDisk[subject?.id] ?: 0L).formatFileSize())
        } else
            setStatus("")
    }

    /**
     * An indeterminate bar with every button hidden; the bar alone keeps the container visible.
     */
    fun setUpdateInProgress() {
        resetIcons()
        progressBar.visibility = View.VISIBLE
        progressBar.isIndeterminate = true
        normalizeButtonsContainer()
    }

    /**
     * Cancels a pending auto-hide so it cannot reset views after the row is released.
     */
    fun cleanup() {
        autoHideStatus?.dispose()
    }

    /**
     * Replaces the state icon with the undefined icon; setOnline restores the icon derived from
     * status and selection.
     */
    fun setOffline() {
        icon.setImageResource(R.drawable.ic_undefined)
    }

    fun setOnline() {
        setIconResource()
    }

    /**
     * Empty text hides the status view rather than leaving a blank line.
     */
    private fun setStatus(text: String) {
        status.text = text
        status.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Resource id 0 hides the status icon; callers pass 0 to clear it.
     */
    private fun setStatus(@DrawableRes icon: Int) {
        statusIcon.setImageResource(icon)
        statusIcon.visibility = if (icon != 0) View.VISIBLE else View.GONE
    }

    /**
     * The container is visible exactly when at least one of the progress bar and four buttons is
     * visible.
     */
    private fun normalizeButtonsContainer() {
        buttonsContainer.visibility =
            if ((progressBar.visibility == View.VISIBLE) || (updateButton.visibility == View.VISIBLE) || (downloadStartButton.visibility == View.VISIBLE)
                || openButton.visibility == View.VISIBLE || removeButton.visibility == View.VISIBLE
            )
                View.VISIBLE
            else
                View.GONE
    }

    /**
     * The when has no else branch, so a status value outside these five leaves the current icon
     * unchanged.
     */
    private fun setIconResource() {
        when (subjectStatus) {
            DownloadsListAdapter.STATUS_UNSPECIFIED -> icon.setImageResource(if (selected) R.drawable.ic_arrow_down_blue else R.drawable.ic_arrow_right_blue)
            DownloadsListAdapter.STATUS_NEW -> icon.setImageResource(R.drawable.ic_new)
            DownloadsListAdapter.STATUS_REMOVED -> icon.setImageResource(R.drawable.ic_removed)
            DownloadsListAdapter.STATUS_UPDATED -> icon.setImageResource(R.drawable.ic_update_primary_color_24dp)
            DownloadsListAdapter.STATUS_UNDEFINED -> icon.setImageResource(R.drawable.ic_undefined)
        }
    }
}
