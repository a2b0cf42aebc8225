/*
 * Holds the views of one retry row and fills them from an entry. bindContent sets the icon colour,
 * the title and a formatted item count. It also derives each button's visibility, enabled state
 * and opacity from which item lists are non-empty. The buttons are public so the adapter can
 * attach click listeners to them.
 */
package de.dortevo.university.mobile.languageapplication.ui.retrylrsprogressfailed

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R

/**
 * ViewHolder for items inside RetryLrsProgressFailedAdapter.
 */
class RetryLrsProgressFailedItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val logsButton: Button = view.findViewById(R.id.logsButton)
    val retryButton: Button = view.findViewById(R.id.retryButton)
    val deleteButton: ImageButton = view.findViewById(R.id.deleteButton)

    private val iconLabel: TextView = view.findViewById(R.id.iconLabel)
    private val title: TextView = view.findViewById(R.id.title)
    private val status: TextView = view.findViewById(R.id.status)

    fun bindContent(item: RetryLrsProgressFailedEntry) {
        iconLabel.setBackgroundColor(item.color)
        // The logs button is hidden for TYPE_WAITING and TYPE_FAILED_OLDER, and shown for the
        // three other failed types.
        logsButton.visibility = when (item.type) {
            RetryLrsProgressFailedEntry.TYPE_WAITING -> View.GONE
            RetryLrsProgressFailedEntry.TYPE_FAILED_OLDER -> View.GONE
            else -> View.VISIBLE
        }
        // Example: a waiting entry with three regular items has logs disabled but retry and delete
        // enabled. An entry with both lists empty disables all three buttons.
        logsButton.isEnabled = item.failedItems.isNotEmpty()
        retryButton.isEnabled = item.regularItems.isNotEmpty() || item.failedItems.isNotEmpty()
        deleteButton.isEnabled = item.regularItems.isNotEmpty() || item.failedItems.isNotEmpty()
        // Disabled buttons are drawn at half opacity.
        logsButton.alpha = if (logsButton.isEnabled) 1.0f else 0.5f
        retryButton.alpha = if (retryButton.isEnabled) 1.0f else 0.5f
        deleteButton.alpha = if (deleteButton.isEnabled) 1.0f else 0.5f
        title.text = item.title
        status.text = view.context.getString(R.string.retry_lrs_progress_failed_status, item.itemsCount)
    }

}
