package de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.fileslist

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.tools.Assets

/**
 * Holds one row of the partial sync list. The child views are looked up once in init and reused
 * for every item this holder is bound to.
 */
class FileItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    /**
     * fileItem holds the FileItem-Object that is currently bound to the ViewHolder.
     */
    private var fileItem: FileItem? = null
    /**
     * title TextView is inside the listview_item_partial_sync.xml layout and displays the title of the currently
     * managed FileItem.
     */
    private val title: TextView

    /**
     * iconLabel is a TextView that acts like a label for the icons and shows the index of the
     * currently bound FileItem.
     */
    private val iconLabel: TextView
    /**
     * iconLabelMask is the container of the icon label. It is hidden while the currently bound
     * FileItem is selected.
     */
    private val iconLabelMask : FrameLayout

    /**
     * The spaceLevel views indent a FileItem according to its level in the tree.
     */
    private val spaceLevel0: View
    private val spaceLevel1: View
    private val spaceLevel2: View

    private val status: TextView

    private val selected: View

    /**
     * A full bind also sets the content descriptions. The POPULATE_CHANGED payload path calls
     * update alone, so those descriptions stay as they were at the last full bind.
     */
    fun bind(fileItem: FileItem) {
        setContentDescriptions(fileItem)
        update(fileItem)
    }

    fun update(fileItem: FileItem) {
        this.fileItem = fileItem

        // The row kind depends on which of subject, chapter and contentUnit are set. A
        // subject-only row is the top level and gets no indentation.
        if (fileItem.subject != null && fileItem.chapter == null && fileItem.contentUnit == null) {
            title.text = String.format(
                view.context.getString(R.string.teacher_manage_devices_wizard_partial_sync_list_title), fileItem.predefinedContentLanguage.name, fileItem.subject.title
            )
            iconLabel.text = fileItem.subject.index.toString()
            
            spaceLevel0.visibility = View.GONE
            spaceLevel1.visibility = View.GONE
            spaceLevel2.visibility = View.GONE
        } else if (fileItem.subject != null && fileItem.chapter != null && fileItem.contentUnit == null) {
            title.text = fileItem.chapter.title
            // When the subject index is -1, the label shows the chapter index alone. Otherwise
            // both are combined, e.g. subject 3 with chapter 2 gives "32".
            if (fileItem.subject.index == -1) {
                iconLabel.text = fileItem.chapter.index.toString()
            } else {
                iconLabel.text = (fileItem.subject.index * 10 + fileItem.chapter.index).toString()
            }

            // A chapter row is indented by one spacer, and a content unit row by two.
            spaceLevel0.visibility = View.GONE
            spaceLevel1.visibility = View.GONE
            spaceLevel2.visibility = View.VISIBLE
        } else if (fileItem.subject != null && fileItem.chapter != null && fileItem.contentUnit != null) {
            title.text = fileItem.contentUnit.title
            iconLabel.text = fileItem.contentUnit.index.toString()

            spaceLevel0.visibility = View.GONE
            spaceLevel1.visibility = View.VISIBLE
            spaceLevel2.visibility = View.VISIBLE
        }

        // Shows the file count and the summed File.length() of those files. An empty file list
        // gives 0 files and a size of 0.
        status.text = String.format(
            view.context.getString(R.string.teacher_manage_devices_wizard_partial_sync_status_bar),
            fileItem.files.size, Assets.humanReadableFileSize(fileItem.files.sumOf { f -> f.length().toLong() })
        )

        selected.visibility = if (fileItem.selected) View.VISIBLE else View.GONE
        // INVISIBLE keeps the mask's space in the layout, so the row does not shift when the
        // selected indicator replaces the index label.
        iconLabelMask.visibility = if (fileItem.selected) View.INVISIBLE else View.VISIBLE
    }

    fun setContentDescriptions(fileItem: FileItem) {
        iconLabelMask.contentDescription = "" + view.context.getString(R.string.teacher_manage_devices_wizard_partial_sync_index_icon) + " " + fileItem.subject?.title ?: (" " + fileItem.chapter?.title + " " + fileItem.contentUnit?.title)
        selected.contentDescription = "" + view.context.getString(R.string.teacher_manage_devices_wizard_partial_sync_selected_icon) + " " + fileItem.subject?.title ?: (" " + fileItem.chapter?.title + " " + fileItem.contentUnit?.title)
    }

    /**
     * The casts throw if the inflated layout lacks any of these ids.
     */
    init {
        // Look up the child views
        title = view.findViewById<View>(R.id.title) as TextView
        iconLabel = view.findViewById<View>(R.id.iconLabel) as TextView
        iconLabelMask = view.findViewById<View>(R.id.iconLabelMask) as FrameLayout

        spaceLevel0 = view.findViewById<View>(R.id.spaceLevel0) as View
        spaceLevel1 = view.findViewById<View>(R.id.spaceLevel1) as View
        spaceLevel2 = view.findViewById<View>(R.id.spaceLevel2) as View

        status = view.findViewById<View>(R.id.status) as TextView
        selected = view.findViewById<View>(R.id.selected) as View
    }
}
